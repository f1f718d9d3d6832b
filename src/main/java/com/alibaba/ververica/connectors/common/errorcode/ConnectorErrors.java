/*
 * Formats the messages of connector errors from table, option, project, topic, column and type
 * names. The single shared INST does the work, and each method only builds the text and throws
 * nothing, so callers pass the result to an exception.
 */
package com.alibaba.ververica.connectors.common.errorcode;

/** Builds the messages of connector errors. */
public class ConnectorErrors {

	/**
	 * The private constructor makes this the only instance.
	 */
	public static final ConnectorErrors INST = new ConnectorErrors();

	private ConnectorErrors() {
	}

	public String tableDDLConfigError(String tableName, String key) {
		return String.format(
			"Invalid DDL configuration of table '%s': option '%s' is missing or invalid.",
			tableName, key);
	}

	public String datahubColumnTypeNoDefiendError(String project, String topic, String column) {
		return String.format(
			"DataHub topic '%s.%s' does not define a type for column '%s'.",
			project, topic, column);
	}

	public String unsupportedDatahubColumnTypeError(
		String project, String topic, String column, String type) {
		return String.format(
			"DataHub topic '%s.%s': column '%s' has unsupported type '%s'.",
			project, topic, column, type);
	}

	public String datahubReadDataTypeError(String type, String column) {
		return String.format(
			"Cannot read DataHub data of type '%s' for column '%s'.", type, column);
	}
}
