// Stand-in for the DataHub Java SDK, which cannot be had here: the client implementation.
package shaded.datahub.com.aliyun.datahub.client.impl;

import shaded.datahub.com.aliyun.datahub.client.DatahubClient;
import shaded.datahub.com.aliyun.datahub.client.common.DatahubConfig;
import shaded.datahub.com.aliyun.datahub.client.exception.DatahubClientException;
import shaded.datahub.com.aliyun.datahub.client.http.HttpConfig;
import shaded.datahub.com.aliyun.datahub.client.model.CreateSubscriptionResult;
import shaded.datahub.com.aliyun.datahub.client.model.CreateTopicResult;
import shaded.datahub.com.aliyun.datahub.client.model.CursorType;
import shaded.datahub.com.aliyun.datahub.client.model.DeleteProjectResult;
import shaded.datahub.com.aliyun.datahub.client.model.DeleteTopicResult;
import shaded.datahub.com.aliyun.datahub.client.model.GetCursorResult;
import shaded.datahub.com.aliyun.datahub.client.model.GetRecordsResult;
import shaded.datahub.com.aliyun.datahub.client.model.GetTopicResult;
import shaded.datahub.com.aliyun.datahub.client.model.GetTopicSchemaResult;
import shaded.datahub.com.aliyun.datahub.client.model.ListProjectResult;
import shaded.datahub.com.aliyun.datahub.client.model.ListShardResult;
import shaded.datahub.com.aliyun.datahub.client.model.ListSubscriptionResult;
import shaded.datahub.com.aliyun.datahub.client.model.ListTopicResult;
import shaded.datahub.com.aliyun.datahub.client.model.RecordSchema;
import shaded.datahub.com.aliyun.datahub.client.model.RecordType;

/** A client that passes every call to the in-memory service; its configs are only kept. */
public class DatahubClientImpl implements DatahubClient {

    private final InMemoryDatahubService service;
    private final DatahubConfig datahubConfig;
    private final HttpConfig httpConfig;

    public DatahubClientImpl(InMemoryDatahubService service, DatahubConfig datahubConfig, HttpConfig httpConfig) {
        this.service = service;
        this.datahubConfig = datahubConfig;
        // The HTTP settings are only kept in this stub, while the SDK client applies the
        // compression and timeouts to its HTTP requests.
        this.httpConfig = httpConfig;
    }

    @Override
    public ListProjectResult listProject() {
        return service.listProject();
    }

    @Override
    public void createProject(String project, String comment) {
        // The comment is dropped in this stub, unlike the SDK client, which sends it to the
        // service with the request.
        service.createProject(project);
    }

    @Override
    public DeleteProjectResult deleteProject(String project) {
        return service.deleteProject(project);
    }

    @Override
    public ListTopicResult listTopic(String project) {
        return service.listTopic(project);
    }

    @Override
    public CreateTopicResult createTopic(
            String project, String topic, int shardCount, int lifeCycle, RecordType type, String comment) {
        // The comment is dropped here too, as in every create call of this stub.
        return service.createTopic(project, topic, shardCount, lifeCycle, type, null);
    }

    @Override
    public CreateTopicResult createTopic(
            String project,
            String topic,
            int shardCount,
            int lifeCycle,
            RecordType type,
            RecordSchema schema,
            String comment) {
        return service.createTopic(project, topic, shardCount, lifeCycle, type, schema);
    }

    @Override
    public DeleteTopicResult deleteTopic(String project, String topic) {
        return service.deleteTopic(project, topic);
    }

    @Override
    public GetTopicResult getTopic(String project, String topic) {
        return service.getTopic(project, topic);
    }

    @Override
    public GetTopicSchemaResult getTopicSchema(String project, String topic, int versionId) {
        return service.getTopicSchema(project, topic, versionId);
    }

    @Override
    public CreateSubscriptionResult createSubscription(String project, String topic, String comment) {
        // The subscription comment is not passed on either.
        return service.createSubscription(project, topic);
    }

    @Override
    public ListSubscriptionResult listSubscription(String project, String topic, int pageNum, int pageSize) {
        return service.listSubscription(project, topic, pageNum, pageSize);
    }

    @Override
    public void deleteSubscription(String project, String topic, String subId) {
        service.deleteSubscription(project, topic, subId);
    }

    @Override
    public ListShardResult listShard(String project, String topic) {
        return service.listShard(project, topic);
    }

    @Override
    public GetCursorResult getCursor(String project, String topic, String shardId, CursorType type) {
        if (type == CursorType.SYSTEM_TIME || type == CursorType.SEQUENCE) {
            throw new DatahubClientException("Cursor type " + type + " needs a parameter");
        }
        return service.getCursor(project, topic, shardId, type, 0L);
    }

    @Override
    public GetCursorResult getCursor(String project, String topic, String shardId, CursorType type, long param) {
        return service.getCursor(project, topic, shardId, type, param);
    }

    @Override
    public GetRecordsResult getRecords(
            String project, String topic, String shardId, RecordSchema schema, String cursor, int limit) {
        return service.getRecords(project, topic, shardId, schema, cursor, limit);
    }
}
