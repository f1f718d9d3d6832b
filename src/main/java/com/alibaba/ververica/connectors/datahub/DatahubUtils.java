/*
 * Builds a user-agent string once at class load and estimates record sizes in bytes from fixed
 * per-item overheads plus lengths. calcRecordBytes adds the record's header, attribute and tag
 * costs, then calls calcRecordDataBytes for the payload.
 */
package com.alibaba.ververica.connectors.datahub;

import com.alibaba.ververica.connectors.common.util.StringUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Map;
import java.util.Properties;

import shaded.datahub.com.aliyun.datahub.client.model.BlobRecordData;
import shaded.datahub.com.aliyun.datahub.client.model.Field;
import shaded.datahub.com.aliyun.datahub.client.model.FieldType;
import shaded.datahub.com.aliyun.datahub.client.model.RecordData;
import shaded.datahub.com.aliyun.datahub.client.model.RecordEntry;
import shaded.datahub.com.aliyun.datahub.client.model.RecordSchema;
import shaded.datahub.com.aliyun.datahub.client.model.TupleRecordData;

/**
 * Utils for datahub connector.
 */
public class DatahubUtils {

	/**
	 * Set in the static block: "vvr-" plus the packaged version, followed by "-" and JOB_ID when
	 * that environment variable is non-empty.
	 */
	public static String DATAHUB_USER_AGENT;

	static {
		final String path = "META-INF/maven/com.alibaba.ververica/ververica-connector-datahub/pom.properties";
		Properties properties = new Properties();

		// If the resource is absent the stream is null and Properties.load throws; the Throwable
		// is swallowed and the version falls back to "Unknown", giving "vvr-Unknown".
		try (InputStream in = DatahubUtils.class.getClassLoader().getResourceAsStream(path)) {
			properties.load(in);
		} catch (Throwable e) {
			// ignore
		}

		String version = properties.getProperty("version", "Unknown");
		String ververicaVersion = "vvr-" + version;
		String jobId = System.getenv("JOB_ID");
		if (!StringUtils.isEmpty(jobId)) {
			DATAHUB_USER_AGENT = ververicaVersion + "-" + jobId;
		} else {
			DATAHUB_USER_AGENT = ververicaVersion;
		}
	}

	public static final String DEFAULT_LINE_SEPARATOR = "\n";
	/**
	 * Fixed estimates: each tag adds 6 plus its length; booleans, doubles and the remaining
	 * non-string, non-decimal types count 5, 30 and 20.
	 */
	public static final int TAG_LEN_BYTES = 6;
	public static final int BOOLEAN_BYTES = 5;
	public static final int LONG_BYTES = 20;
	public static final int DOUBLE_BYTES = 30;

	public static int calcRecordDataBytes(RecordData data) {
		int result = 0;
		if (data instanceof BlobRecordData) {
			result += 12 + ((BlobRecordData) data).getData().length;
		} else {
			// Any non-blob data is taken to be a TupleRecordData; another subtype would throw
			// ClassCastException here.
			TupleRecordData tuple = (TupleRecordData) data;

			RecordSchema schema = tuple.getRecordSchema();
			for (int i = 0; i < schema.getFields().size(); i++) {
				Field field = schema.getField(i);
				// Each field costs 12 plus a part that depends on its type, nulls cost 12 only,
				// and strings count characters rather than encoded bytes; e.g. STRING "abc",
				// BIGINT 7 and a null BOOLEAN give 15 + 32 + 12 = 59.
				if (FieldType.STRING.equals(field.getType())) {
					String value = (String) tuple.getField(i);
					result += 12 + (value == null ? 0 : value.length());
				} else if (FieldType.DECIMAL.equals(field.getType())) {
					BigDecimal value = (BigDecimal) tuple.getField(i);
					result += 12 + (value == null ? 0 : 10 + value.precision());
				} else if (FieldType.BOOLEAN.equals(field.getType())) {
					result += 12 + (tuple.getField(i) == null ? 0 : BOOLEAN_BYTES);
				} else if (FieldType.DOUBLE.equals(field.getType())) {
					result += 12 + (tuple.getField(i) == null ? 0 : DOUBLE_BYTES);
				} else {
					result += 12 + (tuple.getField(i) == null ? 0 : LONG_BYTES);
				}
			}
		}
		return result;
	}

	/**
	 * record元素的大小计算规则。
	 * record和data中的一些字段长度：
	 * 1. record和data中的total_len(1B)、DateType(1B)，(2B)
	 * 2. record和data中的AttributesLen(2B)，record还有CreateTime(8B)
	 * 3. data中的TotalFieldLen(4B)、FieldsNum(2B)
	 */
	public static int calcRecordBytes(RecordEntry recordEntry) {
		// A fixed 18 bytes for header fields before the variable parts.
		int result = 1 + 1 + 2 + 8 + 4 + 2;

		Map<String, String> attributes = recordEntry.getAttributes();
		if (attributes != null) {
			for (Map.Entry<String, String> entry : attributes.entrySet()) {
				// Each attribute costs 18 plus its key and value lengths.
				result += 18 + entry.getKey().length() + entry.getValue().length();
			}
		}

		// Shard id, partition key and hash key are each counted only when non-null; e.g. no
		// attributes, shard id "0" and a 100-byte blob give 18 + 7 + 112 = 137.
		if (recordEntry.getShardId() != null) {
			result += TAG_LEN_BYTES + recordEntry.getShardId().length();
		}

		if (recordEntry.getPartitionKey() != null) {
			result += TAG_LEN_BYTES + recordEntry.getPartitionKey().length();
		}

		if (recordEntry.getHashKey() != null) {
			result += TAG_LEN_BYTES + recordEntry.getHashKey().length();
		}

		result += calcRecordDataBytes(recordEntry.getRecordData());

		return result;
	}
}
