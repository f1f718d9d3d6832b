/*
 * Returns a temporary credential by choosing a retriever from a provider name in a string map:
 * "sts.file" selects the file retriever and "sts.http" selects the HTTP one. The map initializes
 * the retriever before the credential is read. The Properties entry point turns JVM options into
 * the same map and delegates.
 */
package com.alibaba.ververica.sts.fetcher;

import com.alibaba.ververica.sts.fetcher.config.StsFetcherConfigOptions;
import com.alibaba.ververica.sts.fetcher.entity.StsCredential;
import com.alibaba.ververica.sts.fetcher.retriever.StsCredentialFileRetriever;
import com.alibaba.ververica.sts.fetcher.retriever.StsCredentialHttpRetriever;
import com.alibaba.ververica.sts.fetcher.retriever.StsCredentialRetriever;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class StsFetcher {

    public static StsCredential getStsCredentialViaEnv(Map<String, String> envs) {
        // The newer key wins whenever it is present, even if the deprecated key is also set.
        String alicloudStsCredentialProvider =
                envs.containsKey(StsFetcherConfigOptions.STS_CREDENTIAL_PROVIDER.getKey())
                        ? envs.get(StsFetcherConfigOptions.STS_CREDENTIAL_PROVIDER.getKey())
                        : envs.get(StsFetcherConfigOptions.ALICLOUD_STS_CREDENTIAL_PROVIDER.getKey());
        StsCredentialRetriever stsCredentialRetriever;
        // If neither key is set, the name is null and switching on it throws NullPointerException
        // instead of reaching the default branch.
        switch (alicloudStsCredentialProvider) {
            case "sts.file":
                stsCredentialRetriever = new StsCredentialFileRetriever();
                break;
            case "sts.http":
                stsCredentialRetriever = new StsCredentialHttpRetriever();
                break;
            default:
                throw new UnsupportedOperationException(String.format("Can't find sts credential fetcher for provider: [%s]",
                        alicloudStsCredentialProvider));
        }

        // The retriever must be initialized with the same map before getStsCredential is called.
        stsCredentialRetriever.initialize(envs);
        return stsCredentialRetriever.getStsCredential();
    }

    public static StsCredential getStsCredentialViaJvmOpts(Properties properties) {
        return getStsCredentialViaEnv(toMap(properties));
    }

    private static Map<String, String> toMap(Properties properties) {
        Map<String, String> map = new HashMap<>();
        // Keys and values are converted with toString, so non-string entries become their string
        // form.
        properties.forEach((k, v) -> map.put(k.toString(), v.toString()));
        return map;
    }
}
