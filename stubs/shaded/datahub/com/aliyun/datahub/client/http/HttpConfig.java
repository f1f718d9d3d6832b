// Stand-in for the DataHub Java SDK, which cannot be had here: the HTTP settings.
package shaded.datahub.com.aliyun.datahub.client.http;

import java.io.Serializable;

import shaded.datahub.com.aliyun.datahub.client.model.CompressType;

/** HTTP settings of a client; kept by the client, without effect on the in-memory service. */
public class HttpConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private CompressType compressType = CompressType.NONE;
    private int readTimeout = 10000;
    private int connTimeout = 10000;

    public HttpConfig() {
    }

    public HttpConfig setCompressType(CompressType compressType) {
        this.compressType = compressType;
        return this;
    }

    public HttpConfig setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public HttpConfig setConnTimeout(int connTimeout) {
        this.connTimeout = connTimeout;
        return this;
    }

    public CompressType getCompressType() {
        return compressType;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getConnTimeout() {
        return connTimeout;
    }
}
