/*
 * Converts messages into Flink RowData for a table. Each String[] in a ListMessage becomes one row
 * with its values converted per column type, and each BytesMessage becomes one row whose first
 * column holds the bytes or their UTF-8 text. Columns named in the header-fields option are filled
 * instead from the message properties of the same name. When metadata is enabled, the metadata
 * converters append their values after the physical columns. Table options control how rows of the
 * wrong length and values that fail to convert are handled, and per-column converters are built in
 * open or lazily on first conversion.
 */
package com.alibaba.ververica.connectors.common.source.resolver;

import com.alibaba.ververica.connectors.common.source.message.BytesMessage;
import com.alibaba.ververica.connectors.common.source.message.ListMessage;
import com.alibaba.ververica.connectors.common.source.message.RawMessage;

import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.data.DecimalData;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.data.TimestampData;
import org.apache.flink.table.functions.FunctionContext;
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.DecimalType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.LogicalTypeRoot;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.types.RowKind;
import org.apache.flink.util.Collector;
import org.apache.flink.util.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.apache.flink.configuration.ConfigOptions.key;

/**
 * Turns string arrays and byte messages into rows of a table's physical columns, plus metadata columns.
 */
public class DefaultSourceCollector implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LoggerFactory.getLogger(DefaultSourceCollector.class);

	/** Message property that, when it holds a {@link RowKind}, gives the kind of the rows. */
	private static final String ROW_KIND_PROPERTY = "changelog__operation_type";

	/**
	 * Matches an optionally negative run of digits, which a timestamp column reads as epoch
	 * milliseconds rather than as datetime text.
	 */
	private static final Pattern EPOCH_MILLIS = Pattern.compile("-?\\d+");

	/**
	 * Accepts a date and a time separated by a space, optionally followed by a decimal point and
	 * up to nine fraction digits, for example 12:30:05.25 as the time part.
	 */
	private static final DateTimeFormatter TIMESTAMP_FORMAT = new DateTimeFormatterBuilder()
		.appendPattern("uuuu-MM-dd HH:mm:ss")
		.optionalStart()
		.appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true)
		.optionalEnd()
		.toFormatter();

	private final String[] fieldNames;
	private final LogicalType[] fieldTypes;
	/** Per column, the message property it is read from, or null when it is read from the data. */
	private final String[] headerProperties;
	private final LengthCheck lengthCheck;
	private final boolean columnErrorDebug;
	/**
	 * When false, metadata columns are left out of the row even if converters are set.
	 */
	private final boolean hasMetadata;
	private final MetadataConverter[] metadataConverters;

	/** Rebuilt in open, or on first use, since the converters are not serializable. */
	private transient FieldConverter[] converters;

	/**
	 * Resolves all options here, so a bad length-check value or an unknown header field fails when
	 * the collector is built rather than on the first record.
	 */
	private DefaultSourceCollector(Builder builder) {
		Preconditions.checkNotNull(builder.tableSchema, "The table schema must be set.");
		this.fieldNames = builder.tableSchema.getFieldNames();
		DataType[] dataTypes = builder.tableSchema.getFieldDataTypes();
		this.fieldTypes = new LogicalType[dataTypes.length];
		for (int i = 0; i < dataTypes.length; i++) {
			fieldTypes[i] = dataTypes[i].getLogicalType();
		}

		// Absent properties act as an empty map, so every option takes its default: NONE, false
		// and no header fields.
		Configuration config = Configuration.fromMap(
			builder.properties == null ? Collections.emptyMap() : builder.properties);
		this.lengthCheck = LengthCheck.of(config.get(CollectorOption.LENGTH_CHECK));
		this.columnErrorDebug = config.get(CollectorOption.COLUMN_ERROR_DEBUG);
		this.headerProperties = new String[fieldNames.length];
		Optional<String> headerFields = config.getOptional(CollectorOption.PARSER_HEADER_FIELDS);
		if (headerFields.isPresent()) {
			// For example, 'ts, Key' marks columns ts and key (matched ignoring case) to be read
			// from the properties named 'ts' and 'Key'; empty items are skipped and an unknown
			// name throws.
			for (String headerField : headerFields.get().split(",")) {
				String name = headerField.trim();
				if (!name.isEmpty()) {
					headerProperties[columnIndex(name)] = name;
				}
			}
		}

		this.hasMetadata = builder.hasMetadata;
		// A null converter array becomes an empty one so newRow can take its length.
		this.metadataConverters = builder.metadataConverters == null
			? new MetadataConverter[0] : builder.metadataConverters;
	}

	public void open(FunctionContext context) {
		converters = createConverters();
	}

	/**
	 * Emits one row for every String[] of each {@link ListMessage} and for every {@link BytesMessage}.
	 */
	public void parse(List<RawMessage> messages, Collector<RowData> collector) {
		// A null message list or a null row list emits nothing, and list items that are not
		// String[] are ignored.
		if (messages == null) {
			return;
		}
		for (RawMessage message : messages) {
			if (message instanceof ListMessage) {
				List<?> rows = ((ListMessage<?>) message).getData();
				if (rows == null) {
					continue;
				}
				for (Object values : rows) {
					if (values instanceof String[]) {
						GenericRowData row = toRow((String[]) values, message);
						// The row is null only when the length check is SKIP and the row length is
						// wrong.
						if (row != null) {
							collector.collect(row);
						}
					}
				}
			} else if (message instanceof BytesMessage) {
				// Byte messages are never skipped; a null payload still gives a row with only its
				// header and metadata columns set.
				collector.collect(toRow(((BytesMessage) message).getData(), message));
			}
		}
	}

	public void close() {
	}

	public TypeInformation<RowData> getProducedType() {
		return InternalTypeInfo.of(RowType.of(fieldTypes, fieldNames));
	}

	/**
	 * Returns null when the row is dropped by the length check.
	 */
	private GenericRowData toRow(String[] values, RawMessage<?> message) {
		// Header columns count here too, so a row needs one value per column, including the
		// columns filled from properties; under NONE, three columns with ['a','b'] give a null
		// third column.
		if (values.length != fieldNames.length) {
			switch (lengthCheck) {
				case SKIP:
					LOG.warn("Skipped a row with {} values for a table of {} columns: {}",
						values.length, fieldNames.length, Arrays.toString(values));
					return null;
				case EXCEPTION:
					throw new IllegalArgumentException(String.format(
						"A row has %d values but the table has %d columns: %s",
						values.length, fieldNames.length, Arrays.toString(values)));
				default:
					// NONE: missing values become null, extra values are ignored.
			}
		}
		GenericRowData row = newRow(message);
		for (int i = 0; i < fieldNames.length; i++) {
			// newRow already set the header columns, so the value at a header column's index in
			// the array is ignored.
			if (headerProperties[i] == null) {
				row.setField(i, convert(i, i < values.length ? values[i] : null));
			}
		}
		return row;
	}

	private GenericRowData toRow(byte[] bytes, RawMessage<?> message) {
		GenericRowData row = newRow(message);
		// Only the first column is read from the bytes, and only when it is not a header column;
		// other data columns stay null.
		if (fieldNames.length > 0 && headerProperties[0] == null && bytes != null) {
			LogicalTypeRoot root = fieldTypes[0].getTypeRoot();
			// A binary first column keeps the given array itself.
			if (root == LogicalTypeRoot.BINARY || root == LogicalTypeRoot.VARBINARY) {
				row.setField(0, bytes);
			} else {
				row.setField(0, convert(0, new String(bytes, StandardCharsets.UTF_8)));
			}
		}
		return row;
	}

	/**
	 * Creates a row of the message's row kind with the header and metadata columns filled.
	 */
	private GenericRowData newRow(RawMessage<?> message) {
		// Row arity is the physical columns plus the metadata columns; for example, 4 + 2 = 6,
		// with metadata at indexes 4 and 5.
		int metadataCount = hasMetadata ? metadataConverters.length : 0;
		Object rowKind = message.getProperty(ROW_KIND_PROPERTY);
		// A property holding anything other than a RowKind, such as the string 'DELETE', is
		// ignored, and the row becomes an INSERT.
		GenericRowData row = new GenericRowData(
			rowKind instanceof RowKind ? (RowKind) rowKind : RowKind.INSERT,
			fieldNames.length + metadataCount);
		for (int i = 0; i < fieldNames.length; i++) {
			if (headerProperties[i] != null) {
				Object value = message.getProperty(headerProperties[i]);
				// Property values of any type go through their string form so the column's text
				// converter applies; for example, a Long 5 becomes '5' for an INT column.
				row.setField(i, convert(i, value == null ? null : String.valueOf(value)));
			}
		}
		for (int i = 0; i < metadataCount; i++) {
			row.setField(fieldNames.length + i, metadataConverters[i].read(message));
		}
		return row;
	}

	/**
	 * Null text gives a null field without calling a converter, so null never reaches a parser.
	 */
	private Object convert(int index, String text) {
		if (text == null) {
			return null;
		}
		// Covers use without a prior call to open.
		if (converters == null) {
			converters = createConverters();
		}
		try {
			return converters[index].convert(text);
		} catch (Exception e) {
			if (columnErrorDebug) {
				LOG.warn("Column '{}' set to null: value '{}' does not convert to {}: {}",
					fieldNames[index], text, fieldTypes[index], e.toString());
				return null;
			}
			throw new IllegalArgumentException(String.format(
				"Column '%s': value '%s' does not convert to %s",
				fieldNames[index], text, fieldTypes[index]), e);
		}
	}

	private int columnIndex(String name) {
		for (int i = 0; i < fieldNames.length; i++) {
			// Matching ignores case, and the first matching column wins.
			if (fieldNames[i].equalsIgnoreCase(name)) {
				return i;
			}
		}
		throw new IllegalArgumentException(String.format(
			"Header field '%s' of option '%s' is not a column of the table %s",
			name, CollectorOption.PARSER_HEADER_FIELDS.key(), Arrays.toString(fieldNames)));
	}

	private FieldConverter[] createConverters() {
		FieldConverter[] result = new FieldConverter[fieldTypes.length];
		for (int i = 0; i < fieldTypes.length; i++) {
			result[i] = createConverter(fieldTypes[i]);
		}
		return result;
	}

	/**
	 * Returns converters to Flink's internal types: StringData for strings, int epoch days for
	 * DATE, TimestampData for timestamps and DecimalData for DECIMAL.
	 */
	private static FieldConverter createConverter(LogicalType type) {
		switch (type.getTypeRoot()) {
			case CHAR:
			case VARCHAR:
				return StringData::fromString;
			case BOOLEAN:
				// Accepts only 'true' or 'false' in any case; '1', 'yes' or ' true' with a leading
				// space all throw.
				return text -> {
					if ("true".equalsIgnoreCase(text)) {
						return Boolean.TRUE;
					} else if ("false".equalsIgnoreCase(text)) {
						return Boolean.FALSE;
					}
					throw new IllegalArgumentException("Not a boolean: " + text);
				};
			case TINYINT:
				// Parsing does not trim, so ' 7' fails, and an out-of-range value such as '300'
				// for TINYINT throws NumberFormatException.
				return Byte::parseByte;
			case SMALLINT:
				return Short::parseShort;
			case INTEGER:
				return Integer::parseInt;
			case BIGINT:
				return Long::parseLong;
			case FLOAT:
				return Float::parseFloat;
			case DOUBLE:
				return Double::parseDouble;
			case DECIMAL:
				int precision = ((DecimalType) type).getPrecision();
				int scale = ((DecimalType) type).getScale();
				return text -> {
					// fromBigDecimal rounds to the scale and returns null when the result needs
					// more digits than the precision allows; for example, DECIMAL(5, 2) turns
					// '1234.5' into 1234.50, which has six digits, so it throws.
					DecimalData value = DecimalData.fromBigDecimal(new BigDecimal(text), precision, scale);
					if (value == null) {
						throw new IllegalArgumentException("Out of range for DECIMAL(" + precision + ", " + scale + ")");
					}
					return value;
				};
			case DATE:
				// Reads ISO yyyy-MM-dd text as a count of days since the epoch, so the day after
				// the epoch gives 1 and earlier days are negative.
				return text -> (int) LocalDate.parse(text).toEpochDay();
			case TIMESTAMP_WITHOUT_TIME_ZONE:
			case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
				// For example, '1500' is 1.5 seconds after the epoch, while any other text must
				// match TIMESTAMP_FORMAT; both timestamp kinds use the same conversion.
				return text -> EPOCH_MILLIS.matcher(text).matches()
					? TimestampData.fromEpochMillis(Long.parseLong(text))
					: TimestampData.fromLocalDateTime(LocalDateTime.parse(text, TIMESTAMP_FORMAT));
			case BINARY:
			case VARBINARY:
				// A binary column read from text stores the text's UTF-8 bytes.
				return text -> text.getBytes(StandardCharsets.UTF_8);
			default:
				// Fails only on conversion, not when the converters are built, so a column of
				// another type is accepted as long as its values are null.
				return text -> {
					throw new UnsupportedOperationException("Unsupported column type: " + type);
				};
		}
	}

	/** Converts the text of one column to Flink's internal data structure for its type. */
	private interface FieldConverter {
		Object convert(String text) throws Exception;
	}

	/** What to do when a row has fewer or more values than the table has columns. */
	private enum LengthCheck {
		NONE, SKIP, EXCEPTION;

		static LengthCheck of(String value) {
			try {
				// The value is trimmed and matched ignoring case, so ' skip ' gives SKIP; any
				// other value throws with a list of NONE, SKIP and EXCEPTION.
				return valueOf(value.trim().toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException(String.format(
					"Invalid value '%s' for option '%s', expected one of %s",
					value, CollectorOption.LENGTH_CHECK.key(), Arrays.toString(values())));
			}
		}
	}

	/**
	 * Reads the value of one metadata column from a message.
	 */
	public interface MetadataConverter extends Serializable {
		Object read(RawMessage<?> message);
	}

	/**
	 * Options of the collector, read from the table properties.
	 */
	public static final class CollectorOption {

		/** NONE pads missing values with null and ignores extra ones, SKIP drops the row, EXCEPTION throws. */
		public static final ConfigOption<String> LENGTH_CHECK =
			key("lengthcheck").stringType().defaultValue("NONE");

		/** When true, a value that does not convert is logged and its column set to null. */
		public static final ConfigOption<Boolean> COLUMN_ERROR_DEBUG =
			key("columnerrordebug").booleanType().defaultValue(false);

		/** Comma-separated columns filled from the message properties of the same name. */
		public static final ConfigOption<String> PARSER_HEADER_FIELDS =
			key("headerfields").stringType().noDefaultValue();

		private CollectorOption() {
		}
	}

	/**
	 * Builds a {@link DefaultSourceCollector}.
	 */
	public static class Builder {
		/**
		 * Passed on as the option map for the length check, column error debug and header fields.
		 */
		private Map<String, String> properties;
		/**
		 * Required: build throws NullPointerException when it is unset.
		 */
		private TableSchema tableSchema;
		private boolean hasMetadata;
		private MetadataConverter[] metadataConverters;

		public Builder setProperties(Map<String, String> properties) {
			this.properties = properties;
			return this;
		}

		public Builder setTableSchema(TableSchema tableSchema) {
			this.tableSchema = tableSchema;
			return this;
		}

		public Builder setHasMetadata(boolean hasMetadata) {
			this.hasMetadata = hasMetadata;
			return this;
		}

		public Builder setMetadataConverters(MetadataConverter[] metadataConverters) {
			this.metadataConverters = metadataConverters;
			return this;
		}

		/**
		 * Each call builds a new collector from the current settings, so the builder can be
		 * reused.
		 */
		public DefaultSourceCollector build() {
			return new DefaultSourceCollector(this);
		}
	}
}
