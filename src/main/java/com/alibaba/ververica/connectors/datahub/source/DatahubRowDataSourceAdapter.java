/*
 * Presents a DataHub source function that emits RecordEntry objects as a Flink source of RowData.
 * Runtime context, open, state snapshot and restore, cancel and close are all forwarded to the
 * inner source. The parser is opened after the source and closed after it. run hands the inner
 * source a SourceContextWrapper, which parses each entry and pushes the resulting rows into the
 * real Flink context. Entries sent with a timestamp go through one reusable collector that stamps
 * every row from that entry with it.
 */
package com.alibaba.ververica.connectors.datahub.source;

import java.io.IOException;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.runtime.state.FunctionInitializationContext;
import org.apache.flink.runtime.state.FunctionSnapshotContext;
import org.apache.flink.streaming.api.checkpoint.CheckpointedFunction;
import org.apache.flink.streaming.api.functions.source.RichParallelSourceFunction;
import org.apache.flink.streaming.api.functions.source.SourceFunction;
import org.apache.flink.streaming.api.watermark.Watermark;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.functions.FunctionContext;
import org.apache.flink.util.Collector;

import shaded.datahub.com.aliyun.datahub.client.model.RecordEntry;

/**
 * The function transform {@link RecordEntry} to {@link RowData}.
 */
public class DatahubRowDataSourceAdapter extends RichParallelSourceFunction<RowData>
        implements CheckpointedFunction, ResultTypeQueryable<RowData> {

    private DatahubSourceFunction source;
    private DatahubParser parser;

    public DatahubRowDataSourceAdapter(DatahubSourceFunction source, DatahubParser parser) {
        this.source = source;
        this.parser = parser;
    }

    @Override
    public void setRuntimeContext(RuntimeContext runtimeContext) {
        super.setRuntimeContext(runtimeContext);
        // The inner source is not registered with Flink on its own, so it gets the runtime context
        // here before open needs it.
        source.setRuntimeContext(runtimeContext);
    }

    @Override
    public void open(Configuration parameters) throws Exception {
        source.open(parameters);
        // The parser gets a FunctionContext over this function's runtime context, which the source
        // collector uses in its own open.
        parser.open(new FunctionContext(getRuntimeContext()));
    }

    @Override
    public TypeInformation<RowData> getProducedType() {
        return parser.getProducedType();
    }

    @Override
    public void snapshotState(FunctionSnapshotContext functionSnapshotContext) throws Exception {
        source.snapshotState(functionSnapshotContext);
    }

    @Override
    public void initializeState(FunctionInitializationContext functionInitializationContext) throws Exception {
        source.initializeState(functionInitializationContext);
    }

    @Override
    public void run(SourceFunction.SourceContext<RowData> sourceContext) throws Exception {
        // The inner source's emits go to the wrapper, so parsing happens inside the source's run
        // loop.
        source.run(new SourceContextWrapper(sourceContext, parser));
    }

    @Override
    public void cancel() {
        source.cancel();
    }

    @Override
    public void close() throws IOException {
        try {
            source.close();
        } finally {
            parser.close();
        }
    }

    /**
     * RecordEntry source context to RowData.
     */
    public static class SourceContextWrapper implements SourceFunction.SourceContext<RecordEntry> {
        private SourceFunction.SourceContext<RowData> sourceContext;
        private DatahubParser parser;
        /**
         * Forwards rows without a timestamp; its close does nothing, since the Flink context is
         * closed through the wrapper's own close.
         */
        private Collector<RowData> recordEntryCollector;
        private RecordEntryWithTimeStampCollector recordEntryWithTimestampCollector;

        public SourceContextWrapper(SourceFunction.SourceContext<RowData> sourceContext, DatahubParser parser) {
            this.sourceContext = sourceContext;
            this.parser = parser;
            this.recordEntryCollector = new Collector<RowData>() {
                @Override
                public void collect(RowData r) {
                    sourceContext.collect(r);
                }

                @Override
                public void close() {
                }
            };
            this.recordEntryWithTimestampCollector = new RecordEntryWithTimeStampCollector(sourceContext);
        }

        @Override
        public void collect(RecordEntry recordEntry) {
            parser.parse(recordEntry, recordEntryCollector);
        }

        @Override
        public void collectWithTimestamp(RecordEntry recordEntry, long timestamp) {
            // The shared collector keeps this timestamp until the next timestamped entry replaces
            // it, so every row parsed from this entry gets it.
            recordEntryWithTimestampCollector.setTimestamp(timestamp);
            parser.parse(recordEntry, recordEntryWithTimestampCollector);
        }

        @Override
        public void emitWatermark(Watermark watermark) {
            // Watermarks, idleness, the checkpoint lock and close pass straight to the Flink
            // context, so the inner source locks and signals against Flink's real objects.
            sourceContext.emitWatermark(watermark);
        }

        @Override
        public void markAsTemporarilyIdle() {
            sourceContext.markAsTemporarilyIdle();
        }

        @Override
        public Object getCheckpointLock() {
            return sourceContext.getCheckpointLock();
        }

        @Override
        public void close() {
            sourceContext.close();
        }
    }

    /**
     * RecordEntry collector with timestamp.
     */
    public static class RecordEntryWithTimeStampCollector implements Collector<RowData> {

        private SourceFunction.SourceContext<RowData> sourceContext;
        /**
         * Zero until setTimestamp is first called.
         */
        private long timestamp = 0L;

        public RecordEntryWithTimeStampCollector(SourceFunction.SourceContext<RowData> sourceContext) {
            this.sourceContext = sourceContext;
        }

        public void setTimestamp(long t) {
            timestamp = t;
        }

        @Override
        public void collect(RowData data) {
            sourceContext.collectWithTimestamp(data, timestamp);
        }

        @Override
        public void close() {

        }

    }
}
