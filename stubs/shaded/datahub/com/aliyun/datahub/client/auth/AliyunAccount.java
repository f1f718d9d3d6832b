// Stand-in for the DataHub Java SDK, which cannot be had here: the account credentials.
package shaded.datahub.com.aliyun.datahub.client.auth;

import java.io.Serializable;

/** Access id, access key and optional STS security token; the in-memory service does not check them. */
public class AliyunAccount implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String accessId;
    private final String accessKey;
    private final String securityToken;

    public AliyunAccount(String accessId, String accessKey) {
        this(accessId, accessKey, null);
    }

    public AliyunAccount(String accessId, String accessKey, String securityToken) {
        this.accessId = accessId;
        this.accessKey = accessKey;
        this.securityToken = securityToken;
    }

    public String getAccessId() {
        return accessId;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecurityToken() {
        return securityToken;
    }
}
