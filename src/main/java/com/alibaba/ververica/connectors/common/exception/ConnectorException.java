/*
 * Unchecked exception for connector failures, carrying a message and optionally the cause it
 * wraps.
 */
package com.alibaba.ververica.connectors.common.exception;

/** Unchecked exception for connector errors. */
public class ConnectorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ConnectorException(String message) {
		super(message);
	}

	public ConnectorException(String message, Throwable cause) {
		super(message, cause);
	}
}
