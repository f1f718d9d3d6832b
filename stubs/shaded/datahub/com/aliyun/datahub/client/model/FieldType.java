// Stand-in for the DataHub Java SDK, which cannot be had here: the tuple field types.
package shaded.datahub.com.aliyun.datahub.client.model;

/** Type of a tuple field; TIMESTAMP values are epoch milliseconds held as Long. */
public enum FieldType {
    BOOLEAN,
    TINYINT,
    SMALLINT,
    INTEGER,
    BIGINT,
    FLOAT,
    DOUBLE,
    DECIMAL,
    STRING,
    TIMESTAMP
}
