// Stand-in for the DataHub Java SDK, which cannot be had here: the payload of a tuple record.
package shaded.datahub.com.aliyun.datahub.client.model;

/** One value per schema field, by position; the service checks value types when records are put. */
public class TupleRecordData extends RecordData {

    private static final long serialVersionUID = 1L;

    private final RecordSchema recordSchema;
    private final Object[] values;

    public TupleRecordData(RecordSchema recordSchema) {
        this.recordSchema = recordSchema;
        this.values = new Object[recordSchema.getFields().size()];
    }

    public RecordSchema getRecordSchema() {
        return recordSchema;
    }

    public Object getField(int index) {
        return values[index];
    }

    public Object getField(String name) {
        return values[indexOf(name)];
    }

    public void setField(int index, Object value) {
        values[index] = value;
    }

    public void setField(String name, Object value) {
        values[indexOf(name)] = value;
    }

    private int indexOf(String name) {
        int index = recordSchema.getFieldIndex(name);
        if (index < 0) {
            throw new IllegalArgumentException("Field not found: " + name);
        }
        return index;
    }
}
