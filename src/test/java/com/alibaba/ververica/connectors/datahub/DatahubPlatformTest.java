/*
 * Exercises the connector through the hosting platform's service interfaces, discovered by
 * ServiceLoader or Flink factory discovery. The ExternalTableManager creates and drops topics and
 * subscriptions from a table definition. The source factory snapshots options and migrates only
 * permitted changes, and exactly one ConnectorMetadataFactory is registered. The table helper
 * resolves a CREATE TABLE into a ResolvedCatalogTable without running a job.
 */
package com.alibaba.ververica.connectors.datahub;

import com.alibaba.ververica.connectors.common.external.ExternalTableManager;
import com.alibaba.ververica.connectors.common.external.ExternalTableSpec;
import com.alibaba.ververica.connectors.common.meta.ConnectorMetadataFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.table.api.internal.TableEnvironmentInternal;
import org.apache.flink.table.catalog.ObjectIdentifier;
import org.apache.flink.table.catalog.ResolvedCatalogTable;
import org.apache.flink.table.connector.OptionSnapshot;
import org.apache.flink.table.factories.CannotMigrateException;
import org.apache.flink.table.factories.DynamicTableSourceFactory;
import org.apache.flink.table.factories.FactoryUtil;
import org.apache.flink.table.factories.OptionUpgradableTableFactory;
import org.junit.jupiter.api.Test;

import shaded.datahub.com.aliyun.datahub.client.DatahubClient;
import shaded.datahub.com.aliyun.datahub.client.model.Field;
import shaded.datahub.com.aliyun.datahub.client.model.FieldType;
import shaded.datahub.com.aliyun.datahub.client.model.RecordSchema;
import shaded.datahub.com.aliyun.datahub.client.model.RecordType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Hosting-platform jobs: external tables, option upgrade and connector metadata, found as the platform finds them. */
class DatahubPlatformTest extends DatahubTestBase {

	/**
	 * A fresh table environment on each call lets every call reuse the name t without clashing.
	 */
	private static ResolvedCatalogTable table(String project, String topic, String columns) {
		TableEnvironment tEnv = tableEnv(false);
		tEnv.executeSql(String.format("CREATE TABLE t (%s) WITH ('connector' = 'datahub', 'endpoint' = '%s', "
			+ "'project' = '%s', 'topic' = '%s', 'subId' = 's1', 'accessId' = 'id', 'accessKey' = 'key', "
			+ "'maxFetchSize' = '10')", columns, ENDPOINT, project, topic));
		return ((TableEnvironmentInternal) tEnv).getCatalogManager()
			.getTable(ObjectIdentifier.of("default_catalog", "default_database", "t")).get().getResolvedTable();
	}

	/**
	 * Collects every implementation the loader finds on the classpath.
	 */
	private static <T> List<T> load(Class<T> service) {
		List<T> found = new ArrayList<>();
		ServiceLoader.load(service).forEach(found::add);
		return found;
	}

	@Test
	void tableManagerCreatesAndDropsTopics() {
		// Picks the manager whose identifier is "datahub". get fails the test if none is
		// registered.
		ExternalTableManager manager = load(ExternalTableManager.class).stream()
			.filter(m -> "datahub".equals(m.identifier())).findFirst().get();
		DatahubClient client = client();
		// A project name unique to this run, which the manager has to create.
		String project = "p_" + newTopic();
		String tuple = newTopic();
		String blob = newTopic();
		// The computed column c does not reach the topic schema. VARCHAR maps to STRING, INT to
		// INTEGER and TIMESTAMP(3) to TIMESTAMP, as the schema assertion below shows.
		ResolvedCatalogTable tupleTable = table(project, tuple, "s VARCHAR, i INT, ts TIMESTAMP(3), c AS i + 1");
		ExternalTableSpec spec = manager.create(tupleTable);
		assertEquals(project + "." + tuple, spec.getExternalTablePath());
		// create reports the subscription it made under the key subid, and that id must be the
		// first subscription listed on the topic.
		String subId = spec.getReplaceProperties().get("subid");
		assertEquals(subId, client.listSubscription(project, tuple, 1, 100).getSubscriptions().get(0).getSubId());
		RecordSchema schema = new RecordSchema();
		schema.addField(new Field("s", FieldType.STRING));
		schema.addField(new Field("i", FieldType.INTEGER));
		schema.addField(new Field("ts", FieldType.TIMESTAMP));
		assertEquals(schema, client.getTopic(project, tuple).getRecordSchema());

		// A table with only a bytes column yields a BLOB topic and gets its own subscription id.
		ExternalTableSpec blobSpec = manager.create(table(project, blob, "v BYTES"));
		assertEquals(RecordType.BLOB, client.getTopic(project, blob).getRecordType());
		assertFalse(subId.equals(blobSpec.getReplaceProperties().get("subid")));

		// Dropping removes only the tuple topic, and the project itself survives.
		manager.drop(spec, tupleTable.getOptions());
		assertEquals(Collections.singletonList(blob), client.listTopic(project).getTopicNames());
		assertTrue(client.listProject().getProjectNames().contains(project));

		// Creation rejects a bytes column when it sits alongside other columns.
		Exception e = assertThrows(UnsupportedOperationException.class,
			() -> manager.create(table(project, newTopic(), "i INT, v BYTES")));
		assertTrue(e.getMessage().contains("Datahub doesn't support to create tables with type: BYTES"), e.getMessage());
	}

	@Test
	void snapshotMigratesOnlyAllowedChanges() throws Exception {
		// The datahub source factory also implements the upgrade interface, so the cast exposes
		// snapshot and migrate.
		OptionUpgradableTableFactory factory = (OptionUpgradableTableFactory) FactoryUtil.discoverFactory(
			getClass().getClassLoader(), DynamicTableSourceFactory.class, "datahub");
		ResolvedCatalogTable old = table(PROJECT, "t1", "i INT");
		OptionSnapshot snapshot = factory.snapshotOptions(() -> old);
		Map<String, String> expected = new HashMap<>();
		// The snapshot holds the table options with lowercased keys, without the access id and
		// key, and with property-version 1 added.
		old.getOptions().forEach((k, v) -> expected.put(k.toLowerCase(), v));
		expected.remove("accessid");
		expected.remove("accesskey");
		expected.put("property-version", "1");
		assertEquals(expected, snapshot.getOptions());

		// Changing the credentials and maxFetchSize migrates, and the new values appear under
		// lowercased keys.
		Map<String, String> changed = new HashMap<>(old.getOptions());
		changed.put("accessId", "id2");
		changed.put("accessKey", "key2");
		changed.put("maxFetchSize", "100");
		Map<String, String> migrated = factory.migrateOptions(() -> old.copy(changed), snapshot);
		assertEquals("id2", migrated.get("accessid"));
		assertEquals("100", migrated.get("maxfetchsize"));

		// Changing the topic cannot be migrated, and the error names the option.
		changed.put("topic", "t2");
		Exception e = assertThrows(CannotMigrateException.class,
			() -> factory.migrateOptions(() -> old.copy(changed), snapshot));
		assertTrue(e.getMessage().contains("'topic'"), e.getMessage());
		// A snapshot stating property-version 2 is rejected, and the error reports that version.
		Map<String, String> v2 = new HashMap<>(snapshot.getOptions());
		v2.put("property-version", "2");
		e = assertThrows(CannotMigrateException.class, () -> factory.migrateOptions(() -> old, new OptionSnapshot(v2)));
		assertTrue(e.getMessage().contains("version is 2"), e.getMessage());
	}

	@Test
	void metadataFactoryIsFoundAsService() {
		List<ConnectorMetadataFactory> factories = load(ConnectorMetadataFactory.class);
		// Exactly one metadata factory is registered as a service, and its properties identifier
		// is checked.
		assertEquals(1, factories.size());
		assertEquals("ververica-connector-datahub", factories.get(0).propertiesIdentifier());
	}
}
