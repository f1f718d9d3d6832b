// Stand-in for the hosting platform's upgrade API (not in Apache Flink): a table's options cannot be snapshotted.
package org.apache.flink.table.factories;

/** Thrown when a factory cannot take a snapshot of a table's options. */
public class CannotSnapshotException extends Exception {

    private static final long serialVersionUID = 1L;

    public CannotSnapshotException(String message) {
        super(message);
    }
}
