/*
 * Flink dynamic table sink that writes rows to one DataHub topic. The planner-facing methods drop
 * UPDATE_BEFORE from the changelog and wrap a DatahubOutputFormat in an OutputFormatSinkFunction.
 * Building that format derives primary-key and hash-field flags from the schema and options. It
 * shares a single DefaultRecordAdapter between the row converter, which sets record properties,
 * and the output format, which reads them. A converter configured in the options replaces the
 * built-in RawDataConverter.
 */
package com.alibaba.ververica.connectors.datahub.sink;

import com.alibaba.ververica.connectors.common.sink.OutputFormatSinkFunction;
import com.alibaba.ververica.connectors.common.sink.converter.RecordConverter;
import com.alibaba.ververica.connectors.common.sink.converter.RecordConverterUtil;
import com.alibaba.ververica.connectors.common.util.DescriptorPropertiesUtil;
import com.alibaba.ververica.connectors.common.util.StringUtils;

import java.util.List;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.api.constraints.UniqueConstraint;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.connector.sink.SinkFunctionProvider;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.descriptors.DescriptorProperties;
import org.apache.flink.table.types.FieldsDataType;
import org.apache.flink.types.RowKind;

import shaded.datahub.com.aliyun.datahub.client.model.CompressType;
import shaded.datahub.com.aliyun.datahub.client.model.RecordEntry;

/** Dynamic table sink writing rows to a Datahub topic. */
public class DatahubDynamicTableSink implements DynamicTableSink {

    /**
     * Raw connector options; they are searched for a user-defined converter and also passed whole
     * to the output format.
     */
    private Configuration properties;
    private TableSchema tableSchema;
    private String endpoint;
    private String projectName;
    private String topicName;
    private String accessId;
    private String accessKey;
    private int schemaVersion;
    private int retryInterval;
    private int retryTimeout;
    private int requestTimeout;
    private int batchCount;
    private int batchSize;
    private int flushInterval;
    /**
     * Comma-separated hash field names, or empty when no hash fields are set.
     */
    private String hashFields;
    private String timeZone;

    private final CompressType compressType;

    public DatahubDynamicTableSink(
            Configuration properties,
            TableSchema tableSchema,
            String endpoint,
            String projectName,
            String topicName,
            String accessId,
            String accessKey,
            int schemaVersion,
            int retryInterval,
            int retryTimeout,
            int requestTimeout,
            int batchCount,
            int batchSize,
            int flushInterval,
            String hashFields,
            String timeZone,
            CompressType compressType) {
        this.properties = properties;
        this.tableSchema = tableSchema;
        this.endpoint = endpoint;
        this.projectName = projectName;
        this.topicName = topicName;
        this.accessId = accessId;
        this.accessKey = accessKey;
        this.schemaVersion = schemaVersion;
        this.retryInterval = retryInterval;
        this.retryTimeout = retryTimeout;
        this.requestTimeout = requestTimeout;
        this.batchCount = batchCount;
        this.batchSize = batchSize;
        this.flushInterval = flushInterval;
        this.hashFields = hashFields;
        this.timeZone = timeZone;
        this.compressType = compressType;
    }

    @Override
    public ChangelogMode getChangelogMode(ChangelogMode requestedMode) {
        ChangelogMode.Builder builder = ChangelogMode.newBuilder();
        // Keeps every requested kind except UPDATE_BEFORE; for example {INSERT, UPDATE_BEFORE,
        // UPDATE_AFTER, DELETE} becomes {INSERT, UPDATE_AFTER, DELETE}.
        for (RowKind kind : requestedMode.getContainedKinds()) {
            // Datahub ignores UPDATE_BEFORE.
            if (kind != RowKind.UPDATE_BEFORE) {
                builder.addContainedKind(kind);
            }
        }
        return builder.build();
    }

    @Override
    public SinkRuntimeProvider getSinkRuntimeProvider(Context context) {
        // A new output format, converter and adapter are built on each call.
        return SinkFunctionProvider.of(new OutputFormatSinkFunction<>(createDatahubOutputFormat()));
    }

    @Override
    public DynamicTableSink copy() {
        // The copy receives the same Configuration and TableSchema references as this sink.
        return new DatahubDynamicTableSink(
                properties,
                tableSchema,
                endpoint,
                projectName,
                topicName,
                accessId,
                accessKey,
                schemaVersion,
                retryInterval,
                retryTimeout,
                requestTimeout,
                batchCount,
                batchSize,
                flushInterval,
                hashFields,
                timeZone,
                compressType);
    }

    @Override
    public String asSummaryString() {
        return String.format("DatahubDynamicTableSink-%s-%s", projectName, topicName);
    }

    /**
     * Returns null when StringUtils.isEmpty reports hashFields empty, otherwise the comma-split
     * names with no trimming; "a,b" gives ["a", "b"] and "a, b" gives ["a", " b"].
     */
    private String[] getHashFieldArray() {
        String[] hashFieldArray = null;
        if (!StringUtils.isEmpty(hashFields)) {
            hashFieldArray = hashFields.split(",");
        }
        return hashFieldArray;
    }

    private RecordConverter<RowData, RecordEntry> createRowDataConverter(
            List<String> primaryKeys,
            String[] hashFieldArray,
            RecordPropertySetter propertySetter) {
        DescriptorProperties descriptorProperties = new DescriptorProperties();
        // The options are loaded into DescriptorProperties only so they can be turned into the
        // configuration that RecordConverterUtil reads.
        descriptorProperties.putProperties(properties.toMap());

        RecordConverter<RowData, RecordEntry> userDefinedConverter =
                RecordConverterUtil.getRecordConverter(
                        DescriptorPropertiesUtil.toConfiguration(descriptorProperties),
                        Thread.currentThread().getContextClassLoader());

        // A converter found in the options is returned as is, and the primary keys, hash fields
        // and property setter go unused in that case.
        if (userDefinedConverter != null) {
            return userDefinedConverter;
        } else {
            return new RawDataConverter(
                    endpoint,
                    projectName,
                    topicName,
                    accessId,
                    accessKey,
                    schemaVersion,
                    timeZone,
                    (FieldsDataType) tableSchema.toRowDataType(),
                    primaryKeys,
                    hashFieldArray,
                    propertySetter);
        }
    }

    private DatahubOutputFormat<RowData> createDatahubOutputFormat() {
        // primaryKeys stays null when the schema declares no primary key; the flags below treat
        // null and empty lists alike.
        List<String> primaryKeys = null;
        if (tableSchema.getPrimaryKey().isPresent()) {
            primaryKeys = tableSchema.getPrimaryKey().get().getColumns();
        }

        String[] hashFieldArray = getHashFieldArray();
        boolean hasPrimaryKeys = primaryKeys != null && primaryKeys.size() > 0;
        boolean hasHashFields = hashFieldArray != null && hashFieldArray.length > 0;
        // One adapter is used for both the setter role inside the converter and the getter role
        // inside the output format, so both agree on whether the primary-key and hash-field
        // attributes are present.
        DefaultRecordAdapter recordAdapter =
                new DefaultRecordAdapter(hasPrimaryKeys, hasHashFields);

        DatahubOutputFormat.Builder<RowData> builder = new DatahubOutputFormat.Builder<>();
        return builder.setEndpoint(endpoint)
                .setProperties(properties)
                .setProjectName(projectName)
                .setTopicName(topicName)
                .setAccessId(accessId)
                .setAccessKey(accessKey)
                .setSchemaVersion(schemaVersion)
                .setRecordConverter(
                        createRowDataConverter(primaryKeys, hashFieldArray, recordAdapter))
                .setRetryInterval(retryInterval)
                .setRetryTimeout(retryTimeout)
                .setRequestTimeout(requestTimeout)
                .setBatchCount(batchCount)
                .setBatchSize(batchSize)
                .setFlushInterval(flushInterval)
                .setRecordPropertyGetter(recordAdapter)
                .setCompressType(compressType)
                .build();
    }
}
