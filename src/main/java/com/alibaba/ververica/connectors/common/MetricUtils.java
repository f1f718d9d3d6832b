/*
 * Registers three connector metrics on a runtime context's metric group and returns each so the
 * caller can update it: a records-out meter, a bytes-out meter inside a named subgroup, and a
 * send-time gauge.
 */
package com.alibaba.ververica.connectors.common;

import com.alibaba.ververica.connectors.common.metrics.SimpleGauge;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.metrics.Meter;
import org.apache.flink.metrics.MeterView;

/** Registers the connector metrics on a runtime context's metric group. */
public class MetricUtils {

	public static final String NUM_RECORDS_OUT_RATE = "numRecordsOutRate";
	public static final String NUM_BYTES_OUT_RATE = "numBytesOutRate";
	public static final String CURRENT_SEND_TIME = "currentSendTime";

	private MetricUtils() {
	}

	public static Meter registerNumRecordsOutRate(RuntimeContext context) {
		// MeterView(60) reports the rate of events marked on it, averaged over the last 60
		// seconds.
		return context.getMetricGroup().meter(NUM_RECORDS_OUT_RATE, new MeterView(60));
	}

	/** Registers the meter in the subgroup {@code name}. */
	public static Meter registerNumBytesOutRate(RuntimeContext context, String name) {
		return context.getMetricGroup().addGroup(name).meter(NUM_BYTES_OUT_RATE, new MeterView(60));
	}

	public static SimpleGauge registerCurrentSendTime(RuntimeContext context) {
		return context.getMetricGroup().gauge(CURRENT_SEND_TIME, new SimpleGauge());
	}
}
