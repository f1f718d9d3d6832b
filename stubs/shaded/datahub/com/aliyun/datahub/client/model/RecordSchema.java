// Stand-in for the DataHub Java SDK, which cannot be had here: a tuple topic's schema.
package shaded.datahub.com.aliyun.datahub.client.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Ordered fields of a tuple topic; equal when the fields are equal in order. */
public class RecordSchema implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Field> fields = new ArrayList<>();

    public RecordSchema() {
    }

    public void addField(Field field) {
        if (containsField(field.getName())) {
            throw new IllegalArgumentException("Field already exists: " + field.getName());
        }
        fields.add(field);
    }

    public List<Field> getFields() {
        return Collections.unmodifiableList(fields);
    }

    public Field getField(int index) {
        return fields.get(index);
    }

    public boolean containsField(String name) {
        return getFieldIndex(name) >= 0;
    }

    /** Returns the position of the field with this name, or -1 when there is none. */
    public int getFieldIndex(String name) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof RecordSchema && fields.equals(((RecordSchema) o).fields));
    }

    @Override
    public int hashCode() {
        return fields.hashCode();
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
