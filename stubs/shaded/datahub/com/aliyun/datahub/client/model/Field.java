// Stand-in for the DataHub Java SDK, which cannot be had here: a tuple schema field.
package shaded.datahub.com.aliyun.datahub.client.model;

import java.io.Serializable;
import java.util.Objects;

/** A named, typed field of a tuple schema; equal when name and type are equal. */
public class Field implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final FieldType type;

    public Field(String name, FieldType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public FieldType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Field)) {
            return false;
        }
        Field other = (Field) o;
        return Objects.equals(name, other.name) && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type);
    }

    @Override
    public String toString() {
        return name + ":" + type;
    }
}
