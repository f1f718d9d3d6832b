// Stand-in for the DataHub Java SDK, which cannot be had here: the result of getting a registered schema.
package shaded.datahub.com.aliyun.datahub.client.model;

/** A schema version from a topic's schema registry. */
public class GetTopicSchemaResult {

    private final RecordSchema recordSchema;

    public GetTopicSchemaResult(RecordSchema recordSchema) {
        this.recordSchema = recordSchema;
    }

    public RecordSchema getRecordSchema() {
        return recordSchema;
    }
}
