package com.alibaba.ververica.connectors.common.util;

/** String helpers shared by the connectors. */
public class StringUtils {

	private StringUtils() {
	}

	/** Returns true when the text is null or has no characters. */
	public static boolean isEmpty(String text) {
		// Whitespace-only text does not count as empty.
		return text == null || text.isEmpty();
	}
}
