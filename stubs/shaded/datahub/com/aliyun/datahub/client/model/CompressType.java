// Stand-in for the DataHub Java SDK, which cannot be had here: the HTTP compression types.
package shaded.datahub.com.aliyun.datahub.client.model;

/** Compression of the HTTP payload. */
public enum CompressType {
    NONE,
    LZ4,
    DEFLATE,
    ZSTD;

    /** Returns the type with this name, ignoring case; an unknown or null name throws. */
    public static CompressType fromString(String name) {
        for (CompressType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown compress type: " + name);
    }
}
