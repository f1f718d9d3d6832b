// Stand-in for the DataHub Java SDK, which cannot be had here: the client interface.
package shaded.datahub.com.aliyun.datahub.client;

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

/** Calls on a DataHub service; every service error is a DatahubClientException. */
public interface DatahubClient {

    ListProjectResult listProject();

    /**
     * createProject returns nothing in this stub, whereas the DataHub SDK client returns a
     * CreateProjectResult.
     */
    void createProject(String project, String comment);

    DeleteProjectResult deleteProject(String project);

    ListTopicResult listTopic(String project);

    CreateTopicResult createTopic(
            String project, String topic, int shardCount, int lifeCycle, RecordType type, String comment);

    CreateTopicResult createTopic(
            String project,
            String topic,
            int shardCount,
            int lifeCycle,
            RecordType type,
            RecordSchema schema,
            String comment);

    DeleteTopicResult deleteTopic(String project, String topic);

    GetTopicResult getTopic(String project, String topic);

    GetTopicSchemaResult getTopicSchema(String project, String topic, int versionId);

    CreateSubscriptionResult createSubscription(String project, String topic, String comment);

    ListSubscriptionResult listSubscription(String project, String topic, int pageNum, int pageSize);

    /**
     * deleteSubscription returns nothing here, whereas the SDK client returns a
     * DeleteSubscriptionResult.
     */
    void deleteSubscription(String project, String topic, String subId);

    ListShardResult listShard(String project, String topic);

    GetCursorResult getCursor(String project, String topic, String shardId, CursorType type);

    GetCursorResult getCursor(String project, String topic, String shardId, CursorType type, long param);

    GetRecordsResult getRecords(
            String project, String topic, String shardId, RecordSchema schema, String cursor, int limit);
}
