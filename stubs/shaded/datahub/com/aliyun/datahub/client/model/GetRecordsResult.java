// Stand-in for the DataHub Java SDK, which cannot be had here: the result of reading records.
package shaded.datahub.com.aliyun.datahub.client.model;

import java.util.List;

/** Records read from a shard, in sequence order, and the cursor to read on from. */
public class GetRecordsResult {

    private final List<RecordEntry> records;
    private final String nextCursor;

    public GetRecordsResult(List<RecordEntry> records, String nextCursor) {
        this.records = records;
        this.nextCursor = nextCursor;
    }

    public List<RecordEntry> getRecords() {
        return records;
    }

    public String getNextCursor() {
        return nextCursor;
    }

    public int getRecordCount() {
        return records.size();
    }
}
