/*
 * Creates the DataHub table sink. First the session's runtime mode is added to the table options
 * when they lack it. Then their keys are respelled to the case this factory declares, and finally
 * they are lower-cased into a Flink Configuration from which each DataHub option is read. The
 * configuration, the read values and the physical part of the table schema go into
 * DatahubDynamicTableSink. The factory shares its identifier with the source factory. Its required
 * set (endpoint, project, topic, access id, access key) and its optional set also decide which
 * keys normalization respells.
 */
package com.alibaba.ververica.connectors.datahub;

import com.alibaba.ververica.connectors.common.table.VervericaTableOptions;
import com.alibaba.ververica.connectors.common.util.ContextUtil;
import com.alibaba.ververica.connectors.datahub.sink.DatahubDynamicTableSink;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.factories.DynamicTableFactory;
import org.apache.flink.table.factories.DynamicTableSinkFactory;
import org.apache.flink.table.utils.TableSchemaUtils;

import shaded.datahub.com.aliyun.datahub.client.model.CompressType;

/** Builds the DataHub table sink from table options, handling them as the source factory does. */
public class DatahubDynamicTableSinkFactory implements DynamicTableSinkFactory {

	@Override
	public DynamicTableSink createDynamicTableSink(DynamicTableFactory.Context context) {
		// This runs before normalization so that the added runtime mode key is respelled too. A
		// table that sets the mode itself, in any letter case, keeps its own value.
		DynamicTableFactory.Context mergedContext =
			ContextUtil.mergeTableOptionsFromTableConfig(context);
		DynamicTableFactory.Context normalizedContext =
			ContextUtil.normalizeContext(this, mergedContext);
		// Every DatahubOptions key is lower case, so the table options are lower-cased to match.
		Map<String, String> rawProperties = normalizedContext.getCatalogTable().getOptions();
		Configuration configuration = new Configuration();
		for (Map.Entry<String, String> entry : rawProperties.entrySet()) {
			// toLowerCase without a locale uses the JVM default locale. Two keys that differ only
			// in case end up as one entry, and which value wins depends on map iteration order.
			configuration.setString(entry.getKey().toLowerCase(), entry.getValue());
		}

		String endpoint = configuration.get(DatahubOptions.ENDPOINT);
		String project = configuration.get(DatahubOptions.PROJECT_NAME);
		String topic = configuration.get(DatahubOptions.TOPIC_NAME);
		String accessId = configuration.get(DatahubOptions.ACCESS_ID);
		String accessKey = configuration.get(DatahubOptions.ACCESS_KEY);
		// Configuration.get converts the stored text to each option's type and throws when the
		// text can't be converted, for example "abc" for an int option.
		int schemaVersion = configuration.get(DatahubOptions.OPTION_SCHEMA_VERSION);
		int retryInterval = configuration.get(DatahubOptions.OPTIONAL_RETRY_INTERVAL);
		int retryTimeout = configuration.get(DatahubOptions.OPTIONAL_RETRY_TIMEOUT);
		int requestTimeout = configuration.get(DatahubOptions.OPTIONAL_REQUEST_TIMEOUT);
		int batchCount = configuration.get(DatahubOptions.OPTIONAL_WRITER_BATCH_COUNT);
		int batchSize = configuration.get(DatahubOptions.OPTIONAL_WRITER_BATCH_SIZE);
		int flushInterval = configuration.get(DatahubOptions.OPTIONAL_WRITER_FLUSH_INTERVAL_MS);
		String hashFields = configuration.get(DatahubOptions.OPTIONAL_HASH_FIELDS);
		String timeZone = configuration.get(DatahubOptions.OPTIONAL_TIME_ZONE);
		CompressType compressType =
			CompressType.fromString(configuration.get(DatahubOptions.OPTION_COMPRESS_TYPE));

		// Only physical columns are written; computed and metadata columns are dropped.
		TableSchema physicalSchema =
			TableSchemaUtils.getPhysicalSchema(normalizedContext.getCatalogTable().getSchema());

		return new DatahubDynamicTableSink(
			configuration,
			physicalSchema,
			endpoint,
			project,
			topic,
			accessId,
			accessKey,
			schemaVersion,
			retryInterval,
			retryTimeout,
			requestTimeout,
			batchCount,
			batchSize,
			flushInterval,
			hashFields,
			timeZone,
			compressType);
	}

	@Override
	public String factoryIdentifier() {
		// Uses the same identifier as the source factory, so one connector name serves both
		// reading and writing tables.
		return DatahubDynamicTableSourceFactory.IDENTIFIER;
	}

	@Override
	public Set<ConfigOption<?>> requiredOptions() {
		// Together with the optional set, these keys are what normalizeContext uses to respell
		// user keys. A key found in neither set keeps the user's spelling.
		Set<ConfigOption<?>> requiredOptions = new HashSet<>();
		requiredOptions.add(DatahubOptions.ENDPOINT);
		requiredOptions.add(DatahubOptions.PROJECT_NAME);
		requiredOptions.add(DatahubOptions.TOPIC_NAME);
		requiredOptions.add(DatahubOptions.ACCESS_ID);
		requiredOptions.add(DatahubOptions.ACCESS_KEY);
		return requiredOptions;
	}

	@Override
	public Set<ConfigOption<?>> optionalOptions() {
		Set<ConfigOption<?>> optionalOptions = new HashSet<>();
		// The table name and runtime mode keys are listed so that normalization respells them,
		// although createDynamicTableSink reads neither.
		optionalOptions.add(VervericaTableOptions.TABLE_NAME);
		optionalOptions.add(VervericaTableOptions.BLINK_ENVIRONMENT_TYPE_KEY);
		optionalOptions.add(DatahubOptions.OPTION_SCHEMA_VERSION);
		optionalOptions.add(DatahubOptions.OPTIONAL_RETRY_INTERVAL);
		optionalOptions.add(DatahubOptions.OPTIONAL_RETRY_TIMEOUT);
		optionalOptions.add(DatahubOptions.OPTIONAL_REQUEST_TIMEOUT);
		optionalOptions.add(DatahubOptions.OPTIONAL_WRITER_BATCH_COUNT);
		optionalOptions.add(DatahubOptions.OPTIONAL_WRITER_BATCH_SIZE);
		optionalOptions.add(DatahubOptions.OPTIONAL_WRITER_FLUSH_INTERVAL_MS);
		optionalOptions.add(DatahubOptions.OPTIONAL_HASH_FIELDS);
		optionalOptions.add(DatahubOptions.OPTIONAL_TIME_ZONE);
		optionalOptions.add(DatahubOptions.OPTION_COMPRESS_TYPE);
		return optionalOptions;
	}
}
