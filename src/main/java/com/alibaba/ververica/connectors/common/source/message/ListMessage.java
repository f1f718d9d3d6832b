package com.alibaba.ververica.connectors.common.source.message;

import java.util.List;

/**
 * A message whose data is a list of elements.
 */
public class ListMessage<E> extends RawMessage<List<E>> {

	/**
	 * DefaultSourceCollector makes one row from each String[] element and skips other elements.
	 */
	private static final long serialVersionUID = 1L;
}
