// Stand-in for the DataHub Java SDK, which cannot be had here: the topic record type.
package shaded.datahub.com.aliyun.datahub.client.model;

/** Record type of a topic: opaque bytes or typed tuples. */
public enum RecordType {
    BLOB,
    TUPLE
}
