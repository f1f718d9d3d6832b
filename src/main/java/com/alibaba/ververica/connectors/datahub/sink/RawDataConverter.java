/*
 * Turns Flink RowData rows into DataHub RecordEntry objects for the sink. open() connects through
 * a lazily built client provider and reads the topic's schema, using the configured version when
 * schema registry is enabled. It then prepares either blob mode (no schema, so the row must be one
 * binary column) or tuple mode (one cached assembler per schema field, plus field positions for
 * the primary key and hash field). convert() returns null for rows that are not INSERT or
 * UPDATE_AFTER, and otherwise builds a blob or tuple record. open() must run before convert(),
 * because recordSchema, assemblers and the index arrays are only filled there.
 */
package com.alibaba.ververica.connectors.datahub.sink;

import com.alibaba.ververica.connectors.common.errorcode.ConnectorErrors;
import com.alibaba.ververica.connectors.common.exception.ErrorUtils;
import com.alibaba.ververica.connectors.common.exception.InvalidParamException;
import com.alibaba.ververica.connectors.common.sink.converter.RecordConverter;
import com.alibaba.ververica.connectors.common.util.DateUtil;
import com.alibaba.ververica.connectors.datahub.DatahubClientProvider;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.util.DataFormatConverters;
import org.apache.flink.table.types.FieldsDataType;
import org.apache.flink.table.types.logical.LogicalTypeRoot;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.logical.utils.LogicalTypeChecks;
import org.apache.flink.types.RowKind;

import shaded.datahub.com.aliyun.datahub.client.auth.AliyunAccount;
import shaded.datahub.com.aliyun.datahub.client.common.DatahubConfig;
import shaded.datahub.com.aliyun.datahub.client.model.BlobRecordData;
import shaded.datahub.com.aliyun.datahub.client.model.Field;
import shaded.datahub.com.aliyun.datahub.client.model.GetTopicResult;
import shaded.datahub.com.aliyun.datahub.client.model.RecordEntry;
import shaded.datahub.com.aliyun.datahub.client.model.RecordSchema;
import shaded.datahub.com.aliyun.datahub.client.model.TupleRecordData;

/**
 * Convert {@link RowData} to {@link RecordEntry} with columns{...} or blob <data>.
 */
public class RawDataConverter implements RecordConverter<RowData, RecordEntry> {

	private String endpoint;
	private String projectName;
	private String topicName;
	private String accessId;
	private String accessKey;
	/**
	 * Only read when the topic has schema registry enabled; otherwise the schema returned by
	 * getTopic is used.
	 */
	private int schemaVersion;
	/**
	 * Time zone used to format Timestamp and Date values into text for STRING columns.
	 */
	private String timeZone;

	// don't serialize this field
	private transient RecordSchema recordSchema = null;
	private FieldsDataType rowDataType;
	private List<String> primaryKeys;
	private String[] hashFields;
	/**
	 * Called only in tuple mode, and only for the properties whose index array was built in
	 * openTuple.
	 */
	private RecordPropertySetter propertySetter;

	// fields assembler
	private RecordAssembler[] assemblers;

	// hash field
	private int[] hashFieldIndices = null;

	// primary key
	private int[] primaryKeysIndices = null;

	/**
	 * Built on the first open() and reused if open() runs again on the same instance.
	 */
	private DatahubClientProvider clientProvider = null;

	public RawDataConverter(
			String endpoint,
			String projectName,
			String topicName,
			String accessId,
			String accessKey,
			int schemaVersion,
			String timeZone,
			FieldsDataType rowDataType,
			List<String> primaryKeys,
			String[] hashFields,
			RecordPropertySetter propertySetter) {
		this.endpoint = endpoint;
		this.projectName = projectName;
		this.topicName = topicName;
		this.accessId = accessId;
		this.accessKey = accessKey;
		this.schemaVersion = schemaVersion;
		this.timeZone = timeZone;
		this.rowDataType = rowDataType;
		this.primaryKeys = primaryKeys;
		this.hashFields = hashFields;
		this.propertySetter = propertySetter;
	}

	@Override
	public void open(RuntimeContext runtimeContext, Configuration configuration) {

		if (clientProvider == null) {
			DatahubConfig datahubConfig = new DatahubConfig(endpoint, new AliyunAccount(accessId, accessKey));
			clientProvider = new DatahubClientProvider(accessId, accessKey, datahubConfig, configuration);
		}

		// The record schema returned here is null for a blob topic, and that null selects blob
		// mode below.
		GetTopicResult getTopicResult = clientProvider.getClient().getTopic(projectName, topicName);
		recordSchema = getTopicResult.getRecordSchema();

		// use the configured schema version if schema registry is on
		if (getTopicResult.isEnableSchemaRegistry()) {
			recordSchema = clientProvider.getClient().getTopicSchema(projectName, topicName, schemaVersion).getRecordSchema();
		}

		// a topic without schema is a blob topic
		if (recordSchema == null) {
			openBlob();
		} else {
			openTuple();
		}
	}

	private void openBlob() {

		// Blob mode needs exactly one BINARY or VARBINARY column, because convertBlobRecord reads
		// getBinary(0).
		RowType rowType = (RowType) rowDataType.getLogicalType();
		if (rowType.getFieldCount() != 1) {
			throw new InvalidParamException("Only support one column for blob topic");
		}

		LogicalTypeRoot rootType = rowType.getChildren().get(0).getTypeRoot();
		if (rootType != LogicalTypeRoot.BINARY && rootType != LogicalTypeRoot.VARBINARY) {
			throw new InvalidParamException("Only support binary for blob topic");
		}
	}

	private void openTuple() {
		// A null or empty list leaves the matching index array null, so convertTupleRecord sets no
		// primary key or hash field.
		boolean hasPrimaryKeys = primaryKeys != null && !primaryKeys.isEmpty();
		boolean hasHashFields = hashFields != null && hashFields.length > 0;

		if (hasHashFields) {
			hashFieldIndices = new int[hashFields.length];

			for (int i = 0; i < hashFields.length; i++) {
				if (!recordSchema.containsField(hashFields[i])) {
					throw new InvalidParamException("Invalid hash field: " + hashFields[i]);
				} else {
					// Indices are positions in the DataHub schema, not in the Flink row, because
					// the key is read back from the assembled TupleRecordData.
					hashFieldIndices[i] = recordSchema.getFieldIndex(hashFields[i]);
				}
			}
		}
		if (hasPrimaryKeys) {
			primaryKeysIndices = new int[primaryKeys.size()];

			for (int i = 0; i < primaryKeys.size(); i++) {
				if (!recordSchema.containsField(primaryKeys.get(i))) {
					throw new InvalidParamException("Invalid primary key: " + primaryKeys.get(i));
				} else {
					primaryKeysIndices[i] = recordSchema.getFieldIndex(primaryKeys.get(i));
				}
			}
		}

		// cache field assemblers for each field.
		RowType rowType = (RowType) rowDataType.getLogicalType();
		LogicalTypeRoot[] types = new LogicalTypeRoot[rowType.getFieldCount()];
		for (int i = 0; i < types.length; i++) {
			types[i] = rowType.getChildren().get(i).getTypeRoot();
		}
		// Assemblers are indexed by DataHub schema position and matched to row columns by name.
		// For example, schema [id, ts] with row (ts, id) gives assemblers[0].indexInRow = 1. Row
		// columns that are not in the schema are never read.
		assemblers = new RecordAssembler[recordSchema.getFields().size()];
		for (int i = 0; i < recordSchema.getFields().size(); i++) {
			Field field = recordSchema.getField(i);
			int index = rowType.getFieldIndex(field.getName());
			// A schema field with no same-named row column raises an error before any assembler is
			// built for it.
			if (index < 0) {
				ErrorUtils.throwException(ConnectorErrors.INST.datahubColumnTypeNoDefiendError(projectName, topicName, field.getName()));
			}

			switch (field.getType()) {
				case BIGINT:
				case BOOLEAN:
				case DECIMAL:
				case DOUBLE:
				case FLOAT:
				case INTEGER:
				case TINYINT:
				case SMALLINT:
					// Numeric, boolean and decimal columns keep the value from Flink's default
					// external converter for the row column's type.
					assemblers[i] = new RecordAssembler(
						index,
						DataFormatConverters.getConverterForDataType(rowDataType.getChildren().get(index)));
					break;
				case TIMESTAMP:

					// Timestamp row columns go through LongTimestampDataConverter at the column's
					// precision. Other row types use the default converter, and assemble() turns
					// the result into a long.
					assemblers[i] = new RecordAssembler(
						index,
						(types[index] == LogicalTypeRoot.TIMESTAMP_WITH_TIME_ZONE
							|| types[index] == LogicalTypeRoot.TIMESTAMP_WITHOUT_TIME_ZONE
							|| types[index] == LogicalTypeRoot.TIMESTAMP_WITH_LOCAL_TIME_ZONE
						) ? new DataFormatConverters.LongTimestampDataConverter(
							LogicalTypeChecks.getPrecision(rowType.getChildren().get(index))
						)
						: DataFormatConverters.getConverterForDataType(rowDataType.getChildren().get(index))) {

						@Override
						public void assemble(TupleRecordData recordData, RowData row, int i) {
							// A Timestamp becomes its epoch milliseconds and a Long passes
							// through. Anything else is parsed from its text, so an Integer 42
							// becomes 42L, while non-numeric text fails in Long.valueOf.
							Object data = converter.toExternal(row, indexInRow);
							if (data == null) {
								recordData.setField(i, null);
							} else if (data instanceof Timestamp) {
								recordData.setField(i, ((Timestamp) data).getTime());
							} else if (data instanceof Long) {
								recordData.setField(i, data);
							} else {
								recordData.setField(i, Long.valueOf(String.valueOf(data)));
							}
						}
					};
					break;
				case STRING:
					{
						// Timestamp row columns become java.sql.Timestamp and DATE columns become
						// java.sql.Date, and both are then formatted with timeZone. Other types
						// are written with String.valueOf.
						assemblers[i] = new RecordAssembler(index, (types[index] == LogicalTypeRoot.TIMESTAMP_WITH_TIME_ZONE
							|| types[index] == LogicalTypeRoot.TIMESTAMP_WITHOUT_TIME_ZONE
							|| types[index] == LogicalTypeRoot.TIMESTAMP_WITH_LOCAL_TIME_ZONE) ?
							new DataFormatConverters.TimestampConverter(LogicalTypeChecks.getPrecision(rowType.getChildren().get(index)))
							: (types[index] == LogicalTypeRoot.DATE ? DataFormatConverters.DateConverter.INSTANCE :
							DataFormatConverters.getConverterForDataType(rowDataType.getChildren().get(index)))) {

							@Override
							public void assemble(TupleRecordData recordData, RowData row, int i) {
								Object data = converter.toExternal(row, indexInRow);
								if (data == null) {
									recordData.setField(i, null);
								} else if (data instanceof Timestamp) {
									recordData.setField(i, DateUtil.timeStamp2String((Timestamp) data, timeZone));
								} else if (data instanceof Date) {
									recordData.setField(i, DateUtil.date2String((Date) data, timeZone));
								} else {
									recordData.setField(i, String.valueOf(data));
								}
							}
						};
					}
					break;
				default:
					// Any other DataHub column type, outside the integer, decimal, float, boolean,
					// TIMESTAMP and STRING cases, raises an unsupported-type error.
					ErrorUtils.throwException(ConnectorErrors.INST.unsupportedDatahubColumnTypeError(projectName,
						topicName, field.getName(), field.getType().name()));
			}
		}
	}

	@Override
	public RecordEntry convert(RowData rowData) {
		// skip DELETE and UPDATE_BEFORE records
		if (!RowKind.INSERT.equals(rowData.getRowKind()) && !RowKind.UPDATE_AFTER.equals(rowData.getRowKind())) {
			// UPDATE_BEFORE and DELETE rows produce no record.
			return null;
		}

		// recordSchema was set in open(), and null means the topic is a blob topic.
		return recordSchema == null ? convertBlobRecord(rowData) : convertTupleRecord(rowData);

	}

	private RecordEntry convertBlobRecord(RowData rowData) {
		RecordEntry record = new RecordEntry();
		// Only column 0 is read; openBlob checked that it is the single binary column.
		BlobRecordData recordData = new BlobRecordData(rowData.getBinary(0));
		record.setRecordData(recordData);

		return record;
	}

	private RecordEntry convertTupleRecord(RowData rowData) {
		RecordEntry record = new RecordEntry();
		TupleRecordData recordData = new TupleRecordData(recordSchema);

		for (int i = 0; i < recordSchema.getFields().size(); i++) {
			// i is both the assembler slot and the target field position in the DataHub schema.
			assemblers[i].assemble(recordData, rowData, i);
		}
		record.setRecordData(recordData);

		if (primaryKeysIndices != null) {
			propertySetter.setPrimaryKey(record, constructPrimaryKey(recordData));
		}
		if (hashFieldIndices != null) {
			propertySetter.setHashField(record, constructHashField(recordData));
		}

		return record;
	}

	private String constructPrimaryKey(TupleRecordData data) {
		StringBuilder sb = new StringBuilder();
		// Values are appended with no separator, so fields 1 and 23 give "123"; a null field
		// appends "null".
		for (int index : primaryKeysIndices) {
			sb.append(data.getField(index));
		}
		return sb.toString();
	}

	private String constructHashField(TupleRecordData data) {
		StringBuilder sb = new StringBuilder();
		// Built like the primary key: hash field values are concatenated in configured order with
		// no separator.
		for (int index : hashFieldIndices) {
			sb.append(data.getField(index));
		}
		return sb.toString();
	}

	/**
	 * Serializable so the cached assemblers can be stored with the converter. The base form writes
	 * the converter's external value unchanged; the TIMESTAMP and STRING cases override
	 * assemble().
	 */
	public static class RecordAssembler implements Serializable {
		protected int indexInRow;
		protected DataFormatConverters.DataFormatConverter converter;

		public RecordAssembler(int indexInRow, DataFormatConverters.DataFormatConverter converter) {
			this.indexInRow = indexInRow;
			this.converter = converter;
		}

		public void assemble(TupleRecordData recordData, RowData row, int i) {
			// indexInRow selects the Flink column, while i selects the DataHub field.
			recordData.setField(i, converter.toExternal(row, indexInRow));
		}
	}

}
