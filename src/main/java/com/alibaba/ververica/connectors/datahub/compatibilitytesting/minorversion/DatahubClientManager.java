/*
 * Creates and deletes the DataHub projects, topics and subscriptions behind a test table, and maps
 * Flink column types to DataHub field types. The constructor builds one DataHub client from the
 * endpoint and credential options, and every method goes through that client. Topic creation
 * deletes any topic of the same name first, and deleting a topic first removes its subscriptions.
 * Project deletion removes each topic in the same way before the project itself.
 */
package com.alibaba.ververica.connectors.datahub.compatibilitytesting.minorversion;

import com.alibaba.ververica.connectors.datahub.DatahubOptions;

import java.util.List;
import java.util.Map;

import org.apache.flink.table.catalog.Column;
import org.apache.flink.table.types.logical.LogicalType;

import shaded.datahub.com.aliyun.datahub.client.DatahubClient;
import shaded.datahub.com.aliyun.datahub.client.DatahubClientBuilder;
import shaded.datahub.com.aliyun.datahub.client.auth.AliyunAccount;
import shaded.datahub.com.aliyun.datahub.client.common.DatahubConfig;
import shaded.datahub.com.aliyun.datahub.client.model.CreateTopicResult;
import shaded.datahub.com.aliyun.datahub.client.model.DeleteProjectResult;
import shaded.datahub.com.aliyun.datahub.client.model.DeleteTopicResult;
import shaded.datahub.com.aliyun.datahub.client.model.Field;
import shaded.datahub.com.aliyun.datahub.client.model.FieldType;
import shaded.datahub.com.aliyun.datahub.client.model.ListSubscriptionResult;
import shaded.datahub.com.aliyun.datahub.client.model.RecordSchema;
import shaded.datahub.com.aliyun.datahub.client.model.RecordType;
import shaded.datahub.com.aliyun.datahub.client.model.SubscriptionEntry;

/** Class for datahub client manager to create/delete projects/topics. */
public class DatahubClientManager {

    /**
     * Description text passed to every project and topic this class creates.
     */
    private static final String COMMENT = "datahub test";
    /**
     * Shard count and lifecycle given to every topic; both createTopic overloads use them.
     */
    private static final int SHARD_COUNT = 4;
    private static final int LIFE_CYCLE = 1;

    /**
     * Single client built once in the constructor and used by every method below.
     */
    private final DatahubClient client;

    public DatahubClientManager(Map<String, String> properties) {
        // Option keys are looked up exactly, so DatahubTableManager lower-cases its keys before
        // passing them here; a missing key gives a null value.
        String endpoint = properties.get(DatahubOptions.ENDPOINT.key());
        String accessId = properties.get(DatahubOptions.ACCESS_ID.key());
        String accessKey = properties.get(DatahubOptions.ACCESS_KEY.key());

        this.client =
                DatahubClientBuilder.newBuilder()
                        .setDatahubConfig(
                                new DatahubConfig(
                                        endpoint, new AliyunAccount(accessId, accessKey)))
                        .build();
    }

    /**
     * Create a project.
     *
     * @param project the project to be crated.
     */
    public void createProject(String project) {
        // Creates the project only when the listing doesn't contain it, so calling this for an
        // existing project does nothing.
        List<String> projects = client.listProject().getProjectNames();
        if (!projects.contains(project)) {
            client.createProject(project, COMMENT);
        }
    }

    /**
     * Create a topic. When create topic, if the topic is exist, delete it first and then create it
     * again.
     *
     * @param project project name.
     * @param topic topic name
     * @return CreateTopicResult
     */
    public CreateTopicResult createTopic(String project, String topic) {
        // Recreates the topic so every run starts from an empty BLOB topic; any records and
        // subscriptions in the old topic are lost.
        List<String> topicNames = client.listTopic(project).getTopicNames();

        if (topicNames.contains(topic)) {
            deleteTopic(project, topic);
        }

        return client.createTopic(
                project, topic, SHARD_COUNT, LIFE_CYCLE, RecordType.BLOB, COMMENT);
    }

    /**
     * Create a topic with schema. When create topic, if the topic is exist, delete it first and
     * then create it again.
     *
     * @param project project name.
     * @param topic topic name
     * @return CreateTopicResult
     */
    public CreateTopicResult createTopic(String project, String topic, RecordSchema schema) {
        // Same delete-then-recreate step as the BLOB overload, but the new topic is TUPLE typed
        // with the given schema, usually built by toDatahubType.
        List<String> topicNames = client.listTopic(project).getTopicNames();

        if (topicNames.contains(topic)) {
            deleteTopic(project, topic);
        }

        return client.createTopic(
                project, topic, SHARD_COUNT, LIFE_CYCLE, RecordType.TUPLE, schema, COMMENT);
    }

    /** Delete a topic. */
    public DeleteTopicResult deleteTopic(String project, String topic) {
        // Subscriptions are removed before the topic delete call.
        deleteAllSubIds(project, topic);
        return client.deleteTopic(project, topic);
    }

    /** Delete a project. */
    public DeleteProjectResult deleteProject(String project) {
        // Every topic in the project, together with its subscriptions, is deleted before the
        // project delete call.
        for (String topic : client.listTopic(project).getTopicNames()) {
            deleteTopic(project, topic);
        }

        return client.deleteProject(project);
    }

    public String createSubId(String project, String topic) {
        // Creates a new subscription on the topic and returns its id; DatahubTableManager stores
        // this id as the table's SUB_ID option.
        return client.createSubscription(project, topic, "").getSubId();
    }

    public void deleteAllSubIds(String project, String topic) {
        // Fetches one listing with the arguments 1 and 100, then deletes each subscription it
        // returns.
        ListSubscriptionResult listSubscriptionResult =
                client.listSubscription(project, topic, 1, 100);
        for (SubscriptionEntry subscriptionEntry : listSubscriptionResult.getSubscriptions()) {
            client.deleteSubscription(project, topic, subscriptionEntry.getSubId());
        }
    }

    /** Transform flink columns to a datahub record schema. */
    public RecordSchema toDatahubType(List<Column> columns) {
        // Fields are added in column order, so the schema keeps the table's column order; for
        // example (id INT, name STRING) gives fields id INTEGER and name STRING.
        RecordSchema recordSchema = new RecordSchema();

        for (Column column : columns) {
            recordSchema.addField(
                    new Field(column.getName(), toDataHubFieldType(column.getDataType().getLogicalType())));
        }

        return recordSchema;
    }

    /**
     * Transform flink column type to datahub column type.
     *
     * @param logicalType LogicType for flink.
     * @return FieldType
     */
    public FieldType toDataHubFieldType(LogicalType logicalType) {

        // The mapping uses only the type root, so length and precision are dropped: VARCHAR(10)
        // and STRING both become STRING, and DECIMAL(10, 2) becomes plain DECIMAL. CHAR, VARBINARY
        // and any other root not listed throw, which is why a single-bytes-column table must take
        // the BLOB path in DatahubTableManager.
        switch (logicalType.getTypeRoot()) {
            case BOOLEAN:
                return FieldType.BOOLEAN;
            case TINYINT:
                return FieldType.TINYINT;
            case SMALLINT:
                return FieldType.SMALLINT;
            case INTEGER:
                return FieldType.INTEGER;
            case BIGINT:
                return FieldType.BIGINT;
            case FLOAT:
                return FieldType.FLOAT;
            case DOUBLE:
                return FieldType.DOUBLE;
            case DECIMAL:
                return FieldType.DECIMAL;
            case VARCHAR:
                return FieldType.STRING;
            case TIMESTAMP_WITHOUT_TIME_ZONE:
            case TIMESTAMP_WITH_TIME_ZONE:
            case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
                return FieldType.TIMESTAMP;
            default:
                throw new UnsupportedOperationException(
                        String.format(
                                "Datahub doesn't support to create tables with type: %s.",
                                logicalType));
        }
    }
}
