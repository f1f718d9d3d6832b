package com.alibaba.ververica.connectors.common.sink;

import java.io.IOException;

/** A writer that can push out everything it has buffered. */
public interface Syncable {

	/** Writes all buffered records and returns when they are written. */
	void sync() throws IOException;
}
