package com.alibaba.ververica.connectors.common.metrics;

import org.apache.flink.metrics.Gauge;

/** A gauge holding the last long value reported to it. */
public class SimpleGauge implements Gauge<Long> {

	/**
	 * Volatile, so a read on another thread sees the last value reported. It is 0 before any
	 * report.
	 */
	private volatile long value;

	public void report(long value) {
		this.value = value;
	}

	@Override
	public Long getValue() {
		return value;
	}
}
