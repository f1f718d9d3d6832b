/*
 * A command-line runner that reads a SQL script, drops the lines that start with --, splits the
 * rest on semicolons and hands each statement to run, which the tests also use to create tables.
 * run applies SET itself, prints query results, waits for INSERT and EXECUTE jobs, and after a
 * CREATE TABLE calls createExternalTable. For datahub tables, that method has the
 * ExternalTableManager found through ServiceLoader create the topic once per endpoint and
 * project.topic. It caches the returned properties in CREATED, then re-registers or alters the
 * table with those the table does not already set.
 */
package com.alibaba.ververica.connectors.datahub;

import com.alibaba.ververica.connectors.common.external.ExternalTableManager;
import com.alibaba.ververica.connectors.common.external.ExternalTableSpec;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.table.api.TableResult;
import org.apache.flink.table.api.internal.TableEnvironmentInternal;
import org.apache.flink.table.catalog.CatalogManager;
import org.apache.flink.table.catalog.ObjectIdentifier;
import org.apache.flink.table.catalog.ResolvedCatalogTable;

/** Runs a SQL file in a local TableEnvironment: {@code SqlRunner [--batch] FILE}. */
public class SqlRunner {

    /**
     * Group 3 is the table name, which may be qualified or back-quoted; the optional TEMPORARY and
     * IF NOT EXISTS groups are passed over.
     */
    private static final Pattern CREATE_TABLE = Pattern.compile(
            "CREATE\\s+(TEMPORARY\\s+)?TABLE\\s+(IF\\s+NOT\\s+EXISTS\\s+)?([\\w.`]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Only the quoted form SET 'key' = 'value' matches, and run requires the whole statement to
     * match, so any other SET goes on to executeSql.
     */
    private static final Pattern SET = Pattern.compile("SET\\s+'([^']*)'\\s*=\\s*'([^']*)'", Pattern.CASE_INSENSITIVE);

    /** External table path (endpoint and project.topic) to the properties its creation returned. */
    private static final Map<String, Map<String, String>> CREATED = new HashMap<>();

    public static void main(String[] args) {
        try {
            boolean batch = args.length > 0 && "--batch".equals(args[0]);
            // With --batch the file is the second argument, otherwise the first; any other
            // argument count fails with the usage text.
            if (args.length != (batch ? 2 : 1)) {
                throw new IllegalArgumentException("Usage: SqlRunner [--batch] FILE");
            }
            String script = new String(Files.readAllBytes(Paths.get(args[args.length - 1])), StandardCharsets.UTF_8);
            EnvironmentSettings settings = batch
                    ? EnvironmentSettings.inBatchMode() : EnvironmentSettings.inStreamingMode();
            TableEnvironment tEnv = TableEnvironment.create(settings);
            // A SET statement in the script overrides this.
            tEnv.getConfig().set("parallelism.default", "1");
            // Only whole lines starting with -- are dropped; a -- comment after SQL on the same
            // line stays in the statement.
            String withoutComments = Arrays.stream(script.split("\\r?\\n"))
                    .filter(line -> !line.trim().startsWith("--"))
                    .collect(Collectors.joining("\n"));
            for (String statement : withoutComments.split(";")) {
                // Blank pieces, such as the one after the final semicolon, are skipped.
                if (!statement.trim().isEmpty()) {
                    run(tEnv, statement.trim());
                }
            }
        } catch (Throwable e) {
            // Prints the exception and then each cause on its own line, without stack traces,
            // before exiting with status 1.
            for (Throwable t = e; t != null; t = t.getCause()) {
                System.err.println(t == e ? t.toString() : "Caused by: " + t);
            }
            System.exit(1);
        }
        // Flink leaves non-daemon threads behind.
        System.exit(0);
    }

    static void run(TableEnvironment tEnv, String statement) throws Exception {
        Matcher set = SET.matcher(statement);
        if (set.matches()) {
            // TableEnvironment does not run SET, so it goes to the table config.
            tEnv.getConfig().set(set.group(1), set.group(2));
            return;
        }
        // All other statements run first, and then their upper-cased first word decides what
        // happens to the result: query results are printed, which waits for them, and INSERT or
        // EXECUTE jobs are awaited, so the next statement sees their output.
        TableResult result = tEnv.executeSql(statement);
        String keyword = statement.split("\\s+", 2)[0].toUpperCase(Locale.ROOT);
        switch (keyword) {
            case "SELECT": case "WITH": case "VALUES": case "SHOW": case "DESCRIBE": case "DESC": case "EXPLAIN":
                result.print();
                break;
            case "INSERT": case "EXECUTE":
                result.await();
                break;
            case "CREATE":
                Matcher matcher = CREATE_TABLE.matcher(statement);
                // lookingAt anchors the pattern at the start of the statement and ignores what
                // follows the name, so a CREATE of anything other than a table does not match and
                // gets no topic.
                if (matcher.lookingAt()) {
                    createExternalTable(tEnv, matcher.group(3));
                }
                break;
            default:
                break;
        }
    }

    /** Creates the DataHub topic of a datahub table, as the hosting platform does for managed tables. */
    private static void createExternalTable(TableEnvironment tEnv, String name) throws Exception {
        TableEnvironmentInternal internal = (TableEnvironmentInternal) tEnv;
        CatalogManager catalogManager = internal.getCatalogManager();
        // The name from the statement may be partial or quoted; qualifying it with the current
        // catalog and database finds the table just created.
        ObjectIdentifier id = catalogManager.qualifyIdentifier(internal.getParser().parseIdentifier(name));
        ResolvedCatalogTable table = catalogManager.getTable(id).get().getResolvedTable();
        Map<String, String> options = new HashMap<>();
        // Keys are lower-cased in this copy, so the lookups below ignore the case the DDL used;
        // the table's own options keep their case.
        table.getOptions().forEach((k, v) -> options.put(k.toLowerCase(Locale.ROOT), v));
        if (!DatahubDynamicTableSourceFactory.IDENTIFIER.equalsIgnoreCase(options.get("connector"))) {
            return;
        }
        String path = options.get(DatahubOptions.PROJECT_NAME.key()) + "." + options.get(DatahubOptions.TOPIC_NAME.key());
        // Example: endpoint E, project test and topic topic_3 give the key E/test.topic_3, so a
        // second table on the same topic reuses the first creation's properties instead of
        // creating the topic again.
        String key = options.get(DatahubOptions.ENDPOINT.key()) + "/" + path;
        Map<String, String> replace = CREATED.get(key);
        if (replace == null) {
            // CREATED is never cleared, so within one JVM the manager's create runs at most once
            // per key.
            ExternalTableSpec spec = findManager().create(table);
            replace = spec.getReplaceProperties();
            CREATED.put(key, replace);
            System.out.println("Created DataHub topic " + spec.getExternalTablePath() + " " + replace);
        }
        // A property the table already gives, in any case, keeps the table's value.
        Map<String, String> missing = new HashMap<>(replace);
        // Example: if the manager returns subId and the DDL already sets SUBID, the DDL's value
        // stays and subId is not added.
        missing.keySet().removeIf(k -> options.containsKey(k.toLowerCase(Locale.ROOT)));
        Map<String, String> newOptions = new HashMap<>(table.getOptions());
        newOptions.putAll(missing);
        // A temporary table is always registered again, even when nothing is missing; a permanent
        // one is altered only when some property was added.
        if (catalogManager.isTemporaryTable(id)) {
            // A temporary table cannot be altered, so it is registered again.
            catalogManager.dropTemporaryTable(id, false);
            catalogManager.createTemporaryTable(table.getOrigin().copy(newOptions), id, false);
        } else if (!missing.isEmpty()) {
            catalogManager.alterTable(table.getOrigin().copy(newOptions), id, false);
        }
    }

    private static ExternalTableManager findManager() {
        // Returns the first manager on the classpath whose identifier equals the source factory's
        // IDENTIFIER; if none does, it throws IllegalStateException.
        for (ExternalTableManager manager : ServiceLoader.load(ExternalTableManager.class)) {
            if (DatahubDynamicTableSourceFactory.IDENTIFIER.equals(manager.identifier())) {
                return manager;
            }
        }
        throw new IllegalStateException("No ExternalTableManager registered for 'datahub'");
    }
}
