/*
 * Adapts an OutputFormat to a checkpointed sink. open hands the runtime context to a rich format
 * and opens it with this subtask's index and the parallelism. Each record goes through
 * writeRecord, and each checkpoint calls sync on a Syncable format so its buffered records are
 * written before the snapshot completes. close closes the format, and the sink keeps no state of
 * its own.
 */
package com.alibaba.ververica.connectors.common.sink;

import org.apache.flink.api.common.io.OutputFormat;
import org.apache.flink.api.common.io.RichOutputFormat;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.runtime.state.FunctionInitializationContext;
import org.apache.flink.runtime.state.FunctionSnapshotContext;
import org.apache.flink.streaming.api.checkpoint.CheckpointedFunction;
import org.apache.flink.streaming.api.functions.sink.RichSinkFunction;

/** A sink function writing through an output format, which it syncs on every checkpoint. */
public class OutputFormatSinkFunction<IN> extends RichSinkFunction<IN>
	implements CheckpointedFunction {

	private static final long serialVersionUID = 1L;

	private final OutputFormat<IN> outputFormat;

	public OutputFormatSinkFunction(OutputFormat<IN> outputFormat) {
		this.outputFormat = outputFormat;
	}

	public OutputFormat<IN> getOutputFormat() {
		return outputFormat;
	}

	@Override
	@SuppressWarnings("deprecation")
	public void open(Configuration parameters) throws Exception {
		super.open(parameters);
		// configure() is not called, so a format built with its own configuration keeps it.
		if (outputFormat instanceof RichOutputFormat) {
			((RichOutputFormat<IN>) outputFormat).setRuntimeContext(getRuntimeContext());
		}
		outputFormat.open(
			getRuntimeContext().getIndexOfThisSubtask(),
			getRuntimeContext().getNumberOfParallelSubtasks());
	}

	@Override
	public void invoke(IN value, Context context) throws Exception {
		outputFormat.writeRecord(value);
	}

	@Override
	public void snapshotState(FunctionSnapshotContext context) throws Exception {
		// Only formats that implement Syncable are flushed at a checkpoint.
		if (outputFormat instanceof Syncable) {
			((Syncable) outputFormat).sync();
		}
	}

	/**
	 * There is nothing to restore, because the sink uses the checkpoint hooks only to sync the
	 * format.
	 */
	@Override
	public void initializeState(FunctionInitializationContext context) throws Exception {
	}

	@Override
	public void close() throws Exception {
		// super.close still runs when closing the format throws.
		try {
			outputFormat.close();
		} finally {
			super.close();
		}
	}
}
