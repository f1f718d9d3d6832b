// Stand-in for the DataHub Java SDK, which cannot be had here: the record producer.
package shaded.datahub.com.aliyun.datahub.clientlibrary.producer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import shaded.datahub.com.aliyun.datahub.client.DatahubClient;
import shaded.datahub.com.aliyun.datahub.client.DatahubClientBuilder;
import shaded.datahub.com.aliyun.datahub.client.exception.DatahubClientException;
import shaded.datahub.com.aliyun.datahub.client.impl.InMemoryDatahubService;
import shaded.datahub.com.aliyun.datahub.client.model.RecordEntry;
import shaded.datahub.com.aliyun.datahub.client.model.ShardEntry;
import shaded.datahub.com.aliyun.datahub.clientlibrary.config.ProducerConfig;
import shaded.datahub.com.aliyun.datahub.clientlibrary.models.TopicMeta;

/** Writes records to one topic of the in-memory service; unless given a shard, round robin per record. */
public class DatahubProducer {

    private final String project;
    private final String topic;
    private final DatahubClient client;
    private final InMemoryDatahubService service;
    private long nextShard;
    private volatile boolean closed;

    public DatahubProducer(String project, String topic, ProducerConfig config) {
        this.project = project;
        this.topic = topic;
        this.client = DatahubClientBuilder.newBuilder()
                .setDatahubConfig(config.getDatahubConfig())
                .setHttpConfig(config.getHttpConfig())
                .build();
        this.service = InMemoryDatahubService.forEndpoint(config.getDatahubConfig().getEndpoint());
    }

    public List<String> getActiveShardList() {
        List<String> shardIds = new ArrayList<>();
        for (ShardEntry shard : client.listShard(project, topic).getShards()) {
            shardIds.add(shard.getShardId());
        }
        return shardIds;
    }

    public TopicMeta getTopicMeta() {
        return new TopicMeta(client.getTopic(project, topic).getRecordType());
    }

    /** Sends the records, each to the next shard in turn. */
    public void send(List<RecordEntry> records) {
        checkOpen();
        List<String> shards = getActiveShardList();
        List<String> shardIds = new ArrayList<>(records.size());
        synchronized (this) {
            for (int i = 0; i < records.size(); i++) {
                shardIds.add(shards.get((int) (nextShard++ % shards.size())));
            }
        }
        // This stub hands records straight to the in-memory service found for the endpoint, unlike
        // the SDK's producer, which sends them to the DataHub service over HTTP; the client built
        // in the constructor serves here only to list shards and read the topic.
        service.putRecords(project, topic, shardIds, records);
    }

    /** Sends the records to the given shard. */
    public void send(String shardId, List<RecordEntry> records) {
        checkOpen();
        service.putRecords(project, topic, Collections.nCopies(records.size(), shardId), records);
    }

    public void close() {
        closed = true;
    }

    private void checkOpen() {
        if (closed) {
            throw new DatahubClientException("Producer is closed");
        }
    }
}
