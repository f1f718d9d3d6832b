// Stand-in for the DataHub Java SDK, which cannot be had here: what a producer knows of its topic.
package shaded.datahub.com.aliyun.datahub.clientlibrary.models;

import shaded.datahub.com.aliyun.datahub.client.model.RecordType;

/** Meta of a producer's topic: its record type. */
public class TopicMeta {

    private final RecordType recordType;

    public TopicMeta(RecordType recordType) {
        this.recordType = recordType;
    }

    public RecordType getRecordType() {
        return recordType;
    }
}
