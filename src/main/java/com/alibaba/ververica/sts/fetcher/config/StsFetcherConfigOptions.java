/*
 * Declares the option keys used for fetching temporary credentials. Each option carries a key, an
 * optional default, optional allowed values and a description. Options are built with the Lombok
 * builder on the nested option class. Two getValue helpers look an option up in a Properties
 * object or a string map. Each returns the supplied value, else the default, else an empty
 * Optional.
 */
package com.alibaba.ververica.sts.fetcher.config;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import lombok.Builder;
import lombok.Data;

public class StsFetcherConfigOptions {
    /**
     * Credential Retriever
     */
    public static StsFetcherConfigOption STS_CREDENTIAL_PROVIDER = StsFetcherConfigOption.builder()
            .key("sts.credential.provider")
            .defaultValue("")
            .description("Alias for ALICLOUD_STS_CREDENTIAL_PROVIDER")
            .availableValues(Arrays.asList("sts.file", "sts.http"))
            .build();

    /**
     * The description reads STS_CREDENTIAL_PROVIDER's key, which works because static fields
     * initialize in textual order and that option is declared above. StsFetcher reads this
     * deprecated key only when the newer key is absent.
     */
    @Deprecated
    public static StsFetcherConfigOption ALICLOUD_STS_CREDENTIAL_PROVIDER = StsFetcherConfigOption.builder()
            .key("alicloud.sts.credential.provider")
            .defaultValue("")
            .description("Deprecated, use " + STS_CREDENTIAL_PROVIDER.getKey() + " instead")
            .availableValues(Arrays.asList("sts.file", "sts.http"))
            .build();

    /**
     * Sts credential file
     */
    public static StsFetcherConfigOption STS_PROVIDER_CREDENTIAL_ROOT_PATH = StsFetcherConfigOption.builder()
            .key("sts.provider.file.credential.root.path")
            .description("")
            .build();

    /**
     * The three file-name options carry defaults, unlike the root path option above it, which has
     * none, so getValue returns empty for the root path unless it is supplied.
     */
    public static StsFetcherConfigOption STS_PROVIDER_FILE_CREDENTIAL_ACCESS_KEY_ID_FILENAME = StsFetcherConfigOption.builder()
            .key("sts.provider.file.credential.ak.id.filename")
            .defaultValue("sts.accessKeyId")
            .build();

    public static StsFetcherConfigOption STS_PROVIDER_FILE_CREDENTIAL_ACCESS_KEY_SECRET_FILENAME = StsFetcherConfigOption.builder()
            .key("sts.provider.file.credential.ak.secret.filename")
            .defaultValue("sts.accessKeySecret")
            .build();

    public static StsFetcherConfigOption STS_PROVIDER_FILE_CREDENTIAL_ACCESS_KEY_TOKEN_FILENAME = StsFetcherConfigOption.builder()
            .key("sts.provider.file.credential.ak.token.filename")
            .defaultValue("sts.token")
            .build();

    /**
     * Sts credential http
     */
    public static StsFetcherConfigOption STS_PROVIDER_HTTP_CREDENTIAL_ACCESS_KEY_ID_ADDRESS = StsFetcherConfigOption.builder()
            .key("sts.provider.http.credential.ak.id.address")
            .defaultValue("http://localhost:10011/role-access-key-id")
            .build();

    public static StsFetcherConfigOption STS_PROVIDER_HTTP_CREDENTIAL_ACCESS_KEY_SECRET_ADDRESS = StsFetcherConfigOption.builder()
            .key("sts.provider.http.credential.ak.secret.address")
            .defaultValue("http://localhost:10011/role-access-key-secret")
            .build();

    public static StsFetcherConfigOption STS_PROVIDER_HTTP_CREDENTIAL_ACCESS_KEY_TOKEN_ADDRESS = StsFetcherConfigOption.builder()
            .key("sts.provider.http.credential.ak.token.address")
            .defaultValue("http://localhost:10011/role-security-token")
            .build();

    /**
     * The expiry default is held as a string like every other option value, so readers must parse
     * it as a number of seconds.
     */
    public static StsFetcherConfigOption STS_PROVIDER_CREDENTIAL_EXPIRE_SECONDS = StsFetcherConfigOption.builder()
            .key("sts.provider.credential.expire.seconds")
            .defaultValue("3600")
            .build();

    /**
     * getProperty also consults the Properties default chain. A supplied value always wins: for
     * the expiry option, a property of "600" returns "600", and a missing one returns "3600".
     */
    public static Optional<String> getValue(Properties properties, StsFetcherConfigOption configOption) {
        if (properties.getProperty(configOption.getKey()) == null) {
            return configOption.getDefaultValue() == null ? Optional.empty() : Optional.of(configOption.getDefaultValue());
        } else {
            return Optional.of(properties.getProperty(configOption.getKey()));
        }
    }

    /**
     * A key mapped to null is treated the same as an absent key and falls back to the default.
     */
    public static Optional<String> getValue(Map<String, String> configMap, StsFetcherConfigOption configOption) {
        if (configMap.get(configOption.getKey()) == null) {
            return configOption.getDefaultValue() == null ? Optional.empty() : Optional.of(configOption.getDefaultValue());
        } else {
            return Optional.of(configMap.get(configOption.getKey()));
        }
    }

    @Data
    @Builder
    public static class StsFetcherConfigOption {
        private String key;
        private String value;
        private String defaultValue;
        private List<String> availableValues;
        private String description;
    }
}
