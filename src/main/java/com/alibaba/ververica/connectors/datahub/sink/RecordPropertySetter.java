/*
 * Interface for writing a primary key string and a hash field string onto a DataHub record.
 */
package com.alibaba.ververica.connectors.datahub.sink;

import java.io.Serializable;

import shaded.datahub.com.aliyun.datahub.client.model.RecordEntry;

/**
 * Set primary key and hash field.
 */
public interface RecordPropertySetter extends Serializable {

	void setPrimaryKey(RecordEntry record, String primaryKey);
	void setHashField(RecordEntry record, String hashField);
}
