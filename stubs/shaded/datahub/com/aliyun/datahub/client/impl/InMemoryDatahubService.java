// Stand-in for the DataHub Java SDK, which cannot be had here: an in-memory DataHub service.
package shaded.datahub.com.aliyun.datahub.client.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import shaded.datahub.com.aliyun.datahub.client.exception.DatahubClientException;
import shaded.datahub.com.aliyun.datahub.client.model.BlobRecordData;
import shaded.datahub.com.aliyun.datahub.client.model.CreateSubscriptionResult;
import shaded.datahub.com.aliyun.datahub.client.model.CreateTopicResult;
import shaded.datahub.com.aliyun.datahub.client.model.CursorType;
import shaded.datahub.com.aliyun.datahub.client.model.DeleteProjectResult;
import shaded.datahub.com.aliyun.datahub.client.model.DeleteTopicResult;
import shaded.datahub.com.aliyun.datahub.client.model.Field;
import shaded.datahub.com.aliyun.datahub.client.model.GetCursorResult;
import shaded.datahub.com.aliyun.datahub.client.model.GetRecordsResult;
import shaded.datahub.com.aliyun.datahub.client.model.GetTopicResult;
import shaded.datahub.com.aliyun.datahub.client.model.GetTopicSchemaResult;
import shaded.datahub.com.aliyun.datahub.client.model.ListProjectResult;
import shaded.datahub.com.aliyun.datahub.client.model.ListShardResult;
import shaded.datahub.com.aliyun.datahub.client.model.ListSubscriptionResult;
import shaded.datahub.com.aliyun.datahub.client.model.ListTopicResult;
import shaded.datahub.com.aliyun.datahub.client.model.RecordData;
import shaded.datahub.com.aliyun.datahub.client.model.RecordEntry;
import shaded.datahub.com.aliyun.datahub.client.model.RecordSchema;
import shaded.datahub.com.aliyun.datahub.client.model.RecordType;
import shaded.datahub.com.aliyun.datahub.client.model.ShardEntry;
import shaded.datahub.com.aliyun.datahub.client.model.SubscriptionEntry;
import shaded.datahub.com.aliyun.datahub.client.model.TupleRecordData;

/** An in-memory DataHub service per endpoint string, shared JVM-wide: projects, topics, shards, records. */
public class InMemoryDatahubService {

    private static final Map<String, InMemoryDatahubService> SERVICES = new ConcurrentHashMap<>();

    private final Map<String, Map<String, Topic>> projects = new TreeMap<>();
    private long lastSubscriptionId;

    private InMemoryDatahubService() {
    }

    /** Returns the service of this endpoint, made on first use. */
    public static InMemoryDatahubService forEndpoint(String endpoint) {
        if (endpoint == null) {
            throw new DatahubClientException("Endpoint is not set");
        }
        return SERVICES.computeIfAbsent(endpoint, e -> new InMemoryDatahubService());
    }

    public synchronized ListProjectResult listProject() {
        return new ListProjectResult(new ArrayList<>(projects.keySet()));
    }

    public synchronized void createProject(String project) {
        if (project == null || projects.containsKey(project)) {
            throw new DatahubClientException("Project already exists or has no name: " + project);
        }
        projects.put(project, new TreeMap<>());
    }

    public synchronized DeleteProjectResult deleteProject(String project) {
        if (!project(project).isEmpty()) {
            throw new DatahubClientException("Project still has topics: " + project);
        }
        projects.remove(project);
        return new DeleteProjectResult();
    }

    public synchronized ListTopicResult listTopic(String project) {
        return new ListTopicResult(new ArrayList<>(project(project).keySet()));
    }

    /** Creates a topic; a TUPLE topic needs a non-empty schema and a BLOB topic takes none. */
    public synchronized CreateTopicResult createTopic(
            String project, String topic, int shardCount, int lifeCycle, RecordType type, RecordSchema schema) {
        Map<String, Topic> topics = project(project);
        if (topic == null || topics.containsKey(topic)) {
            throw new DatahubClientException("Topic already exists or has no name: " + project + "." + topic);
        }
        if (shardCount < 1 || lifeCycle < 1) {
            throw new DatahubClientException("Shard count and life cycle must be positive");
        }
        if (type == null
                || (type == RecordType.TUPLE && (schema == null || schema.getFields().isEmpty()))
                || (type == RecordType.BLOB && schema != null)) {
            throw new DatahubClientException("A TUPLE topic needs a schema and a BLOB topic takes none");
        }
        // The life cycle is checked but not stored, so records never expire in this stub, unlike
        // DataHub, which drops records older than the topic's life cycle.
        topics.put(topic, new Topic(type, schema == null ? null : copy(schema), shardCount));
        return new CreateTopicResult();
    }

    /** Deletes a topic with its records and subscriptions. */
    public synchronized DeleteTopicResult deleteTopic(String project, String topic) {
        topic(project, topic);
        projects.get(project).remove(topic);
        return new DeleteTopicResult();
    }

    public synchronized GetTopicResult getTopic(String project, String topic) {
        Topic t = topic(project, topic);
        // The schema registry flag is always false in this stub, while DataHub reports whether the
        // topic has a registry.
        return new GetTopicResult(t.type, t.schema == null ? null : copy(t.schema), t.shards.size(), false);
    }

    /** Always throws: topics made here have no schema registry. */
    public synchronized GetTopicSchemaResult getTopicSchema(String project, String topic, int versionId) {
        topic(project, topic);
        throw new DatahubClientException(
                "Topic " + project + "." + topic + " has no schema registry, no version " + versionId);
    }

    public synchronized CreateSubscriptionResult createSubscription(String project, String topic) {
        Topic t = topic(project, topic);
        String subId = String.valueOf(++lastSubscriptionId);
        // A subscription here is only an id, with no offsets or state, unlike a DataHub
        // subscription.
        t.subscriptions.add(subId);
        return new CreateSubscriptionResult(subId);
    }

    /** Lists page pageNum (from 1) of pageSize subscriptions, in creation order. */
    public synchronized ListSubscriptionResult listSubscription(
            String project, String topic, int pageNum, int pageSize) {
        Topic t = topic(project, topic);
        if (pageNum < 1 || pageSize < 1) {
            throw new DatahubClientException("Page number and page size must be positive");
        }
        List<SubscriptionEntry> page = new ArrayList<>();
        long first = (long) (pageNum - 1) * pageSize;
        long index = 0;
        for (String subId : t.subscriptions) {
            if (index >= first && index < first + pageSize) {
                page.add(new SubscriptionEntry(subId));
            }
            index++;
        }
        return new ListSubscriptionResult(page);
    }

    public synchronized void deleteSubscription(String project, String topic, String subId) {
        if (!topic(project, topic).subscriptions.remove(subId)) {
            throw new DatahubClientException("Subscription not found: " + subId);
        }
    }

    public synchronized ListShardResult listShard(String project, String topic) {
        List<ShardEntry> shards = new ArrayList<>();
        for (String shardId : topic(project, topic).shards.keySet()) {
            // Shard entries carry only their id in this stub, while DataHub shard entries also
            // give state and hash key range.
            shards.add(new ShardEntry(shardId));
        }
        return new ListShardResult(shards);
    }

    /** Returns a cursor: the decimal text of the sequence it points at; param is ignored for OLDEST and LATEST. */
    public synchronized GetCursorResult getCursor(
            String project, String topic, String shardId, CursorType type, long param) {
        List<RecordEntry> records = shard(project, topic, shardId);
        long next = records.size();
        long sequence;
        if (type == CursorType.OLDEST) {
            sequence = records.isEmpty() ? next : records.get(0).getSequence();
        } else if (type == CursorType.LATEST) {
            sequence = next;
        } else if (type == CursorType.SYSTEM_TIME) {
            sequence = next;
            for (RecordEntry record : records) {
                if (record.getSystemTime() >= param) {
                    sequence = record.getSequence();
                    break;
                }
            }
        } else if (type == CursorType.SEQUENCE) {
            if (param < 0 || param > next) {
                throw new DatahubClientException("Sequence " + param + " is out of range [0, " + next + "]");
            }
            sequence = param;
        } else {
            throw new DatahubClientException("Cursor type is not set");
        }
        // Cursors in this stub are the plain decimal sequence, while DataHub hands out opaque
        // cursor strings.
        return new GetCursorResult(String.valueOf(sequence));
    }

    /**
     * Returns copies of at most limit records from the cursor on, and the cursor after the last one
     * (the same cursor when none). A TUPLE topic is read with its own schema; a given schema must equal it.
     */
    public synchronized GetRecordsResult getRecords(
            String project, String topic, String shardId, RecordSchema schema, String cursor, int limit) {
        Topic t = topic(project, topic);
        List<RecordEntry> records = shard(project, topic, shardId);
        if (schema != null && !schema.equals(t.schema)) {
            throw new DatahubClientException("Schema does not match topic " + project + "." + topic);
        }
        if (limit < 1) {
            throw new DatahubClientException("Limit must be positive: " + limit);
        }
        long start;
        try {
            start = Long.parseLong(cursor);
        } catch (NumberFormatException e) {
            throw new DatahubClientException("Invalid cursor: " + cursor);
        }
        if (start < 0 || start > records.size()) {
            throw new DatahubClientException("Invalid cursor: " + cursor);
        }
        RecordSchema readSchema = t.schema == null ? null : copy(t.schema);
        List<RecordEntry> result = new ArrayList<>();
        for (int i = (int) start; i < records.size() && result.size() < limit; i++) {
            RecordEntry stored = records.get(i);
            RecordEntry copy = copy(stored, readSchema, shardId);
            copy.setSequence(stored.getSequence());
            copy.setSystemTime(stored.getSystemTime());
            result.add(copy);
        }
        return new GetRecordsResult(result, String.valueOf(start + result.size()));
    }

    /**
     * Stores a copy of records.get(i) in shard shardIds.get(i), with the next sequence of that shard and
     * the current time; checks every record first, so on an error nothing is stored.
     */
    public synchronized void putRecords(
            String project, String topic, List<String> shardIds, List<RecordEntry> records) {
        Topic t = topic(project, topic);
        for (int i = 0; i < records.size(); i++) {
            shard(project, topic, shardIds.get(i));
            // This stub throws on the first bad record and then stores none of them, while DataHub
            // reports failed records in the result of a put.
            check(t, records.get(i));
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < records.size(); i++) {
            List<RecordEntry> shard = t.shards.get(shardIds.get(i));
            RecordEntry copy = copy(records.get(i), t.schema, shardIds.get(i));
            copy.setSequence(shard.size());
            copy.setSystemTime(now);
            shard.add(copy);
        }
    }

    private Map<String, Topic> project(String project) {
        Map<String, Topic> topics = project == null ? null : projects.get(project);
        if (topics == null) {
            throw new DatahubClientException("Project not found: " + project);
        }
        return topics;
    }

    private Topic topic(String project, String topic) {
        Topic t = topic == null ? null : project(project).get(topic);
        if (t == null) {
            throw new DatahubClientException("Topic not found: " + project + "." + topic);
        }
        return t;
    }

    private List<RecordEntry> shard(String project, String topic, String shardId) {
        List<RecordEntry> records = topic(project, topic).shards.get(shardId);
        if (records == null) {
            throw new DatahubClientException("Shard not found: " + project + "." + topic + "/" + shardId);
        }
        return records;
    }

    private static void check(Topic topic, RecordEntry record) {
        RecordData data = record == null ? null : record.getRecordData();
        if (topic.type == RecordType.BLOB) {
            if (!(data instanceof BlobRecordData) || ((BlobRecordData) data).getData() == null) {
                throw new DatahubClientException("A BLOB topic takes records with blob data");
            }
            return;
        }
        if (!(data instanceof TupleRecordData)) {
            throw new DatahubClientException("A TUPLE topic takes records with tuple data");
        }
        TupleRecordData tuple = (TupleRecordData) data;
        if (!topic.schema.equals(tuple.getRecordSchema())) {
            throw new DatahubClientException(
                    "Record schema " + tuple.getRecordSchema() + " differs from topic schema " + topic.schema);
        }
        for (int i = 0; i < topic.schema.getFields().size(); i++) {
            Field field = topic.schema.getField(i);
            Object value = tuple.getField(i);
            if (value != null && !javaType(field).isInstance(value)) {
                throw new DatahubClientException("Field " + field.getName() + " of type " + field.getType()
                        + " cannot hold a " + value.getClass().getName());
            }
        }
    }

    private static Class<?> javaType(Field field) {
        switch (field.getType()) {
            case BOOLEAN:
                return Boolean.class;
            case TINYINT:
                return Byte.class;
            case SMALLINT:
                return Short.class;
            case INTEGER:
                return Integer.class;
            case BIGINT:
            case TIMESTAMP:
                return Long.class;
            case FLOAT:
                return Float.class;
            case DOUBLE:
                return Double.class;
            case DECIMAL:
                return BigDecimal.class;
            default:
                return String.class;
        }
    }

    private static RecordSchema copy(RecordSchema schema) {
        RecordSchema copy = new RecordSchema();
        for (Field field : schema.getFields()) {
            copy.addField(field);
        }
        return copy;
    }

    /** Copies attributes, keys and data (tuple values into a new TupleRecordData of the given schema). */
    private static RecordEntry copy(RecordEntry record, RecordSchema schema, String shardId) {
        RecordEntry copy = new RecordEntry();
        if (record.getAttributes() != null) {
            copy.setAttributes(new HashMap<>(record.getAttributes()));
        }
        copy.setShardId(shardId);
        copy.setPartitionKey(record.getPartitionKey());
        copy.setHashKey(record.getHashKey());
        RecordData data = record.getRecordData();
        if (data instanceof BlobRecordData) {
            copy.setRecordData(new BlobRecordData(((BlobRecordData) data).getData().clone()));
        } else {
            TupleRecordData tuple = (TupleRecordData) data;
            TupleRecordData values = new TupleRecordData(schema);
            for (int i = 0; i < schema.getFields().size(); i++) {
                values.setField(i, tuple.getField(i));
            }
            copy.setRecordData(values);
        }
        return copy;
    }

    /** A topic: record type, schema (null for BLOB), shards "0".."n-1" with their records, subscription ids. */
    private static final class Topic {

        private final RecordType type;
        private final RecordSchema schema;
        private final Map<String, List<RecordEntry>> shards = new LinkedHashMap<>();
        private final Set<String> subscriptions = new LinkedHashSet<>();

        private Topic(RecordType type, RecordSchema schema, int shardCount) {
            this.type = type;
            this.schema = schema;
            for (int i = 0; i < shardCount; i++) {
                shards.put(String.valueOf(i), new ArrayList<>());
            }
        }
    }
}
