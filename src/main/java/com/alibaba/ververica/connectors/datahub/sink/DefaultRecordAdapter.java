/*
 * Stores a record's primary-key and hash-field values as reserved attributes on a DataHub
 * RecordEntry and reads them back. It also strips those attributes and routing fields before
 * sending, and estimates record sizes. Two flags fixed at construction decide whether the
 * primary-key and hash-field attributes are written, read, removed, or excluded from size
 * counting. When a flag is off, the matching setter does nothing and the matching getter returns
 * null.
 */
package com.alibaba.ververica.connectors.datahub.sink;

import com.alibaba.ververica.connectors.datahub.DatahubUtils;

import java.util.Map;

import shaded.datahub.com.aliyun.datahub.client.model.RecordEntry;

/** The class for setting and getting the attributes of datahub records entries. */
public class DefaultRecordAdapter
        implements RecordPropertySetter, RecordPropertyGetter {
    private static final long serialVersionUID = 1L;

    /**
     * Attribute keys reserved for carrying the primary-key and hash-field values; they count as
     * control attributes only while the matching flag is set.
     */
    private static final String PRIMARY_KEY = "__blink_primary_key__";
    private static final String HASH_FIELD = "__blink_hash_field__";

    private boolean hasPrimaryKey;
    private boolean hasHashField;

    public DefaultRecordAdapter(boolean hasPrimaryKey, boolean hasHashField) {
        this.hasPrimaryKey = hasPrimaryKey;
        this.hasHashField = hasHashField;
    }

    @Override
    public boolean hasPrimaryKey() {
        return hasPrimaryKey;
    }

    @Override
    public boolean hasHashField() {
        return hasHashField;
    }

    @Override
    public boolean hasRecordBytes() {
        // Always true, so callers can always rely on getRecordBytes.
        return true;
    }

    @Override
    public String getPrimaryKey(RecordEntry recordEntry) {
        // Returns null when the flag is off, when the record has no attribute map, or when the key
        // is absent.
        return hasPrimaryKey ? getAttribute(recordEntry, PRIMARY_KEY) : null;
    }

    @Override
    public void setPrimaryKey(RecordEntry recordEntry, String primaryKeyValue) {
        if (hasPrimaryKey) {
            recordEntry.addAttribute(PRIMARY_KEY, primaryKeyValue);
        }
    }

    @Override
    public String getHashField(RecordEntry recordEntry) {
        return hasHashField ? getAttribute(recordEntry, HASH_FIELD) : null;
    }

    @Override
    public void setHashField(RecordEntry recordEntry, String hashFieldValue) {
        if (hasHashField) {
            recordEntry.addAttribute(HASH_FIELD, hashFieldValue);
        }
    }

    @Override
    public void removeControlAttributes(RecordEntry recordEntry) {
        // Clears shard id, hash key and partition key along with the control attributes, leaving
        // only user attributes and data.
        recordEntry.setShardId(null);
        recordEntry.setHashKey(null);
        recordEntry.setPartitionKey(null);

        Map<String, String> attributes = recordEntry.getAttributes();
        if (hasPrimaryKey) {
            attributes.remove(PRIMARY_KEY);
        }
        if (hasHashField) {
            attributes.remove(HASH_FIELD);
        }
    }

    @Override
    public int getRecordBytes(RecordEntry recordEntry) {

        // Starts at a fixed 18 bytes per record. Each non-control attribute adds 18 plus its key
        // and value lengths, then the data bytes are added; for example, one attribute "k" = "vv"
        // gives 18 + 18 + 1 + 2 = 39 plus the data bytes. The lengths are character counts.
        int result = 18;

        Map<String, String> attributes = recordEntry.getAttributes();
        if (attributes != null) {
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                if (!isControlAttribute(entry.getKey())) {
                    result += 18 + entry.getKey().length() + entry.getValue().length();
                }
            }
        }

        result += DatahubUtils.calcRecordDataBytes(recordEntry.getRecordData());

        return result;
    }

    private String getAttribute(RecordEntry recordEntry, String key) {
        Map<String, String> attributes = recordEntry.getAttributes();
        return attributes != null ? attributes.get(key) : null;
    }

    private boolean isControlAttribute(String key) {
        // A reserved key counts as a control attribute only when its flag is set; otherwise an
        // attribute with that name is counted like any other.
        return (hasPrimaryKey && PRIMARY_KEY.equals(key)) || (hasHashField && HASH_FIELD.equals(key));
    }
}
