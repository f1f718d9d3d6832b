package com.alibaba.ververica.connectors.datahub.sink;

import java.io.Serializable;

import shaded.datahub.com.aliyun.datahub.client.model.RecordEntry;

/**
 * Get primary key, hash field, record bytes and remove control attributes.
 */
public interface RecordPropertyGetter extends Serializable {

	/**
	 * These flags tell whether the matching getter has a value to return for this topic.
	 */
	boolean hasPrimaryKey();
	boolean hasHashField();
	boolean hasRecordBytes();

	String getPrimaryKey(RecordEntry record);
	String getHashField(RecordEntry record);
	int getRecordBytes(RecordEntry record);

	/**
	 * Strips the attributes that only carry the properties below, so they are not written out with
	 * the record.
	 */
	void removeControlAttributes(RecordEntry record);
}
