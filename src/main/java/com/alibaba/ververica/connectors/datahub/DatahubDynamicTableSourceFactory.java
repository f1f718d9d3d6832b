/*
 * Creates the DataHub scan table source from a table's options, and snapshots and migrates those
 * options across job upgrades. createDynamicTableSource merges and normalizes the context, copies
 * the options into a Configuration with lower-cased keys, works out the start and end times, and
 * finds a decoding format only when one is configured. It then passes everything to
 * DatahubScanTableSource. snapshotOptions stores the options with a version marker and without
 * credentials, and migrateOptions accepts only a snapshot with the same marker before checking the
 * current options against notAllowedChangedOptions.
 */
package com.alibaba.ververica.connectors.datahub;

import com.alibaba.ververica.connectors.common.source.SourceUtils;
import com.alibaba.ververica.connectors.common.source.resolver.DefaultSourceCollector;
import com.alibaba.ververica.connectors.common.table.TableUpgradeUtils;
import com.alibaba.ververica.connectors.common.table.VervericaTableOptions;
import com.alibaba.ververica.connectors.common.util.ContextUtil;
import com.alibaba.ververica.connectors.common.util.FactoryOptionUtil;
import com.alibaba.ververica.connectors.datahub.source.DatahubScanTableSource;

import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.flink.api.common.serialization.DeserializationSchema;
import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.OptionSnapshot;
import org.apache.flink.table.connector.format.DecodingFormat;
import org.apache.flink.table.connector.source.DynamicTableSource;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.descriptors.DescriptorProperties;
import org.apache.flink.table.factories.CannotMigrateException;
import org.apache.flink.table.factories.CannotSnapshotException;
import org.apache.flink.table.factories.DeserializationFormatFactory;
import org.apache.flink.table.factories.DynamicTableFactory;
import org.apache.flink.table.factories.DynamicTableSourceFactory;
import org.apache.flink.table.factories.FactoryUtil;
import org.apache.flink.table.factories.OptionUpgradableTableFactory;
import org.apache.flink.table.utils.TableSchemaUtils;
import org.apache.flink.util.Preconditions;
import org.apache.flink.util.StringUtils;

import shaded.datahub.com.aliyun.datahub.client.model.CompressType;

public class DatahubDynamicTableSourceFactory
	implements DynamicTableSourceFactory, OptionUpgradableTableFactory {

	/**
	 * Written into every snapshot by snapshotOptions; migrateOptions refuses any snapshot whose
	 * version string is not exactly "1".
	 */
	public static final int CURRENT_SNAPSHOT_VERSION = 1;

	/**
	 * Returned by factoryIdentifier, the name a table uses to select this factory.
	 */
	public static final String IDENTIFIER = "datahub";

	@Override
	public DynamicTableSource createDynamicTableSource(DynamicTableFactory.Context context) {
		// Options are merged from the table config first and normalized second; the normalized
		// context supplies both the options map and the format helper below.
		DynamicTableFactory.Context mergedContext =
			ContextUtil.mergeTableOptionsFromTableConfig(context);
		DynamicTableFactory.Context normalizedContext =
			ContextUtil.normalizeContext(this, mergedContext);
		Map<String, String> rawProperties = normalizedContext.getCatalogTable().getOptions();
		Configuration configuration = new Configuration();

		// Keys are lower-cased so that spellings such as subId match the keys DatahubOptions
		// builds in lower case; if two keys differ only in case, whichever is copied last wins.
		for (Map.Entry<String, String> entry : rawProperties.entrySet()) {
			configuration.setString(entry.getKey().toLowerCase(), entry.getValue());
		}

		String tableName = configuration.get(VervericaTableOptions.TABLE_NAME);
		String endpoint = configuration.get(DatahubOptions.ENDPOINT);
		String project = configuration.get(DatahubOptions.PROJECT_NAME);
		String topic = configuration.get(DatahubOptions.TOPIC_NAME);
		String subId = configuration.get(DatahubOptions.SUB_ID);
		String accessId = configuration.get(DatahubOptions.ACCESS_ID);
		String accessKey = configuration.get(DatahubOptions.ACCESS_KEY);
		// Integer options fall back to their DatahubOptions defaults when absent, e.g.
		// maxFetchSize 50 and fetchLatestDelay 500.
		int maxFetchSize = configuration.get(DatahubOptions.OPTIONAL_MAX_FETCH_SIZE);
		int maxBufferSize = configuration.get(DatahubOptions.OPTIONAL_MAX_BUFFER_SIZE);
		int retryInterval = configuration.get(DatahubOptions.OPTIONAL_RETRY_INTERVAL);
		int retryTimeout = configuration.get(DatahubOptions.OPTIONAL_RETRY_TIMEOUT);
		int fetchLatestDelay = configuration.get(DatahubOptions.OPTIONAL_FETCH_LATEST_DELAY_MS);

		// A negative value sends the code to the datetime fallback below; a non-negative value is
		// used as is, and OPTIONAL_START_TIME is then ignored.
		long startTimeInMs = configuration.get(VervericaTableOptions.START_TIME_MILLS);

		if (startTimeInMs < 0) {
			String startDatetime = configuration.get(VervericaTableOptions.OPTIONAL_START_TIME);
			// Fall back to OPTIONAL_START_TIME when no start time in millis is given
			if (!StringUtils.isNullOrWhitespaceOnly(startDatetime)) {
				// A blank or missing datetime leaves startTimeInMs negative; a value not matching
				// yyyy-MM-dd HH:mm:ss is rethrown as a RuntimeException that names the expected
				// pattern.
				try {
					startTimeInMs =
						SourceUtils.parseDateString("yyyy-MM-dd HH:mm:ss", startDatetime);
				} catch (ParseException e) {
					throw new RuntimeException(
						String.format(
							"Incorrect datetime format: %s, pls use ISO-8601 "
								+ "complete date plus hours, minutes and seconds format:%s",
							startDatetime, "yyyy-MM-dd HH:mm:ss"),
						e);
				}
			}
		}

		// Batch mode is chosen only when the environment type equals "batch", ignoring case.
		boolean isBatchMode =
			"batch".equalsIgnoreCase(
				configuration.get(VervericaTableOptions.BLINK_ENVIRONMENT_TYPE_KEY));
		String endDatetime = configuration.get(DatahubOptions.OPTIONAL_END_TIME);
		// By default, we continuously read from the datahub source
		long endTimeInMs = Long.MAX_VALUE;
		boolean exitAfterReadFinish =
			configuration.get(VervericaTableOptions.OPTIONAL_EXIT_AFTER_FINISH);
		// Either batch mode or an end time forces exitAfterReadFinish to true, whatever was
		// configured, and replaces the unbounded Long.MAX_VALUE end with the parsed end time.
		if (isBatchMode || !StringUtils.isNullOrWhitespaceOnly(endDatetime)) {
			exitAfterReadFinish = true;
			try {
				endTimeInMs = SourceUtils.parseDateString("yyyy-MM-dd HH:mm:ss", endDatetime);
				// An end equal to the start passes; e.g. start 1000 and end 999 fail the check
				// with an IllegalArgumentException.
				boolean isValidRange = endTimeInMs >= startTimeInMs;
				Preconditions.checkArgument(
					isValidRange, "Start time should be less than stop time");
			} catch (ParseException e) {
				throw new RuntimeException(
					String.format(
						"Incorrect datetime format: %s, pls use ISO-8601 "
							+ "complete date plus hours, minutes and seconds format:%s",
						endDatetime, "yyyy-MM-dd HH:mm:ss"),
					e);
			}
		}

		// Stays null when no format option is set, so the source is built without a decoding
		// format.
		DecodingFormat<DeserializationSchema<RowData>> cdcFormat = null;
		if (configuration.contains(DatahubOptions.FORMAT)) {
			// The helper is built only here, from the normalized context, to look up a
			// DeserializationFormatFactory through the format option.
			FactoryUtil.TableFactoryHelper helper =
				FactoryUtil.createTableFactoryHelper(this, normalizedContext);
			cdcFormat =
				helper.discoverDecodingFormat(
					DeserializationFormatFactory.class, DatahubOptions.FORMAT);
		}

		// The descriptor properties carry the lower-cased options plus the physical schema, with
		// computed columns dropped, under the "schema" prefix.
		DescriptorProperties descriptorProperties = new DescriptorProperties();
		descriptorProperties.putProperties(configuration.toMap());
		TableSchema physicalSchema =
			TableSchemaUtils.getPhysicalSchema(normalizedContext.getCatalogTable().getSchema());
		descriptorProperties.putTableSchema("schema", physicalSchema);

		String compressTypeString = configuration.get(DatahubOptions.OPTION_COMPRESS_TYPE);
		// Defaults to "zstd" when compressType is absent.
		CompressType compressType = CompressType.fromString(compressTypeString);

		// May be null, since changelogType has no default.
		String changelogType = configuration.get(DatahubOptions.OPTION_CHANGELOG_TYPE);

		// The argument order must match the DatahubScanTableSource constructor; several neighbours
		// share a type (String, int, long), so a swap would still compile.
		return new DatahubScanTableSource(
			configuration,
			descriptorProperties,
			physicalSchema,
			tableName,
			endpoint,
			project,
			topic,
			subId,
			accessId,
			accessKey,
			changelogType,
			startTimeInMs,
			endTimeInMs,
			maxFetchSize,
			maxBufferSize,
			retryInterval,
			retryTimeout,
			exitAfterReadFinish,
			cdcFormat,
			fetchLatestDelay,
			compressType);
	}

	@Override
	public String factoryIdentifier() {
		return IDENTIFIER;
	}

	@Override
	public Set<ConfigOption<?>> requiredOptions() {
		// The six connection and credential options.
		Set<ConfigOption<?>> requiredOptions = new HashSet<>();
		requiredOptions.add(DatahubOptions.ENDPOINT);
		requiredOptions.add(DatahubOptions.PROJECT_NAME);
		requiredOptions.add(DatahubOptions.TOPIC_NAME);
		requiredOptions.add(DatahubOptions.SUB_ID);
		requiredOptions.add(DatahubOptions.ACCESS_ID);
		requiredOptions.add(DatahubOptions.ACCESS_KEY);
		return requiredOptions;
	}

	@Override
	public Set<ConfigOption<?>> optionalOptions() {
		Set<ConfigOption<?>> optionalOptions = new HashSet<>();
		optionalOptions.add(VervericaTableOptions.TABLE_NAME);
		optionalOptions.add(VervericaTableOptions.BLINK_ENVIRONMENT_TYPE_KEY);
		optionalOptions.add(DatahubOptions.OPTION_SCHEMA_VERSION);
		optionalOptions.add(DatahubOptions.OPTIONAL_MAX_FETCH_SIZE);
		optionalOptions.add(DatahubOptions.OPTIONAL_MAX_BUFFER_SIZE);
		optionalOptions.add(DatahubOptions.OPTIONAL_RETRY_INTERVAL);
		optionalOptions.add(DatahubOptions.OPTIONAL_RETRY_TIMEOUT);
		optionalOptions.add(VervericaTableOptions.OPTIONAL_START_TIME);
		optionalOptions.add(VervericaTableOptions.START_TIME_MILLS);
		optionalOptions.add(DatahubOptions.OPTIONAL_END_TIME);
		optionalOptions.add(DatahubOptions.FORMAT);
		optionalOptions.add(DatahubOptions.OPTIONAL_FETCH_LATEST_DELAY_MS);
		optionalOptions.add(DatahubOptions.OPTION_COMPRESS_TYPE);
		optionalOptions.add(DatahubOptions.OPTION_CHANGELOG_TYPE);
		optionalOptions.add(VervericaTableOptions.OPTIONAL_EXIT_AFTER_FINISH);

		optionalOptions.add(DefaultSourceCollector.CollectorOption.LENGTH_CHECK);
		optionalOptions.add(DefaultSourceCollector.CollectorOption.COLUMN_ERROR_DEBUG);
		optionalOptions.add(DefaultSourceCollector.CollectorOption.PARSER_HEADER_FIELDS);
		return optionalOptions;
	}

	/**
	 * Key strings that migrateOptions hands to TableUpgradeUtils.checkAndMigrateOptions as not
	 * allowed to change; access id and key are absent here and are also stripped from snapshots.
	 */
	public static Set<String> notAllowedChangedOptions() {
		return Stream.of(
				VervericaTableOptions.TABLE_NAME,
				DatahubOptions.ENDPOINT,
				DatahubOptions.PROJECT_NAME,
				DatahubOptions.TOPIC_NAME,
				DatahubOptions.SUB_ID,
				VervericaTableOptions.START_TIME_MILLS,
				VervericaTableOptions.OPTIONAL_START_TIME,
				DatahubOptions.OPTIONAL_END_TIME,
				DatahubOptions.FORMAT,
				DatahubOptions.OPTION_COMPRESS_TYPE,
				DatahubOptions.OPTION_CHANGELOG_TYPE)
			.map(ConfigOption::key)
			.collect(Collectors.toSet());
	}

	@Override
	public OptionSnapshot snapshotOptions(OptionUpgradableTableFactory.UpgradeContext context)
		throws CannotSnapshotException {
		// Options are copied into a mutable HashMap after case normalization so that the version
		// can be added and the credentials removed.
		Map<String, String> allOptions =
			new HashMap<>(
				FactoryOptionUtil.normalizeOptionCaseAsFactory(
					this, context.getCatalogTable().getOptions()));
		allOptions.put(FactoryUtil.PROPERTY_VERSION.key(), String.valueOf(CURRENT_SNAPSHOT_VERSION));
		// Access id and key are dropped so that credentials are not kept in the snapshot.
		allOptions.remove(DatahubOptions.ACCESS_ID.key());
		allOptions.remove(DatahubOptions.ACCESS_KEY.key());
		return new OptionSnapshot(allOptions);
	}

	@Override
	public Map<String, String> migrateOptions(
		OptionUpgradableTableFactory.UpgradeContext context, OptionSnapshot snapshot)
		throws CannotMigrateException {
		Map<String, String> mergedConfig = Configuration.fromMap(snapshot.getOptions()).toMap();
		// A missing version marker also fails, because "1" never equals null; e.g. a snapshot with
		// version "2" raises CannotMigrateException.
		if (!String.valueOf(CURRENT_SNAPSHOT_VERSION)
			.equals(mergedConfig.get(FactoryUtil.PROPERTY_VERSION.key()))) {
			throw new CannotMigrateException(
				String.format(
					"Can not migrate connector because its snapshot version is "
						+ "%s and current version is %s.",
					mergedConfig.get(FactoryUtil.PROPERTY_VERSION.key()), CURRENT_SNAPSHOT_VERSION));
		}
		// The marker is removed so that it takes no part in the comparison with the current table
		// options.
		mergedConfig.remove(FactoryUtil.PROPERTY_VERSION.key());
		// allow change options
		Map<String, String> allOptions =
			FactoryOptionUtil.normalizeOptionCaseAsFactory(
				this, context.getCatalogTable().getOptions());
		return TableUpgradeUtils.checkAndMigrateOptions(
			notAllowedChangedOptions(), mergedConfig, allOptions);
	}
}
