package com.alibaba.ververica.connectors.common.source.message;

/**
 * A message whose data is a byte array.
 */
public class BytesMessage extends RawMessage<byte[]> {

	/**
	 * DefaultSourceCollector puts these bytes into the first column of a row.
	 */
	private static final long serialVersionUID = 1L;
}
