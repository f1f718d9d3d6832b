package com.alibaba.ververica.connectors.common.source.reader;

import java.io.IOException;
import java.io.Serializable;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.core.io.InputSplit;

/**
 * Reads the records of one input split one at a time and reports its position as a cursor.
 */
public interface RecordReader<OUT, CURSOR> extends Serializable {

	/** Prepares reading the given split; called once, before any other method. */
	void open(InputSplit split, RuntimeContext context) throws IOException;

	/** Continues reading at the given cursor, as earlier returned by {@link #getProgress()}. */
	void seek(CURSOR cursor) throws IOException;

	/** Returns true when {@link #getMessage()} holds the next record, false when there is none now. */
	boolean next() throws IOException;

	/** The record made current by the last successful {@link #next()}. */
	OUT getMessage();

	/** The cursor to seek to in order to continue after the current record. */
	CURSOR getProgress() throws IOException;

	/** True once the reader has reached its end and will produce nothing more. */
	boolean isEnd();

	/**
	 * Called on every opened reader when the source closes, even after another reader failed to
	 * close.
	 */
	void close() throws IOException;
}
