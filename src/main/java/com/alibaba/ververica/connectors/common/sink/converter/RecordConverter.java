package com.alibaba.ververica.connectors.common.sink.converter;

import java.io.Serializable;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.configuration.Configuration;

/** Converts a Flink record into the record type a sink writes. */
public interface RecordConverter<IN, OUT> extends Serializable {

	/**
	 * Called before the first convert. The empty default lets stateless converters implement only
	 * convert.
	 */
	default void open(RuntimeContext context, Configuration config) {
	}

	OUT convert(IN record);

	default void close() {
	}
}
