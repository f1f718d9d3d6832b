/*
 * Sink function that writes records to DataHub by wrapping a DatahubOutputFormat in
 * OutputFormatSinkFunction. The constructors take the target project and topic with either access
 * credentials or a Configuration, plus a converter that turns each input into a RecordEntry. The
 * tuning setters forward their values to the wrapped format and return this, so they can be
 * chained after construction.
 */
package com.alibaba.ververica.connectors.datahub.sink;

import com.alibaba.ververica.connectors.common.sink.OutputFormatSinkFunction;
import com.alibaba.ververica.connectors.common.sink.converter.RecordConverter;

import org.apache.flink.configuration.Configuration;

import shaded.datahub.com.aliyun.datahub.client.model.CompressType;
import shaded.datahub.com.aliyun.datahub.client.model.RecordEntry;

/** Sink function writing records to Datahub through a {@link DatahubOutputFormat}. */
public class DatahubSinkFunction<IN> extends OutputFormatSinkFunction<IN> {

    private static final long serialVersionUID = 1L;

    public DatahubSinkFunction(
            String endpoint,
            String projectName,
            String topicName,
            String accessId,
            String accessKey,
            int schemaVersion,
            RecordConverter<IN, RecordEntry> recordConverter) {
        // Passes the converter through to the output format, which uses it to turn each input into
        // a RecordEntry.
        super(
                new DatahubOutputFormat<>(
                        endpoint,
                        projectName,
                        topicName,
                        accessId,
                        accessKey,
                        schemaVersion,
                        recordConverter));
    }

    public DatahubSinkFunction(
            String endpoint,
            String projectName,
            String topicName,
            String accessId,
            String accessKey,
            int schemaVersion) {
        // Uses the pass-through CONVERTER, which returns each RecordEntry unchanged, so inputs to
        // this constructor are meant to already be RecordEntry values.
        this(
                endpoint,
                projectName,
                topicName,
                accessId,
                accessKey,
                schemaVersion,
                DatahubRecordConverter.CONVERTER);
    }

    public DatahubSinkFunction(
            String endpoint,
            String projectName,
            String topicName,
            int schemaVersion,
            Configuration properties,
            RecordConverter<IN, RecordEntry> recordConverter) {
        // Takes a Configuration in place of the access id and key; the output format receives it
        // along with the converter.
        super(
                new DatahubOutputFormat<>(
                        endpoint,
                        projectName,
                        topicName,
                        schemaVersion,
                        properties,
                        recordConverter));
    }

    /**
     * Each setter casts the wrapped format to DatahubOutputFormat, forwards the value, and returns
     * this for chaining, e.g. setBatchCount(100).setFlushInterval(1000).
     */
    public DatahubSinkFunction setRequestTimeout(int requestTimeout) {
        ((DatahubOutputFormat) getOutputFormat()).setRequestTimeout(requestTimeout);
        return this;
    }

    public DatahubSinkFunction setBatchCount(int batchCount) {
        ((DatahubOutputFormat) getOutputFormat()).setBatchCount(batchCount);
        return this;
    }

    public DatahubSinkFunction setBatchSize(int batchSize) {
        ((DatahubOutputFormat) getOutputFormat()).setBatchSize(batchSize);
        return this;
    }

    public DatahubSinkFunction setFlushInterval(int flushInterval) {
        ((DatahubOutputFormat) getOutputFormat()).setFlushInterval(flushInterval);
        return this;
    }

    public DatahubSinkFunction setRetryInterval(int retryInterval) {
        ((DatahubOutputFormat) getOutputFormat()).setRetryInterval(retryInterval);
        return this;
    }

    public DatahubSinkFunction setRetryTimeout(int retryTimeout) {
        ((DatahubOutputFormat) getOutputFormat()).setRetryTimeout(retryTimeout);
        return this;
    }

    public DatahubSinkFunction setCompressType(CompressType compressType) {
        ((DatahubOutputFormat) getOutputFormat()).setCompressType(compressType);
        return this;
    }
}
