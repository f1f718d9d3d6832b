/*
 * Integration tests that create DataHub tables through createTable, write rows with Flink SQL
 * INSERT statements, and check the outcome in one of two ways: by reading the rows back through a
 * source table, or by fetching the raw records from every shard with the DataHub client in stored.
 * Each test takes a fresh topic from newTopic, so no test sees another's records, and each uses a
 * streaming TableEnvironment at parallelism one. Source tables carry an endTime bound so their
 * SELECT ends and rows can collect it. rows sorts the printed rows, so shard order does not
 * matter.
 */
package com.alibaba.ververica.connectors.datahub;

import com.alibaba.ververica.connectors.common.errorcode.ConnectorErrors;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.util.ExceptionUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.function.Executable;

import shaded.datahub.com.aliyun.datahub.client.DatahubClient;
import shaded.datahub.com.aliyun.datahub.client.model.CompressType;
import shaded.datahub.com.aliyun.datahub.client.model.CursorType;
import shaded.datahub.com.aliyun.datahub.client.model.RecordEntry;
import shaded.datahub.com.aliyun.datahub.client.model.ShardEntry;
import shaded.datahub.com.aliyun.datahub.client.model.TupleRecordData;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** SQL jobs on tuple topics: write rows through the sink and read them back through the source. */
@Timeout(120)
class DatahubSqlTest extends DatahubTestBase {

	/**
	 * One column of each SQL type the round trip covers; the sink and source tables share this
	 * list on one topic, so a row is written and read with the same schema.
	 */
	private static final String ALL_TYPES = "b BOOLEAN, ti TINYINT, si SMALLINT, i INT, bi BIGINT, f FLOAT, "
		+ "d DOUBLE, de DECIMAL(10, 2), s VARCHAR, ts TIMESTAMP(3)";
	private static final String KV = "k INT, v STRING";
	/**
	 * An end bound far past any record; source tables get it so that a SELECT ends after reading
	 * what is stored instead of running on.
	 */
	private static final String END = "'endTime' = '2099-01-01 00:00:00'";
	/**
	 * A typed null for the v column, spliced into VALUES lists to write rows whose v is null.
	 */
	private static final String NUL = "CAST(NULL AS STRING)";

	@Test
	void everyColumnTypeRoundTrips() throws Exception {
		TableEnvironment tEnv = tableEnv(false);
		String topic = newTopic();
		createTable(tEnv, "sink", ALL_TYPES, topic, "");
		// Both tables point at the same topic: sink has no extra options, and src adds a
		// subscription id and the end bound, so src reads what sink wrote.
		createTable(tEnv, "src", ALL_TYPES, topic, "'subId' = 'my-sub', " + END);
		// The second row covers negative values and a string with a space; the third sets every
		// column except i to null, so a null of each type must survive the write and the read.
		tEnv.executeSql("INSERT INTO sink VALUES "
			+ "(TRUE, CAST(1 AS TINYINT), CAST(2 AS SMALLINT), 3, 4, CAST(1.5 AS FLOAT), 2.25, 12.34, 'a', "
			+ "TIMESTAMP '2024-01-01 10:00:00.123'), "
			+ "(FALSE, CAST(-1 AS TINYINT), CAST(-2 AS SMALLINT), -3, -4, CAST(-1.5 AS FLOAT), -2.25, -0.5, 'b c', "
			+ "TIMESTAMP '1999-12-31 23:59:59.999'), "
			+ "(CAST(NULL AS BOOLEAN), CAST(NULL AS TINYINT), CAST(NULL AS SMALLINT), 5, CAST(NULL AS BIGINT), "
			+ "CAST(NULL AS FLOAT), CAST(NULL AS DOUBLE), CAST(NULL AS DECIMAL(10, 2)), CAST(NULL AS VARCHAR), "
			+ "CAST(NULL AS TIMESTAMP(3)))").await();

		// The expected rows are in sorted string order, as rows returns them, not in insertion
		// order; DECIMAL(10, 2) prints -0.5 as -0.50, and TIMESTAMP(3) keeps the milliseconds.
		assertEquals(Arrays.asList(
			"+I[false, -1, -2, -3, -4, -1.5, -2.25, -0.50, b c, 1999-12-31T23:59:59.999]",
			"+I[null, null, null, 5, null, null, null, null, null, null]",
			"+I[true, 1, 2, 3, 4, 1.5, 2.25, 12.34, a, 2024-01-01T10:00:00.123]"), rows(tEnv, "SELECT * FROM src"));
	}

	@Test
	void boundedReadEndsAfterAllShardsAtAnyParallelism() throws Exception {
		TableEnvironment tEnv = tableEnv(false);
		String topic = newTopic();
		createTable(tEnv, "t", KV, topic, END);
		tEnv.executeSql("INSERT INTO t VALUES (1, 'a'), (2, 'b'), (3, " + NUL + "), (4, 'd'), (5, 'e')").await();
		// The five rows must land on four distinct shards, so both reads below really span several
		// shards.
		assertEquals(4, stored(topic).stream().map(RecordEntry::getShardId).distinct().count());
		List<String> all = Arrays.asList("+I[1, a]", "+I[2, b]", "+I[3, null]", "+I[4, d]", "+I[5, e]");
		assertEquals(all, rows(tEnv, "SELECT * FROM t"));
		// At parallelism 2 the source runs as two subtasks; the same five rows must still come
		// back, none lost and none duplicated.
		tEnv.getConfig().set("parallelism.default", "2");
		assertEquals(all, rows(tEnv, "SELECT * FROM t"));
	}

	@Test
	void startAndEndTimeSkipRecordsOutsideTheRange() throws Exception {
		TableEnvironment tEnv = tableEnv(false);
		String topic = newTopic();
		createTable(tEnv, "w", KV, topic, "");
		tEnv.executeSql("INSERT INTO w VALUES (1, 'a'), (2, " + NUL + ")").await();
		// The yyyy-MM-dd HH:mm:ss bounds below drop milliseconds, so the pause of more than a
		// second is what keeps the first batch in an earlier second than the truncated bound.
		Thread.sleep(1100);
		long t = System.currentTimeMillis();
		tEnv.executeSql("INSERT INTO w VALUES (3, 'c'), (4, " + NUL + ")").await();
		// Example: first batch stored at 10.950 s, t at 12.060 s, time truncated to 12.000 s; the
		// first batch is before the bound and the second, stored after t, is not.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
		// e must return only the first batch; s and m must return only the second, with m given
		// the untruncated bound in milliseconds through startTimeMs.
		createTable(tEnv, "e", KV, topic, "'endTime' = '" + time + "'");
		createTable(tEnv, "s", KV, topic, "'startTime' = '" + time + "', " + END);
		createTable(tEnv, "m", KV, topic, "'startTimeMs' = '" + t + "', " + END);
		// The literal in each SELECT tags every row with its table, so the sorted union shows
		// which table returned which row.
		assertEquals(Arrays.asList("+I[e, 1, a]", "+I[e, 2, null]", "+I[m, 3, c]", "+I[m, 4, null]",
			"+I[s, 3, c]", "+I[s, 4, null]"), rows(tEnv, "SELECT 'e', * FROM e UNION ALL "
			+ "SELECT 's', * FROM s UNION ALL SELECT 'm', * FROM m"));
	}

	@Test
	void metadataColumnsCarryTheRecordValues() throws Exception {
		TableEnvironment tEnv = tableEnv(false);
		String topic = newTopic();
		// VIRTUAL keeps the four metadata columns out of the INSERT, which supplies only k and v,
		// while the SELECT returns them per record.
		createTable(tEnv, "t", KV + ", shard STRING METADATA FROM 'shard-id' VIRTUAL, "
			+ "seq BIGINT METADATA FROM 'sequence' VIRTUAL, ts BIGINT METADATA FROM 'timestamp' VIRTUAL, "
			+ "st TIMESTAMP_LTZ(3) METADATA FROM 'system-time' VIRTUAL", topic, END);
		tEnv.executeSql("INSERT INTO t VALUES (1, 'a'), (2, " + NUL + "), (3, 'c'), (4, 'd'), (5, 'e')").await();
		// The expected rows come from the records fetched straight from DataHub: ts is compared
		// with the record's system time as a number, and st with the same milliseconds as an
		// Instant, the form a TIMESTAMP_LTZ value prints in.
		List<String> expected = stored(topic).stream().map(e -> String.format("+I[%s, %s, %s, %d, %d, %s]",
				f(e, "k"), f(e, "v"), e.getShardId(), e.getSequence(), e.getSystemTime(),
				Instant.ofEpochMilli(e.getSystemTime())))
			.sorted().collect(Collectors.toList());
		// Requiring five fetched records means an empty fetch cannot make both lists equal.
		assertEquals(5, expected.size());
		assertEquals(expected, rows(tEnv, "SELECT * FROM t"));
	}

	@Test
	void primaryKeyKeepsTheLastRowPerKeyOfABatch() throws Exception {
		TableEnvironment tEnv = tableEnv(false);
		String topic = newTopic();
		// The long flushInterval keeps all five rows in one batch; with the primary key, only the
		// last row of each key in that batch may be written.
		createTable(tEnv, "t", KV + ", PRIMARY KEY (k) NOT ENFORCED", topic, "'flushInterval' = '600000'");
		// one Values node keeps the row order (CAST in VALUES makes a union)
		tEnv.executeSql("INSERT INTO t SELECT k, NULLIF(v, '') FROM "
			+ "(VALUES (1, 'a'), (2, 'b'), (1, 'c'), (3, 'd'), (2, '')) AS x(k, v)").await();
		// Key 1 is written as a and then c, and key 2 as b and then an empty string that NULLIF
		// turns into null, so exactly three records must be stored.
		assertEquals(Arrays.asList("1 c", "2 null", "3 d"), stored(topic).stream()
			.map(e -> f(e, "k") + " " + f(e, "v")).sorted().collect(Collectors.toList()));
	}

	@Test
	void hashFieldsSendEqualValuesToOneShard() throws Exception {
		TableEnvironment tEnv = tableEnv(false);
		String topic = newTopic();
		// With k as the hash field, records with an equal k must share a shard.
		createTable(tEnv, "t", KV, topic, "'hashFields' = 'k'");
		tEnv.executeSql("INSERT INTO t VALUES (1, 'a'), (1, 'b'), (2, 'c'), (2, " + NUL + "), (3, 'e'), (1, 'f'), "
			+ "(3, 'g'), (4, 'h')").await();
		List<RecordEntry> records = stored(topic);
		assertEquals(8, records.size());
		// The shard ids are grouped by key: four keys must be present and each set must hold one
		// id, so the three writes of key 1 must have gone to a single shard.
		Map<Object, Set<String>> shards = records.stream().collect(Collectors.groupingBy(e -> f(e, "k"),
			Collectors.mapping(RecordEntry::getShardId, Collectors.toSet())));
		assertEquals(4, shards.size());
		shards.forEach((k, s) -> assertEquals(1, s.size(), "shards of key " + k + ": " + s));
	}

	@Test
	void mistakesEndWithTheConnectorsMessage() throws Exception {
		TableEnvironment tEnv = tableEnv(false);
		String topic = newTopic();
		// This DDL is run directly, bypassing createTable and its topic creation; its topic option
		// is a single space, which must fail the insert with the connector's DDL error for topic.
		tEnv.executeSql("CREATE TABLE b (" + KV + ") WITH ('connector' = 'datahub', 'endpoint' = '" + ENDPOINT
			+ "', 'project' = '" + PROJECT + "', 'topic' = ' ', 'accessId' = 'id', 'accessKey' = 'key')");
		assertFails(ConnectorErrors.INST.tableDDLConfigError(null, "topic"),
			() -> tEnv.executeSql("INSERT INTO b VALUES (1, 'a')").await());
		// A start time after the end time must fail once the query starts.
		createTable(tEnv, "r", KV, topic, "'startTime' = '2024-01-02 00:00:00', 'endTime' = '2024-01-01 00:00:00'");
		assertFails("Start time should be less than stop time", () -> query(tEnv, "SELECT * FROM r"));
		// A date without a time of day must be rejected as a datetime-format error.
		createTable(tEnv, "d", KV, topic, "'endTime' = '2024-01-01'");
		assertFails("Incorrect datetime format", () -> query(tEnv, "SELECT * FROM d"));
		createTable(tEnv, "c", KV, topic, "'compressType' = 'snappy', " + END);
		// The expected text is whatever the SDK's CompressType.fromString throws for snappy, so
		// the test follows that message rather than a copy of it.
		String unknown = assertThrows(IllegalArgumentException.class, () -> CompressType.fromString("snappy"))
			.getMessage();
		assertFails(unknown, () -> query(tEnv, "SELECT * FROM c"));
		// A hash field that names no column of the table must fail the insert.
		createTable(tEnv, "h", KV, topic, "'hashFields' = 'nope'");
		assertFails("Invalid hash field", () -> tEnv.executeSql("INSERT INTO h VALUES (1, 'a')").await());
	}

	/**
	 * Passes when job throws and some exception in its cause chain has a message containing
	 * message, so an error wrapped in Flink's job failure still counts; on a mismatch the failure
	 * shows the whole stack trace.
	 */
	private static void assertFails(String message, Executable job) {
		Throwable t = assertThrows(Throwable.class, job);
		assertTrue(ExceptionUtils.findThrowableWithMessage(t, message).isPresent(),
			() -> ExceptionUtils.stringifyException(t));
	}

	/**
	 * Runs the query to the end and sorts the rows' string forms, since rows from several shards
	 * or a union arrive in no fixed order.
	 */
	private static List<String> rows(TableEnvironment tEnv, String sql) {
		return query(tEnv, sql).stream().map(Object::toString).sorted().collect(Collectors.toList());
	}

	private static Object f(RecordEntry e, String field) {
		// The cast fails for any record that is not a tuple record.
		return ((TupleRecordData) e.getRecordData()).getField(field);
	}

	/** The records stored in every shard of the topic; none may carry a control attribute. */
	private static List<RecordEntry> stored(String topic) {
		DatahubClient client = client();
		List<RecordEntry> all = new ArrayList<>();
		// Each shard is read from its oldest cursor in one getRecords call that returns at most
		// 1000 records, with the topic's current schema.
		for (ShardEntry shard : client.listShard(PROJECT, topic).getShards()) {
			String id = shard.getShardId();
			String cursor = client.getCursor(PROJECT, topic, id, CursorType.OLDEST).getCursor();
			all.addAll(client.getRecords(PROJECT, topic, id, client.getTopic(PROJECT, topic).getRecordSchema(),
				cursor, 1000).getRecords());
		}
		// This runs on every record fetched, so each test that reads raw records also checks that
		// no attribute contains __blink; a failure shows that record's attributes.
		all.forEach(e -> assertFalse(String.valueOf(e.getAttributes()).contains("__blink"),
			() -> String.valueOf(e.getAttributes())));
		return all;
	}
}
