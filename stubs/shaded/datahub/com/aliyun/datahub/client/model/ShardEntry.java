// Stand-in for the DataHub Java SDK, which cannot be had here: a shard of a topic.
package shaded.datahub.com.aliyun.datahub.client.model;

/** A shard of a topic, known by its id. */
public class ShardEntry {

    private final String shardId;

    public ShardEntry(String shardId) {
        this.shardId = shardId;
    }

    public String getShardId() {
        return shardId;
    }
}
