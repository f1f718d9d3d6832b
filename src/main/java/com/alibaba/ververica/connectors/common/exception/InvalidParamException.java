package com.alibaba.ververica.connectors.common.exception;

/** Unchecked exception for an invalid connector parameter. */
public class InvalidParamException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Not a ConnectorException subclass, so handlers catching that type miss this one.
	 */
	public InvalidParamException(String message) {
		super(message);
	}
}
