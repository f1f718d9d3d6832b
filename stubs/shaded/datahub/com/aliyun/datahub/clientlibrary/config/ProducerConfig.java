// Stand-in for the DataHub Java SDK, which cannot be had here: the producer configuration.
package shaded.datahub.com.aliyun.datahub.clientlibrary.config;

import shaded.datahub.com.aliyun.datahub.client.auth.AliyunAccount;
import shaded.datahub.com.aliyun.datahub.client.common.DatahubConfig;
import shaded.datahub.com.aliyun.datahub.client.http.HttpConfig;

/** Endpoint, account, HTTP settings and user agent of a producer. */
public class ProducerConfig {

    private final DatahubConfig datahubConfig;
    private final HttpConfig httpConfig = new HttpConfig();
    private String userAgent;

    public ProducerConfig(String endpoint, String accessId, String accessKey) {
        this(endpoint, accessId, accessKey, null);
    }

    public ProducerConfig(String endpoint, String accessId, String accessKey, String securityToken) {
        this.datahubConfig = new DatahubConfig(endpoint, new AliyunAccount(accessId, accessKey, securityToken));
    }

    public DatahubConfig getDatahubConfig() {
        return datahubConfig;
    }

    /** Returns the producer's HTTP settings, the same instance on every call. */
    public HttpConfig getHttpConfig() {
        return httpConfig;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
