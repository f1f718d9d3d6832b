// Stand-in for the DataHub Java SDK, which cannot be had here: a record written to or read from a shard.
package shaded.datahub.com.aliyun.datahub.client.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** A record: attributes, routing keys and payload, plus the sequence and system time set by the service. */
public class RecordEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, String> attributes;
    private String shardId;
    private String partitionKey;
    private String hashKey;
    private RecordData recordData;
    private long sequence = -1;
    private long systemTime = -1;
    private final int schemaVersionId = -1;
    private final int segmentIndexForBatch = -1;

    public RecordEntry() {
    }

    /** Returns the attributes, or null when none were set or added. */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void addAttribute(String key, String value) {
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        attributes.put(key, value);
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public String getShardId() {
        return shardId;
    }

    public void setShardId(String shardId) {
        this.shardId = shardId;
    }

    public String getPartitionKey() {
        return partitionKey;
    }

    public void setPartitionKey(String partitionKey) {
        this.partitionKey = partitionKey;
    }

    public String getHashKey() {
        return hashKey;
    }

    public void setHashKey(String hashKey) {
        this.hashKey = hashKey;
    }

    public RecordData getRecordData() {
        return recordData;
    }

    public void setRecordData(RecordData recordData) {
        this.recordData = recordData;
    }

    /** Returns the record's sequence within its shard, or -1 before it was stored. */
    public long getSequence() {
        return sequence;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    /** Returns the time in ms the service stored the record, or -1 before it was stored. */
    public long getSystemTime() {
        return systemTime;
    }

    public void setSystemTime(long systemTime) {
        this.systemTime = systemTime;
    }

    /** Returns the schema registry version of the record; -1, as these topics have no registry. */
    public int getSchemaVersionId() {
        return schemaVersionId;
    }

    /** Returns the record's index within a batch segment; -1, as the service stores records singly. */
    public int getSegmentIndexForBatch() {
        return segmentIndexForBatch;
    }
}
