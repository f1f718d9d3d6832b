/*
 * Flink table source for a DataHub topic. It holds connection settings, the read window and fetch
 * tuning, and at planning time joins a new source function and parser in a
 * DatahubRowDataSourceAdapter. The changelog mode comes from the changelog type or from the CDC
 * format. Metadata columns work in three steps: listReadableMetadata offers the ReadableMetadata
 * keys, applyReadableMetadata records the requested ones, and createParser turns them into
 * converters. Those converters read the properties DatahubParser writes on each message. The scan
 * is bounded only when a positive stop time was given.
 */
package com.alibaba.ververica.connectors.datahub.source;

import com.alibaba.ververica.connectors.common.source.message.BytesMessage;
import com.alibaba.ververica.connectors.common.source.message.ListMessage;
import com.alibaba.ververica.connectors.common.source.message.RawMessage;
import com.alibaba.ververica.connectors.common.source.resolver.DefaultSourceCollector;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.flink.api.common.serialization.DeserializationSchema;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.format.DecodingFormat;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.connector.source.ScanTableSource;
import org.apache.flink.table.connector.source.SourceFunctionProvider;
import org.apache.flink.table.connector.source.abilities.SupportsReadingMetadata;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.data.TimestampData;
import org.apache.flink.table.descriptors.DescriptorProperties;
import org.apache.flink.table.types.DataType;

import shaded.datahub.com.aliyun.datahub.client.model.CompressType;

/**
 * Datahub ScanTableSource Source.
 */
public class DatahubScanTableSource implements ScanTableSource, SupportsReadingMetadata {

    /**
     * Passed to the source function to set its compression type.
     */
    private final CompressType compressType;
    private Configuration configuration;
    private DescriptorProperties descriptorProperties;
    private TableSchema tableSchema;

    private static final long serialVersionUID = 9034199984489785059L;

    protected final String tableName;
    protected final String endpoint;
    protected final String projectName;
    protected final String topicName;
    protected final String subId;
    protected final String accessId;
    protected final String accessKey;
    protected final String changelogType;
    protected final long startTimeInMs;
    /**
     * Long.MAX_VALUE means no stop time; isBounded tests for exactly this value.
     */
    protected long stopTimeInMs = Long.MAX_VALUE;
    private int maxFetchSize;
    private int maxBufferSize;
    private int retryInterval;
    private int retryTimeout;
    private int fetchLatestDelay;
    private boolean exitAfterReadFinish;
    private DecodingFormat<DeserializationSchema<RowData>> cdcFormat;
    /**
     * Requested metadata keys, in the order the planner asked for them; empty until
     * applyReadableMetadata.
     */
    private List<String> metadataKeys;

    public DatahubScanTableSource(
            Configuration configuration,
            DescriptorProperties descriptorProperties,
            TableSchema tableSchema,
            String tableName,
            String endpoint,
            String projectName,
            String topicName,
            String subId,
            String accessId,
            String accessKey,
            String changelogType,
            long startTimeInMs,
            long stopTimeInMs,
            int maxFetchSize,
            int maxBufferSize,
            int retryInterval,
            int retryTimeout,
            boolean exitAfterReadFinish,
            DecodingFormat<DeserializationSchema<RowData>> cdcFormat,
            int fetchLatestDelay,
            CompressType compressType) {
        this.configuration = configuration;
        this.descriptorProperties = descriptorProperties;
        this.tableSchema = tableSchema;
        this.endpoint = endpoint;
        this.projectName = projectName;
        this.tableName = tableName;
        this.topicName = topicName;
        this.subId = subId;
        this.accessId = accessId;
        this.accessKey = accessKey;
        this.changelogType = changelogType;
        this.startTimeInMs = startTimeInMs;
        // A stop time of zero or less keeps Long.MAX_VALUE and leaves the scan unbounded; for
        // example 5000 gives a bounded scan that stops at 5000 ms, while 0 or -1 stay unbounded.
        this.stopTimeInMs = stopTimeInMs > 0 ? stopTimeInMs : this.stopTimeInMs;
        this.maxFetchSize = maxFetchSize;
        this.maxBufferSize = maxBufferSize;
        this.retryInterval = retryInterval;
        this.retryTimeout = retryTimeout;
        this.exitAfterReadFinish = exitAfterReadFinish;
        this.cdcFormat = cdcFormat;
        this.fetchLatestDelay = fetchLatestDelay;
        // Starts empty even for copies; copy sets it afterwards.
        this.metadataKeys = Collections.emptyList();
        this.compressType = compressType;
    }

    @Override
    public ChangelogMode getChangelogMode() {
        // In new_dts mode the parser sets insert, update and delete kinds from the operation flag,
        // so every kind may appear. Without a CDC format, rows are insert-only; otherwise the
        // format decides.
        if ("new_dts".equalsIgnoreCase(this.changelogType)) {
            return ChangelogMode.all();
        } else {
            return this.cdcFormat == null ? ChangelogMode.insertOnly() : this.cdcFormat.getChangelogMode();
        }
    }

    @Override
    public ScanRuntimeProvider getScanRuntimeProvider(ScanTableSource.ScanContext scanContext) {
        return SourceFunctionProvider.of(
                new DatahubRowDataSourceAdapter(createSource(), createParser(scanContext)), isBounded());
    }

    @Override
    public DynamicTableSource copy() {
        final DatahubScanTableSource tableSource = new DatahubScanTableSource(
                configuration,
                descriptorProperties,
                tableSchema,
                tableName,
                endpoint,
                projectName,
                topicName,
                subId,
                accessId,
                accessKey,
                changelogType,
                startTimeInMs,
                stopTimeInMs,
                maxFetchSize,
                maxBufferSize,
                retryInterval,
                retryTimeout,
                exitAfterReadFinish,
                cdcFormat,
                fetchLatestDelay,
                compressType);
        // Needed because the constructor resets metadataKeys to empty; without it the copy would
        // lose the metadata columns.
        tableSource.metadataKeys = metadataKeys;
        return tableSource;
    }

    @Override
    public String asSummaryString() {
        return String.format("DatahubScanTableSource-%s", tableName);
    }

    @Override
    public Map<String, DataType> listReadableMetadata() {
        final Map<String, DataType> metadataMap = new LinkedHashMap<>();
        // Keys keep the enum's declaration order; putIfAbsent keeps the first entry if a key
        // repeats.
        Stream.of(ReadableMetadata.values()).forEachOrdered(m -> metadataMap.putIfAbsent(m.key, m.dataType));
        return metadataMap;
    }

    @Override
    public void applyReadableMetadata(List<String> metadataKeys, DataType producedDataType) {
        // Only the keys are kept; producedDataType is not used.
        this.metadataKeys = metadataKeys;
    }

    private boolean isBounded() {
        return this.stopTimeInMs != Long.MAX_VALUE;
    }

    private DatahubSourceFunction createSource() {
        DatahubSourceFunction source = new DatahubSourceFunction(
                endpoint,
                projectName,
                topicName,
                subId,
                accessId,
                accessKey,
                configuration,
                startTimeInMs,
                stopTimeInMs);
        // Fetch, buffer, retry and latest-fetch settings go through setters rather than the
        // constructor.
        source.setMaxFetchSize(this.maxFetchSize);
        source.setMaxBufferSize(this.maxBufferSize);
        source.setRetryInterval(this.retryInterval);
        source.setRetryTimeout(this.retryTimeout);
        source.setFetchLatestDelay(this.fetchLatestDelay);
        source.setCompressType(this.compressType);

        if (exitAfterReadFinish) {
            // Only called when the option is set; otherwise the source keeps its own default.
            source.enableExitAfterReadFinished();
        }
        return source;
    }

    private TableSchema getTableSchema() {
        return tableSchema;
    }

    private DatahubParser createParser(ScanContext scanContext) {
        // Converters follow the order of metadataKeys, one per key; a key with no matching
        // ReadableMetadata throws IllegalStateException.
        final DefaultSourceCollector.MetadataConverter[] metadataConverters = metadataKeys
                .stream()
                .map(k ->
                        Stream.of(ReadableMetadata.values())
                                .filter(rm -> rm.key.equals(k))
                                .findFirst()
                                .orElseThrow(IllegalStateException::new))
                .map(m -> m.converter)
                .toArray(DefaultSourceCollector.MetadataConverter[]::new);

        // Without a CDC format the tuple/blob parser is used with the configured changelog type;
        // with one, the CDC parser gets a decoder for the table's physical row type. In both cases
        // metadata is enabled when at least one key was requested.
        return cdcFormat == null ? new DatahubParser(tableName, changelogType, getTableSchema(),
                descriptorProperties.asMap(), !metadataKeys.isEmpty(), metadataConverters) :
                new DatahubCDCParser(tableName, tableSchema, descriptorProperties.asMap(),
                        cdcFormat.createRuntimeDecoder(scanContext, tableSchema.toRowDataType()), !metadataKeys.isEmpty(),
                        metadataConverters);
    }

    /**
     * Type of metadata info.
     */
    enum ReadableMetadata {
        SHARD_ID(
                "shard-id",
                DataTypes.STRING().notNull(),
                new DefaultSourceCollector.MetadataConverter() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public Object read(RawMessage<?> record) {
                        // If the property is absent, String.valueOf yields the text "null" rather
                        // than a null value.
                        return StringData.fromString(String.valueOf(ReadableMetadata.getProperty(record, "__shard_id__")));
                    }
                }),

        SYSTEM_TIME(
                "system-time",
                DataTypes.TIMESTAMP_WITH_LOCAL_TIME_ZONE(3).notNull(),
                new DefaultSourceCollector.MetadataConverter() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public Object read(RawMessage<?> record) {
                        // Converts the stored epoch milliseconds, for example "1500", to a
                        // timestamp 1.5 seconds after the epoch.
                        return TimestampData.fromEpochMillis(Long.parseLong(String.valueOf(ReadableMetadata.getProperty(record, "__system_time__"))));
                    }
                }),

        TIMESTAMP(
                "timestamp",
                DataTypes.BIGINT().notNull(),
                new DefaultSourceCollector.MetadataConverter() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public Object read(RawMessage<?> record) {
                        // Reads the __system_time__ key rather than "timestamp", so it gives the
                        // same millisecond count as system-time, as a plain BIGINT, whatever a
                        // "timestamp" attribute holds.
                        return Long.parseLong(String.valueOf(ReadableMetadata.getProperty(record, "__system_time__")));
                    }
                }),

        SEQUENCE(
                "sequence",
                DataTypes.BIGINT().notNull(),
                new DefaultSourceCollector.MetadataConverter() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public Object read(RawMessage<?> record) {
                        // Parses the sequence that the parser stored as a string.
                        return Long.parseLong(String.valueOf(ReadableMetadata.getProperty(record, "__sequence__")));
                    }
                });

        final String key;

        final DataType dataType;

        final DefaultSourceCollector.MetadataConverter converter;

        ReadableMetadata(String key, DataType dataType, DefaultSourceCollector.MetadataConverter converter) {
            this.key = key;
            this.dataType = dataType;
            this.converter = converter;
        }

        /**
         * Message types other than ListMessage and BytesMessage yield null. The numeric converters
         * then parse the text "null", which throws NumberFormatException.
         */
        private static Object getProperty(RawMessage<?> record, String key) {
            if (record instanceof ListMessage) {
                return record.getProperty(key);
            } else if (record instanceof BytesMessage) {
                return record.getProperty(key);
            }
            return null;
        }
    }

}
