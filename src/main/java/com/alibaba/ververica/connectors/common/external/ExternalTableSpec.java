/*
 * Immutable, serializable result of creating an external table: the table's path plus the table
 * options to replace afterwards.
 */
package com.alibaba.ververica.connectors.common.external;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The path of an external table and the table options to replace after creating it. */
public class ExternalTableSpec implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String externalTablePath;
	private final Map<String, String> replaceProperties;

	private ExternalTableSpec(String externalTablePath, Map<String, String> replaceProperties) {
		this.externalTablePath = externalTablePath;
		this.replaceProperties = replaceProperties;
	}

	/**
	 * Copies the given map so later changes by the caller do not reach the spec; a null map
	 * becomes an empty one.
	 */
	public static ExternalTableSpec of(
		String externalTablePath, Map<String, String> replaceProperties) {
		return new ExternalTableSpec(
			externalTablePath,
			replaceProperties == null
				? Collections.emptyMap() : new HashMap<>(replaceProperties));
	}

	public String getExternalTablePath() {
		return externalTablePath;
	}

	public Map<String, String> getReplaceProperties() {
		// Returns a read-only view, so callers cannot change the spec's options through it.
		return Collections.unmodifiableMap(replaceProperties);
	}
}
