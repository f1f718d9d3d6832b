// Stand-in for the hosting platform's upgrade API (not in Apache Flink): a snapshot cannot be migrated to new options.
package org.apache.flink.table.factories;

/** Thrown when a factory cannot migrate a snapshot to the new table options. */
public class CannotMigrateException extends Exception {

    private static final long serialVersionUID = 1L;

    public CannotMigrateException(String message) {
        super(message);
    }
}
