// Stand-in for the DataHub Java SDK, which cannot be had here: the client configuration.
package shaded.datahub.com.aliyun.datahub.client.common;

import java.io.Serializable;

import shaded.datahub.com.aliyun.datahub.client.auth.AliyunAccount;

/** Endpoint and account of a DataHub client; the endpoint names the in-memory service used. */
public class DatahubConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String endpoint;
    private final AliyunAccount account;

    public DatahubConfig(String endpoint, AliyunAccount account) {
        this.endpoint = endpoint;
        this.account = account;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public AliyunAccount getAccount() {
        return account;
    }
}
