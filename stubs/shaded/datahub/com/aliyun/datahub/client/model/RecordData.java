// Stand-in for the DataHub Java SDK, which cannot be had here: the payload of a record.
package shaded.datahub.com.aliyun.datahub.client.model;

import java.io.Serializable;

/** Payload of a record: blob bytes or tuple values. */
public abstract class RecordData implements Serializable {

    private static final long serialVersionUID = 1L;
}
