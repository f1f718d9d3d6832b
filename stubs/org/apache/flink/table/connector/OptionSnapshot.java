// Stand-in for the hosting platform's upgrade API (not in Apache Flink): the saved options of a table.
package org.apache.flink.table.connector;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The options of a table as saved with a job, for migration on upgrade. */
public class OptionSnapshot implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> options;

    public OptionSnapshot(Map<String, String> options) {
        this.options = Collections.unmodifiableMap(new HashMap<>(options));
    }

    public Map<String, String> getOptions() {
        return options;
    }
}
