package com.alibaba.ververica.connectors.common.source.message;

/**
 * A message whose data is a list of string arrays, one array per row.
 */
public class ListStringMessage extends ListMessage<String[]> {

	/**
	 * Each array holds one row's values, in column order.
	 */
	private static final long serialVersionUID = 1L;
}
