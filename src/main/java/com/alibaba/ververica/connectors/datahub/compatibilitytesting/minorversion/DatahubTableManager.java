/*
 * Implements the "datahub" external table manager, which creates and drops the DataHub resources
 * behind a Flink catalog table. create lower-cases the table options, makes sure the project
 * exists, and rebuilds the topic. The topic is BLOB typed when the table has one bytes column and
 * schema typed otherwise. It then adds a fresh subscription and returns the path "project.topic"
 * along with that subscription id. drop splits the same path back apart and deletes only the
 * topic.
 */
package com.alibaba.ververica.connectors.datahub.compatibilitytesting.minorversion;

import com.alibaba.ververica.connectors.common.external.ExternalTableManager;
import com.alibaba.ververica.connectors.common.external.ExternalTableSpec;
import com.alibaba.ververica.connectors.datahub.DatahubOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.catalog.Column;
import org.apache.flink.table.catalog.ResolvedCatalogTable;

/** Class for datahub table manager. */
public class DatahubTableManager implements ExternalTableManager {

    private static final String IDENTIFIER = "datahub";

    @Override
    public String identifier() {
        return IDENTIFIER;
    }

    /**
     * Create a datahub connector table in external systems. If the table is with only one varbinary
     * column, then create a blob topic. If the table is not, then create a schema topic.
     */
    @Override
    public ExternalTableSpec create(ResolvedCatalogTable resolvedCatalogTable) {
        Map<String, String> options = resolveOptions(resolvedCatalogTable.getOptions());
        String project = options.get(DatahubOptions.PROJECT_NAME.key());
        String topic = options.get(DatahubOptions.TOPIC_NAME.key());

        DatahubClientManager manager = new DatahubClientManager(options);
        // Only physical columns are kept, so computed and metadata columns become neither topic
        // fields nor part of the BLOB check.
        List<Column> columns =
                resolvedCatalogTable.getResolvedSchema().getColumns().stream()
                        .filter(Column::isPhysical)
                        .collect(Collectors.toList());
        // VARBINARY(Integer.MAX_VALUE) is Flink's BYTES type, so a table whose only physical
        // column is BYTES gets a BLOB topic; any other layout is converted to a schema, and
        // unsupported types throw there.
        boolean isBlobTopic =
                columns.size() == 1
                        && columns.get(0)
                                .getDataType()
                                .equals(DataTypes.VARBINARY(Integer.MAX_VALUE));

        // The project must exist before a topic can be created in it.
        manager.createProject(project);

        if (isBlobTopic) {
            manager.createTopic(project, topic);
        } else {
            manager.createTopic(project, topic, manager.toDatahubType(columns));
        }

        Map<String, String> replaceProperties = new HashMap<>();
        // A new subscription is created on each create call, and its id is handed back so it
        // replaces the table's SUB_ID option.
        replaceProperties.put(DatahubOptions.SUB_ID.key(), manager.createSubId(project, topic));

        return ExternalTableSpec.of(String.format("%s.%s", project, topic), replaceProperties);
    }

    /** Drop a datahub connector table in external systems. */
    @Override
    public void drop(ExternalTableSpec externalTableSpec, Map<String, String> tableProperties) {
        Map<String, String> options = resolveOptions(tableProperties);
        // The path has the form "project.topic" built in create, and the split uses an escaped dot
        // because String.split takes a regular expression.
        String[] pathSplits = externalTableSpec.getExternalTablePath().split("\\.");
        String project = pathSplits[0];
        String topic = pathSplits[1];
        DatahubClientManager manager = new DatahubClientManager(options);
        // Only the topic and its subscriptions are deleted; the project is left in place.
        manager.deleteTopic(project, topic);
    }

    /**
     * Lower-cases every key so option lookups match however the user cased them; values are
     * unchanged. Keys that differ only in case collapse into one entry, and whichever is iterated
     * last wins.
     */
    private Map<String, String> resolveOptions(Map<String, String> unresolvedOptions) {
        Map<String, String> resolvedOptions = new HashMap<>();

        for (Map.Entry<String, String> entry : unresolvedOptions.entrySet()) {
            resolvedOptions.put(entry.getKey().toLowerCase(), entry.getValue());
        }

        return resolvedOptions;
    }
}
