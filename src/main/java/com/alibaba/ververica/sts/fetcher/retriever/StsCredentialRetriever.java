package com.alibaba.ververica.sts.fetcher.retriever;

import com.alibaba.ververica.sts.fetcher.entity.StsCredential;

import java.util.Map;

/** Fetches an STS credential from a source configured through a map of settings. */
public interface StsCredentialRetriever {

    /** Reads this retriever's settings from the map; called once before getStsCredential. */
    void initialize(Map<String, String> envs);

    /**
     * Call only after initialize; the HTTP implementation throws IllegalStateException otherwise.
     */
    StsCredential getStsCredential();
}
