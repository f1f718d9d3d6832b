package com.alibaba.ververica.connectors.common.exception;

/** Helpers for raising connector errors. */
public class ErrorUtils {

	private ErrorUtils() {
	}

	/** Always throws a {@link ConnectorException} with the message. */
	public static void throwException(String message) {
		// Declared void, so callers that need a value afterwards must still return or throw.
		throw new ConnectorException(message);
	}
}
