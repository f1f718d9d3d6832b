/*
 * Parallel source in which each subtask reads several input splits, one RecordReader per split,
 * taking up to a buffer length of records from each in turn. initializeState restores split
 * progresses from union list state. open then lets the subclass choose this subtask's splits,
 * either fresh or reassigned from the restored progresses, and opens and seeks a reader for each.
 * run emits records and updates each split's cursor under the checkpoint lock, snapshotState
 * writes the cursors back, and close closes every reader.
 */
package com.alibaba.ververica.connectors.common.source;

import com.alibaba.ververica.connectors.common.source.reader.RecordReader;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.flink.api.common.state.ListState;
import org.apache.flink.api.common.state.ListStateDescriptor;
import org.apache.flink.api.common.typeinfo.PrimitiveArrayTypeInfo;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.core.io.InputSplit;
import org.apache.flink.runtime.state.FunctionInitializationContext;
import org.apache.flink.runtime.state.FunctionSnapshotContext;
import org.apache.flink.streaming.api.checkpoint.CheckpointedFunction;
import org.apache.flink.streaming.api.functions.source.RichParallelSourceFunction;
import org.apache.flink.util.InstantiationUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parallel source reading its splits round robin, one {@link RecordReader} each, with progresses in union list state.
 */
public abstract class AbstractDynamicParallelSource<OUT, CURSOR> extends RichParallelSourceFunction<OUT>
		implements CheckpointedFunction {

	private static final long serialVersionUID = 1L;
	private static final Logger LOG = LoggerFactory.getLogger(AbstractDynamicParallelSource.class);

	/**
	 * The number of records taken from one split before moving to the next; open raises values
	 * below 1 to 1.
	 */
	private static final ConfigOption<Integer> BUFFER_LEN =
			ConfigOptions.key("yarn.app.blink.source.buffer-len").intType().defaultValue(1024);
	/**
	 * Milliseconds to sleep after a round that produced nothing, and between checks while idle;
	 * open raises negative values to 0, since Thread.sleep rejects negative times.
	 */
	private static final ConfigOption<Integer> IDLE_INTERVAL =
			ConfigOptions.key("yarn.app.blink.source.idle-interval").intType().defaultValue(100);

	/**
	 * When false, a split with no data right now is polled again later and ends only when its
	 * reader reports isEnd.
	 */
	private boolean exitAfterReadFinished = false;
	private int bufferLen;
	private int idleInterval;
	/**
	 * Volatile because cancel sets it from another thread while run loops on it.
	 */
	private volatile boolean running;

	private transient ListState<byte[]> progressState;
	/**
	 * All progresses of every subtask as read from state on restore; null when the job started
	 * fresh.
	 */
	private transient List<InnerProgress<CURSOR>> restoredProgresses;
	private transient List<SplitReader<OUT, CURSOR>> splitReaders;
	/**
	 * The latest cursor per split, kept in the order the splits were opened; a null cursor means
	 * no record of that split has been emitted yet.
	 */
	private transient Map<InputSplit, CURSOR> progresses;

	public abstract RecordReader<OUT, CURSOR> createReader(Configuration config) throws IOException;

	public abstract InputSplit[] createInputSplitsForCurrentSubTask(
			int numberOfParallelSubTasks, int indexOfThisSubTask) throws IOException;

	public abstract List<Tuple2<InputSplit, CURSOR>> reAssignInputSplitsForCurrentSubTask(
			int numberOfParallelSubTasks,
			int indexOfThisSubTask,
			List<InnerProgress<CURSOR>> allSplitsInState) throws IOException;

	public abstract List<String> getPartitionList() throws Exception;

	/** A split then ends as soon as its reader has no data now, instead of only at the reader's end. */
	public void enableExitAfterReadFinished() {
		this.exitAfterReadFinished = true;
	}

	@Override
	public void initializeState(FunctionInitializationContext context) throws Exception {
		// As union state, on restore every subtask receives the full list, so splits can move
		// between subtasks when the parallelism changes.
		progressState = context.getOperatorStateStore().getUnionListState(
				new ListStateDescriptor<>("dynamic-source-progresses", PrimitiveArrayTypeInfo.BYTE_PRIMITIVE_ARRAY_TYPE_INFO));
		if (context.isRestored()) {
			restoredProgresses = new ArrayList<>();
			ClassLoader classLoader = getRuntimeContext().getUserCodeClassLoader();
			for (byte[] bytes : progressState.get()) {
				// Each entry is a Java-serialized InnerProgress, read with the user code class
				// loader so the job's split and cursor classes resolve.
				restoredProgresses.add(InstantiationUtil.deserializeObject(bytes, classLoader));
			}
			LOG.info("Restored {} split progresses", restoredProgresses.size());
		}
	}

	@Override
	public void open(Configuration config) throws IOException {
		bufferLen = Math.max(1, config.get(BUFFER_LEN));
		idleInterval = Math.max(0, config.get(IDLE_INTERVAL));
		int parallelism = getRuntimeContext().getNumberOfParallelSubtasks();
		int index = getRuntimeContext().getIndexOfThisSubtask();

		List<Tuple2<InputSplit, CURSOR>> splits = new ArrayList<>();
		// A restored run never calls createInputSplitsForCurrentSubTask; the subclass decides from
		// the restored progresses alone.
		if (restoredProgresses != null) {
			splits.addAll(reAssignInputSplitsForCurrentSubTask(parallelism, index, restoredProgresses));
		} else {
			for (InputSplit split : createInputSplitsForCurrentSubTask(parallelism, index)) {
				splits.add(Tuple2.of(split, null));
			}
		}

		splitReaders = new ArrayList<>();
		progresses = new LinkedHashMap<>();
		for (Tuple2<InputSplit, CURSOR> split : splits) {
			RecordReader<OUT, CURSOR> reader = createReader(config);
			reader.open(split.f0, getRuntimeContext());
			if (split.f1 != null) {
				reader.seek(split.f1);
			}
			splitReaders.add(new SplitReader<>(split.f0, reader));
			// Every split gets an entry, even with a null cursor, so it appears in the next
			// snapshot before it has emitted anything.
			progresses.put(split.f0, split.f1);
		}
		running = true;
		LOG.info("Subtask {} of {} reads splits {}", index, parallelism, progresses.keySet());
	}

	@Override
	public void run(SourceContext<OUT> ctx) throws Exception {
		// When exitAfterReadFinished is set and there are no splits, this branch is skipped and
		// the loop below returns on its first round, because allEnded stays true.
		if (splitReaders.isEmpty() && !exitAfterReadFinished) {
			// A subtask without splits in a read that does not end by itself stays running, idle,
			// so the job can still take savepoints; it ends when cancelled.
			ctx.markAsTemporarilyIdle();
			while (running) {
				Thread.sleep(idleInterval);
			}
			return;
		}
		// Each round visits every unfinished split once; for example, with the default 1024 and
		// three splits, one round emits up to 3072 records.
		while (running) {
			boolean produced = false;
			boolean allEnded = true;
			for (SplitReader<OUT, CURSOR> split : splitReaders) {
				if (split.ended) {
					continue;
				}
				RecordReader<OUT, CURSOR> reader = split.reader;
				for (int i = 0; i < bufferLen && running; i++) {
					if (reader.next()) {
						// Emitting the record and moving the cursor under the checkpoint lock
						// keeps a snapshot from seeing a record emitted without its cursor, or a
						// cursor without its record.
						synchronized (ctx.getCheckpointLock()) {
							ctx.collect(reader.getMessage());
							progresses.put(split.split, reader.getProgress());
						}
						produced = true;
					} else {
						// With no data now, the split ends if its reader is at its end, or
						// immediately when exitAfterReadFinished is set.
						split.ended = reader.isEnd() || exitAfterReadFinished;
						break;
					}
				}
				// Also catches a reader that reached its end while its buffer-length quota was
				// being filled, without a next that returned false.
				split.ended |= reader.isEnd();
				if (split.ended) {
					LOG.info("Split {} ended", split.split);
				}
				// Splits that ended in an earlier round are skipped by the continue above, so
				// allEnded is true only when every split has ended.
				allEnded &= split.ended;
			}
			if (allEnded) {
				return;
			}
			// Sleeps only after a round that emitted nothing, so a busy source keeps polling
			// without delay.
			if (!produced && running) {
				Thread.sleep(idleInterval);
			}
		}
	}

	@Override
	public void cancel() {
		running = false;
	}

	@Override
	public void snapshotState(FunctionSnapshotContext context) throws Exception {
		progressState.clear();
		if (progresses == null) {
			// not opened yet: keep what was restored
			if (restoredProgresses != null) {
				for (InnerProgress<CURSOR> progress : restoredProgresses) {
					progressState.add(InstantiationUtil.serializeObject(progress));
				}
			}
			return;
		}
		for (Map.Entry<InputSplit, CURSOR> entry : progresses.entrySet()) {
			progressState.add(InstantiationUtil.serializeObject(new InnerProgress<>(entry.getKey(), entry.getValue())));
		}
	}

	@Override
	public void close() throws IOException {
		running = false;
		// Null when open did not get as far as creating the readers.
		if (splitReaders == null) {
			return;
		}
		IOException failure = null;
		// Every reader is closed even if an earlier one fails; only the first IOException is
		// rethrown, and the rest are only logged.
		for (SplitReader<OUT, CURSOR> split : splitReaders) {
			try {
				split.reader.close();
			} catch (IOException e) {
				LOG.warn("Failed to close the reader of split {}", split.split, e);
				failure = failure == null ? e : failure;
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	/**
	 * An input split with its cursor, as kept in state.
	 */
	public static class InnerProgress<CURSOR> implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * The split, like the cursor, must be serializable, because the whole progress is
		 * Java-serialized into state.
		 */
		private final InputSplit inputSplit;
		private final CURSOR cursor;

		public InnerProgress(InputSplit inputSplit, CURSOR cursor) {
			this.inputSplit = inputSplit;
			this.cursor = cursor;
		}

		public InputSplit getInputSplit() {
			return inputSplit;
		}

		public CURSOR getCursor() {
			return cursor;
		}

		@Override
		public String toString() {
			return "InnerProgress{" + inputSplit + ", " + cursor + "}";
		}
	}

	/** A split, its reader and whether it ended. */
	private static class SplitReader<OUT, CURSOR> {
		private final InputSplit split;
		private final RecordReader<OUT, CURSOR> reader;
		private boolean ended;

		private SplitReader(InputSplit split, RecordReader<OUT, CURSOR> reader) {
			this.split = split;
			this.reader = reader;
		}
	}
}
