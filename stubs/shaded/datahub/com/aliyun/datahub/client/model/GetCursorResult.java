// Stand-in for the DataHub Java SDK, which cannot be had here: the result of getting a cursor.
package shaded.datahub.com.aliyun.datahub.client.model;

/** A shard cursor; the text is the sequence of the record it points at. */
public class GetCursorResult {

    private final String cursor;

    public GetCursorResult(String cursor) {
        this.cursor = cursor;
    }

    public String getCursor() {
        return cursor;
    }
}
