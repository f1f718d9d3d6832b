/*
 * Turns one DataHub RecordEntry into a raw message and lets a shared DefaultSourceCollector build
 * the final rows. parse fills a property map with the shard id, sequence and system time. It wraps
 * BLOB payloads as a bytes message and TUPLE payloads as a one-row string array, merging the
 * record's attributes into the message properties. It then passes the message list to the
 * collector. The list is reused and cleared on every call, and open must run before parse because
 * it opens the collector and rebuilds the transient list.
 */
package com.alibaba.ververica.connectors.datahub.source;

import com.alibaba.ververica.connectors.common.errorcode.ConnectorErrors;
import com.alibaba.ververica.connectors.common.exception.ErrorUtils;
import com.alibaba.ververica.connectors.common.source.message.BytesMessage;
import com.alibaba.ververica.connectors.common.source.message.ListStringMessage;
import com.alibaba.ververica.connectors.common.source.message.RawMessage;
import com.alibaba.ververica.connectors.common.source.resolver.DefaultSourceCollector;
import com.alibaba.ververica.connectors.common.source.resolver.RecordResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.shaded.guava31.com.google.common.collect.Lists;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.functions.FunctionContext;
import org.apache.flink.types.RowKind;
import org.apache.flink.util.Collector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.datahub.com.aliyun.datahub.client.model.BlobRecordData;
import shaded.datahub.com.aliyun.datahub.client.model.Field;
import shaded.datahub.com.aliyun.datahub.client.model.RecordData;
import shaded.datahub.com.aliyun.datahub.client.model.RecordEntry;
import shaded.datahub.com.aliyun.datahub.client.model.RecordSchema;
import shaded.datahub.com.aliyun.datahub.client.model.TupleRecordData;

/**
 * DataHub parser.
 */
public class DatahubParser implements RecordResolver<RecordEntry, RowData> {

    private static final Logger LOG = LoggerFactory.getLogger(DatahubParser.class);

    private String tableName;
    /**
     * Compared against "new_dts" to decide whether tuple rows carry a row kind taken from their
     * operation flag.
     */
    private String changelogType;
    /**
     * Table column order; getRecordData fills values in this order, not in DataHub schema order.
     */
    private String[] fieldNames;
    /**
     * Builds rows from raw messages; it also supplies the produced type and the metadata
     * conversion.
     */
    private DefaultSourceCollector sourceCollector;
    /**
     * Holds at most one message per parse; being transient it is rebuilt in open after
     * deserialization.
     */
    private transient List<RawMessage> rawInput = new ArrayList<>(1);

    public DatahubParser(String tableName, String changelogType, TableSchema tableSchema, Map<String, String> params,
                         boolean hasMetadata, DefaultSourceCollector.MetadataConverter[] metadataConverters) {
        this.tableName = tableName;
        this.changelogType = changelogType;
        fieldNames = tableSchema.getFieldNames();
        sourceCollector = new DefaultSourceCollector.Builder()
                .setProperties(params)
                .setTableSchema(tableSchema)
                .setHasMetadata(hasMetadata)
                .setMetadataConverters(metadataConverters)
                .build();
    }

    @Override
    public void open(FunctionContext context) {
        sourceCollector.open(context);
        rawInput = new ArrayList<>(1);
    }

    @Override
    public void parse(RecordEntry input, Collector<RowData> collector) {
        // Cleared first so the previous record's message is not emitted again.
        rawInput.clear();
        RecordData recordData = input.getRecordData();
        Map<String, Object> props = new HashMap<>();
        props.put("__shard_id__", input.getShardId());
        // Sequence and system time are stored as strings; the metadata converters parse them back
        // to long.
        props.put("__sequence__", String.valueOf(input.getSequence()));
        String timestamp = String.valueOf(input.getSystemTime());
        props.put("__system_time__", timestamp);
        // The same system time is stored under a second key.
        props.put("timestamp", timestamp);

        // Any other record data type adds no message, so the collector receives an empty list.
        if (recordData instanceof BlobRecordData) {
            extractBlobRecordEntry((BlobRecordData) recordData, input, props);
        } else if (recordData instanceof TupleRecordData) {
            extractRecordEntry((TupleRecordData) recordData, input, props);
        }
        sourceCollector.parse(rawInput, collector);
    }

    @Override
    public void close() {
        sourceCollector.close();
    }

    /**
     * Returns true when the payload is null and no message was added; parse ignores the result.
     */
    private boolean extractBlobRecordEntry(BlobRecordData record, RecordEntry recordEntry, Map<String, Object> props) {
        BytesMessage bytesMessage = new BytesMessage();
        bytesMessage.setProperties(props);
        if (recordEntry.getAttributes() != null) {
            // Attributes are merged after the built-in keys, so an attribute with the same name
            // replaces the built-in value.
            bytesMessage.getProperties().putAll(recordEntry.getAttributes());
        }
        // A null payload yields no message and therefore no row for this record.
        if (null == record.getData()) {
            return true;
        }

        bytesMessage.setData(record.getData());
        rawInput.add(bytesMessage);
        return false;
    }

    private boolean extractRecordEntry(TupleRecordData record, RecordEntry recordEntry, Map<String, Object> props) {
        ListStringMessage listMessage = new ListStringMessage();
        listMessage.setProperties(props);
        // The row kind is added to the shared property map only in new_dts mode.
        extractChangelogOperation(record, props);
        if (recordEntry.getAttributes() != null) {
            listMessage.getProperties().putAll(recordEntry.getAttributes());
        }
        List<String[]> stringRecords = Lists.newArrayList();
        // One tuple record becomes exactly one string row.
        String[] blockData = getRecordData(record, recordEntry);
        if (null == blockData) {
            return true;
        }
        stringRecords.add(blockData);
        listMessage.setData(stringRecords);
        rawInput.add(listMessage);
        return false;
    }

    private void extractChangelogOperation(TupleRecordData data, Map<String, Object> props) {
        if (!"new_dts".equalsIgnoreCase(changelogType)) {
            return;
        }
        String op = (String) data.getField("new_dts_sync_dts_operation_flag");
        switch (op) {
            case "I":
                props.put("changelog__operation_type", RowKind.INSERT);
                break;
            case "U":
                String before = (String) data.getField("new_dts_sync_dts_before_flag");
                String after = (String) data.getField("new_dts_sync_dts_after_flag");
                if ("Y".equals(before) && "N".equals(after)) {
                    props.put("changelog__operation_type", RowKind.UPDATE_BEFORE);
                } else if ("N".equals(before) && "Y".equals(after)) {
                    props.put("changelog__operation_type", RowKind.UPDATE_AFTER);
                }
                break;
            case "D":
                props.put("changelog__operation_type", RowKind.DELETE);
                break;
            default:
        }
    }

    /**
     * Builds one string per table column, in table order. Example: for table columns [id, name,
     * ts] where DataHub has id BIGINT 7, name null and no ts field, the result is ["7", null,
     * null] and a warning is logged for ts.
     */
    public String[] getRecordData(TupleRecordData record, RecordEntry recordEntry) {
        if (record == null) {
            LOG.warn("RecordEntry conversion error, recordEntry object is null");
            return null;
        }
        RecordSchema recordSchema = record.getRecordSchema();
        List<Field> fields = recordSchema.getFields();
        // Sized by the table schema, so DataHub fields with no matching table column are ignored.
        String[] fieldValues = new String[fieldNames.length];

        int fieldCount = 0;
        for (String columnName : fieldNames) {
            if (!recordSchema.containsField(columnName)) {
                LOG.warn("The table column name [{}] not found in the DataHub schema, " +
                                "set to null, version: {}, sequence: {}, batchIndex: {}",
                        columnName, recordEntry.getSchemaVersionId(),
                        recordEntry.getSequence(), recordEntry.getSegmentIndexForBatch());
                // A column missing from the DataHub schema becomes null instead of failing the
                // record.
                fieldValues[fieldCount++] = null;
            } else {
                int index = recordSchema.getFieldIndex(columnName);
                // Only these scalar types are converted with String.valueOf; any other type is
                // reported through ErrorUtils with the type name and column.
                switch (fields.get(index).getType()) {
                    case TINYINT:
                    case SMALLINT:
                    case INTEGER:
                    case BIGINT:
                    case BOOLEAN:
                    case TIMESTAMP:
                    case FLOAT:
                    case DOUBLE:
                    case STRING:
                    case DECIMAL:
                        Object fieldData = record.getField(index);
                        if (fieldData == null) {
                            fieldValues[fieldCount++] = null;
                        } else {
                            fieldValues[fieldCount++] = String.valueOf(fieldData);
                        }
                        break;
                    default:
                        ErrorUtils.throwException(ConnectorErrors.INST.datahubReadDataTypeError(fields.get(index).getType().name(),
                                columnName));
                }
            }
        }

        return fieldValues;
    }

    @Override
    public TypeInformation<RowData> getProducedType() {
        return sourceCollector.getProducedType();
    }
}
