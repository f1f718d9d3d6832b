package com.alibaba.ververica.connectors.common.source.message;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A message read from an external system: its data plus a map of named properties.
 */
public class RawMessage<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * May be null; DefaultSourceCollector then emits no rows for a list message.
	 */
	private T data;

	/**
	 * May be replaced with null through setProperties, which getProperty tolerates.
	 */
	private Map<String, Object> properties = new HashMap<>();

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

	/**
	 * Returns the property with the given name, or null when it is absent.
	 */
	public Object getProperty(String key) {
		return properties == null ? null : properties.get(key);
	}
}
