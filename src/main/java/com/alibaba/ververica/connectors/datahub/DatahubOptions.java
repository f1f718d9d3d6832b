/*
 * Declares the DataHub connector's settings as Flink ConfigOptions with lower-cased keys and their
 * defaults; DatahubDynamicTableSourceFactory reads the connection, fetch, retry, time, format,
 * compression and changelog options from here.
 */
package com.alibaba.ververica.connectors.datahub;

import org.apache.flink.configuration.ConfigOption;

import static org.apache.flink.configuration.ConfigOptions.key;

/**
 * All options for datahub source table or sink table.
 */
@SuppressWarnings("unused")
public class DatahubOptions {

	/**
	 * Each key is written in camelCase and then lower-cased, so the stored key is e.g. "subid";
	 * the source factory lower-cases user keys to match.
	 */
	public static final ConfigOption<String> ENDPOINT =
		key("endpoint".toLowerCase()).noDefaultValue();

	public static final ConfigOption<String> PROJECT_NAME =
		key("project".toLowerCase()).noDefaultValue();

	public static final ConfigOption<String> TOPIC_NAME =
		key("topic".toLowerCase()).noDefaultValue();

	public static final ConfigOption<String> SUB_ID =
		key("subId".toLowerCase()).noDefaultValue();

	public static final ConfigOption<String> ACCESS_ID =
		key("accessId".toLowerCase()).noDefaultValue();

	/**
	 * The source factory removes ACCESS_ID and ACCESS_KEY from option snapshots and leaves both
	 * out of its unchangeable keys.
	 */
	public static final ConfigOption<String> ACCESS_KEY =
		key("accessKey".toLowerCase()).noDefaultValue();

	public static final ConfigOption<String> OPTIONAL_END_TIME =
		key("endTime".toLowerCase()).noDefaultValue();

	/**
	 * Defaults are plain integers: retryTimeout 1,800,000, requestTimeout 30,000 and retryInterval
	 * 1,000.
	 */
	public static final ConfigOption<Integer> OPTIONAL_RETRY_TIMEOUT =
		key("retryTimeout".toLowerCase()).defaultValue(1800 * 1000);

	public static final ConfigOption<Integer> OPTIONAL_REQUEST_TIMEOUT =
		key("requestTimeout".toLowerCase()).defaultValue(30 * 1000);

	public static final ConfigOption<Integer> OPTIONAL_RETRY_INTERVAL =
		key("retryInterval".toLowerCase()).defaultValue(1000);

	public static final ConfigOption<Integer> OPTIONAL_WRITER_BATCH_COUNT =
		key("batchCount".toLowerCase()).defaultValue(500);

	/**
	 * Default 500 * 1024 = 512,000.
	 */
	public static final ConfigOption<Integer> OPTIONAL_WRITER_BATCH_SIZE =
		key("batchSize".toLowerCase()).defaultValue(500 * 1024);

	public static final ConfigOption<Integer> OPTIONAL_WRITER_FLUSH_INTERVAL_MS =
		key("flushInterval".toLowerCase()).defaultValue(5000);

	public static final ConfigOption<String> OPTIONAL_HASH_FIELDS =
		key("hashFields".toLowerCase()).noDefaultValue();

	public static final ConfigOption<String> OPTIONAL_TIME_ZONE =
		key("timeZone".toLowerCase()).noDefaultValue();

	public static final ConfigOption<Boolean> OPTIONAL_ASYNC_WRITE =
		key("asyncWrite".toLowerCase()).defaultValue(false);

	public static final ConfigOption<Integer> OPTIONAL_ASYNC_WRITER_NUM =
		key("writerNum".toLowerCase()).defaultValue(4);

	public static final ConfigOption<Integer> OPTIONAL_ASYNC_QUEUE_SIZE =
		key("blockBufferSize".toLowerCase()).defaultValue(4);

	public static final ConfigOption<Integer> OPTIONAL_MAX_FETCH_SIZE =
		key("maxFetchSize".toLowerCase()).defaultValue(50);

	public static final ConfigOption<Integer> OPTIONAL_MAX_BUFFER_SIZE =
		key("maxBufferSize".toLowerCase()).defaultValue(50);

	public static final ConfigOption<Integer> OPTIONAL_FETCH_LATEST_DELAY_MS =
		key("fetchLatestDelay".toLowerCase()).defaultValue(500);

	/**
	 * Unlike the neighbouring integer options this one is a Long, with a default of -1.
	 */
	public static final ConfigOption<Long> OPTIONAL_DATA_DELIVERY_DELAY_MS =
		key("dataDeliveryDelayMs".toLowerCase()).defaultValue(-1L);

	public static final ConfigOption<String> FORMAT =
		key("format".toLowerCase())
			.stringType()
			.noDefaultValue();

	/**
	 * Defaults to -1 rather than having no default, so reading it always yields a value.
	 */
	public static final ConfigOption<Integer> OPTION_SCHEMA_VERSION =
		key("schemaVersion".toLowerCase()).defaultValue(-1);

	/**
	 * The source factory passes this string to CompressType.fromString, so the default "zstd" is
	 * parsed there.
	 */
	public static final ConfigOption<String> OPTION_COMPRESS_TYPE =
		key("compressType".toLowerCase()).stringType().defaultValue("zstd");

	/**
	 * Has no default; when unset, the source factory passes null as the changelog type.
	 */
	public static final ConfigOption<String> OPTION_CHANGELOG_TYPE =
		key("changelogType".toLowerCase())
			.stringType()
			.noDefaultValue()
			.withDescription("parse changelog operation from data, now support: new_dts");

	public static final String DEFAULT_HASH_FIELD_SEPARATOR = ",";
}
