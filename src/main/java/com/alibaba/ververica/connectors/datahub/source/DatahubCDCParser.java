/*
 * Decodes DataHub BLOB records with a Flink DeserializationSchema for a CDC format, in place of
 * the parent's field-by-field conversion. open opens the inherited collector and then the schema.
 * parse rejects any non-BLOB record and hands the raw bytes to the schema, which writes its rows
 * straight into the given collector.
 */
package com.alibaba.ververica.connectors.datahub.source;

import com.alibaba.ververica.connectors.common.source.resolver.DefaultSourceCollector;
import com.alibaba.ververica.connectors.datahub.DatahubOptions;

import java.io.IOException;
import java.util.Map;

import org.apache.flink.api.common.serialization.DeserializationSchema;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.functions.FunctionContext;
import org.apache.flink.util.Collector;

import shaded.datahub.com.aliyun.datahub.client.model.BlobRecordData;
import shaded.datahub.com.aliyun.datahub.client.model.RecordData;
import shaded.datahub.com.aliyun.datahub.client.model.RecordEntry;

/**
 * DataHub cdc parser, for cdc format, such as json, avro ...
 */
public class DatahubCDCParser extends DatahubParser {
    /**
     * Runtime decoder built from the table's CDC format; each record's bytes go through it.
     */
    private final DeserializationSchema<RowData> cdcSchema;

    public DatahubCDCParser(String tableName, TableSchema tableSchema, Map<String, String> params,
                            DeserializationSchema<RowData> cdcSchema,
                            boolean hasMetadata, DefaultSourceCollector.MetadataConverter[] metadataConverters) {
        // The changelog type is the option's default rather than a caller value; the parent reads
        // it only from its own parse, which is overridden here.
        super(tableName, DatahubOptions.OPTION_CHANGELOG_TYPE.defaultValue(), tableSchema, params, hasMetadata, metadataConverters);
        this.cdcSchema = cdcSchema;
    }

    @Override
    public void open(FunctionContext context) {
        // The parent must still be opened, because getProducedType and close delegate to its
        // collector.
        super.open(context);
        try {
            // Opened with a null initialization context; any failure is rethrown unchecked because
            // open declares no exceptions.
            cdcSchema.open(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void parse(RecordEntry input, Collector<RowData> collector) {
        RecordData recordData = input.getRecordData();
        if (!(recordData instanceof BlobRecordData)) {
            throw new IllegalArgumentException("CDC mode can only accept BLOB record data");
        }

        try {
            // The schema may emit zero, one or several rows for one record, all into the same
            // collector.
            cdcSchema.deserialize(((BlobRecordData) recordData).getData(), collector);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
