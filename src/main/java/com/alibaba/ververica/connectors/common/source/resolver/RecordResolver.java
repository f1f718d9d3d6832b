package com.alibaba.ververica.connectors.common.source.resolver;

import java.io.Serializable;

import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.table.functions.FunctionContext;
import org.apache.flink.util.Collector;

/**
 * Turns each record read from a source into zero or more output records.
 */
public interface RecordResolver<IN, OUT> extends Serializable, ResultTypeQueryable<OUT> {

	void open(FunctionContext context);

	/**
	 * One input may give zero, one or several outputs, each handed to the collector.
	 */
	void parse(IN input, Collector<OUT> collector);

	void close();
}
