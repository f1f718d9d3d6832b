// Stand-in for the DataHub Java SDK, which cannot be had here: the result of getting a topic.
package shaded.datahub.com.aliyun.datahub.client.model;

/** A topic's record type, schema (null for BLOB), shard count and schema registry flag. */
public class GetTopicResult {

    private final RecordType recordType;
    private final RecordSchema recordSchema;
    private final int shardCount;
    private final boolean enableSchemaRegistry;

    public GetTopicResult(
            RecordType recordType,
            RecordSchema recordSchema,
            int shardCount,
            boolean enableSchemaRegistry) {
        this.recordType = recordType;
        this.recordSchema = recordSchema;
        this.shardCount = shardCount;
        this.enableSchemaRegistry = enableSchemaRegistry;
    }

    public RecordType getRecordType() {
        return recordType;
    }

    public RecordSchema getRecordSchema() {
        return recordSchema;
    }

    public int getShardCount() {
        return shardCount;
    }

    public boolean isEnableSchemaRegistry() {
        return enableSchemaRegistry;
    }
}
