/*
 * Declares the table options the connectors read: the table name, a start time given either in
 * epoch milliseconds or as text, whether to exit once reading finishes, and Flink's runtime mode
 * key. The class only holds constants and cannot be instantiated.
 */
package com.alibaba.ververica.connectors.common.table;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.configuration.ExecutionOptions;

/** Table options shared by the connectors; every key is lower-case. */
public class VervericaTableOptions {

	/**
	 * There is no default, so reading this option from a configuration without the key yields
	 * null.
	 */
	public static final ConfigOption<String> TABLE_NAME =
		ConfigOptions.key("tablename").stringType().noDefaultValue();

	public static final ConfigOption<Long> START_TIME_MILLS =
		ConfigOptions.key("starttimems")
			.longType()
			.defaultValue(-1L)
			.withDescription("Start time in epoch milliseconds; negative means not set.");

	public static final ConfigOption<String> OPTIONAL_START_TIME =
		ConfigOptions.key("starttime")
			.stringType()
			.noDefaultValue()
			.withDescription("Start time as yyyy-MM-dd HH:mm:ss.");

	public static final ConfigOption<Boolean> OPTIONAL_EXIT_AFTER_FINISH =
		ConfigOptions.key("exitafterreadfinish").booleanType().defaultValue(false);

	/** Flink's runtime mode key, carried in the table options as the mode's name. */
	public static final ConfigOption<String> BLINK_ENVIRONMENT_TYPE_KEY =
		ConfigOptions.key(ExecutionOptions.RUNTIME_MODE.key()).stringType().noDefaultValue();

	/**
	 * Private, so the class stays a holder of constants.
	 */
	private VervericaTableOptions() {
	}
}
