// Stand-in for the DataHub Java SDK, which cannot be had here: the client exception.
package shaded.datahub.com.aliyun.datahub.client.exception;

/** Unchecked error raised by the DataHub service and client. */
public class DatahubClientException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DatahubClientException(String message) {
        super(message);
    }
}
