// Stand-in for the DataHub Java SDK, which cannot be had here: the result of listing shards.
package shaded.datahub.com.aliyun.datahub.client.model;

import java.util.List;

/** A topic's shards, in id order. */
public class ListShardResult {

    private final List<ShardEntry> shards;

    public ListShardResult(List<ShardEntry> shards) {
        this.shards = shards;
    }

    public List<ShardEntry> getShards() {
        return shards;
    }
}
