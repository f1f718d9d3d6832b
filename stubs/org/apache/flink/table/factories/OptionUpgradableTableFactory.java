// Stand-in for the hosting platform's upgrade API (not in Apache Flink): the factory side of option snapshot and migration.
package org.apache.flink.table.factories;

import org.apache.flink.table.catalog.ResolvedCatalogTable;
import org.apache.flink.table.connector.OptionSnapshot;

import java.util.Map;

/** A table factory whose options can be snapshotted and migrated when a job is upgraded. */
public interface OptionUpgradableTableFactory extends Factory {

    OptionSnapshot snapshotOptions(UpgradeContext context) throws CannotSnapshotException;

    Map<String, String> migrateOptions(UpgradeContext context, OptionSnapshot snapshot)
            throws CannotMigrateException;

    /** What the platform hands to the factory: the table as it is now defined. */
    interface UpgradeContext {
        ResolvedCatalogTable getCatalogTable();
    }
}
