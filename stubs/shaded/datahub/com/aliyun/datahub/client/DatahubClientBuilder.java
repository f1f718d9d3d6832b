// Stand-in for the DataHub Java SDK, which cannot be had here: the client builder.
package shaded.datahub.com.aliyun.datahub.client;

import shaded.datahub.com.aliyun.datahub.client.common.DatahubConfig;
import shaded.datahub.com.aliyun.datahub.client.http.HttpConfig;
import shaded.datahub.com.aliyun.datahub.client.impl.DatahubClientImpl;
import shaded.datahub.com.aliyun.datahub.client.impl.InMemoryDatahubService;

/** Builds a client bound to the in-memory service of the configured endpoint. */
public class DatahubClientBuilder {

    private DatahubConfig datahubConfig;
    private HttpConfig httpConfig;

    public static DatahubClientBuilder newBuilder() {
        return new DatahubClientBuilder();
    }

    public DatahubClientBuilder setDatahubConfig(DatahubConfig datahubConfig) {
        this.datahubConfig = datahubConfig;
        return this;
    }

    public DatahubClientBuilder setHttpConfig(HttpConfig httpConfig) {
        this.httpConfig = httpConfig;
        return this;
    }

    public DatahubClient build() {
        if (datahubConfig == null) {
            throw new IllegalArgumentException("DatahubConfig is not set");
        }
        // Calls reach an in-memory service, not the endpoint over HTTP as in the SDK.
        return new DatahubClientImpl(
                InMemoryDatahubService.forEndpoint(datahubConfig.getEndpoint()),
                datahubConfig,
                httpConfig == null ? new HttpConfig() : httpConfig);
    }
}
