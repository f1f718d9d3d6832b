// Stand-in for the DataHub Java SDK, which cannot be had here: the payload of a blob record.
package shaded.datahub.com.aliyun.datahub.client.model;

/** Opaque bytes of a blob record. */
public class BlobRecordData extends RecordData {

    private static final long serialVersionUID = 1L;

    private final byte[] data;

    public BlobRecordData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
