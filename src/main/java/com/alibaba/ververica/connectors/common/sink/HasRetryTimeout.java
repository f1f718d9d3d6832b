package com.alibaba.ververica.connectors.common.sink;

/** A writer that retries failed writes until a timeout. */
public interface HasRetryTimeout {

	/** The retry timeout in milliseconds. */
	long getRetryTimeout();
}
