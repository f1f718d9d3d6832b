// Stand-in for the DataHub Java SDK, which cannot be had here: the cursor types.
package shaded.datahub.com.aliyun.datahub.client.model;

/** Where a shard cursor points: oldest record, next to be written, at a time, or at a sequence. */
public enum CursorType {
    OLDEST,
    LATEST,
    SYSTEM_TIME,
    SEQUENCE
}
