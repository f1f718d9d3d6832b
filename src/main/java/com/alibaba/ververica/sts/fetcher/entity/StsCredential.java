package com.alibaba.ververica.sts.fetcher.entity;

import lombok.AllArgsConstructor;
import lombok.Data;

/** A temporary STS credential: access key id, access key secret and security token. */
@Data
@AllArgsConstructor
public class StsCredential {
    /**
     * Field order is the generated constructor's argument order: id, secret, token; reordering
     * them changes every call site's meaning.
     */
    private String accessKeyId;
    private String accessKeySecret;
    private String securityToken;
}
