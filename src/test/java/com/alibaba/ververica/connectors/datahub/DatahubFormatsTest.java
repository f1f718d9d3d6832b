/*
 * Runs SQL jobs over DataHub tables through the table environment and table helpers of
 * DatahubTestBase. The tests cover raw bytes on blob topics, JSON and Debezium decoding of blob
 * records, rejection of CDC formats on tuple topics, the new_dts changelog flags and the need for
 * an end time in batch mode. Each test writes through one table and reads the same topic through
 * another with different options. Results are compared as sorted strings.
 */
package com.alibaba.ververica.connectors.datahub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.types.Row;
import org.apache.flink.types.RowKind;
import org.junit.jupiter.api.Test;

import shaded.datahub.com.aliyun.datahub.client.model.RecordType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** SQL jobs on blob topics, CDC formats, the new_dts changelog and batch mode. */
class DatahubFormatsTest extends DatahubTestBase {

	/**
	 * A far-future end time for source tables. Reads using it can finish, while the batch-mode
	 * table without it fails.
	 */
	private static final String END = "'endTime' = '2099-01-01 00:00:00'";

	private static List<String> sorted(List<Row> rows) {
		return rows.stream().map(Object::toString).sorted().collect(Collectors.toList());
	}

	/**
	 * Joins the messages of the whole cause chain, because the expected text may sit on a nested
	 * cause instead of the top exception.
	 */
	private static void assertFails(String message, Runnable job) {
		Throwable e = assertThrows(Exception.class, job::run);
		StringBuilder all = new StringBuilder();
		for (; e != null; e = e.getCause()) {
			all.append(e.getMessage()).append('\n');
		}
		assertTrue(all.toString().contains(message), all.toString());
	}

	@Test
	void blobTopicRoundTripsRawBytes() throws Exception {
		TableEnvironment tEnv = tableEnv(false);
		String topic = newTopic();
		// The topic comes from these table definitions, and a single bytes column yields a BLOB
		// topic, as the assertion below checks.
		createTable(tEnv, "sink", "data BYTES", topic, "");
		createTable(tEnv, "src", "data VARBINARY", topic, END);
		assertEquals(RecordType.BLOB, client().getTopic(PROJECT, topic).getRecordType());
		tEnv.executeSql("INSERT INTO sink VALUES (X'0001ff'), (CAST('ab' AS BYTES))").await();
		// X'0001ff' reads back as the signed bytes 0, 1 and -1, and 'ab' as 97 and 98.
		assertEquals(Arrays.asList("+I[[0, 1, -1]]", "+I[[97, 98]]"), sorted(query(tEnv, "SELECT * FROM src")));
	}

	@Test
	void cdcFormatsDecodeBlobRecordsAndRejectTuples() throws Exception {
		TableEnvironment tEnv = tableEnv(false);
		String topic = newTopic();
		createTable(tEnv, "bin", "data BYTES", topic, "");
		tEnv.executeSql("INSERT INTO bin VALUES "
			+ "(CAST('{\"before\":null,\"after\":{\"a\":1,\"b\":\"x\"},\"op\":\"c\"}' AS BYTES)), "
			+ "(CAST('{\"before\":{\"a\":1,\"b\":\"x\"},\"after\":{\"a\":1,\"b\":\"y\"},\"op\":\"u\"}' AS BYTES)), "
			+ "(CAST('{\"before\":{\"a\":1,\"b\":\"y\"},\"after\":null,\"op\":\"d\"}' AS BYTES))").await();
		// Plain json maps fields by name, so each record gives op and the before row's b, or null
		// when before is null.
		createTable(tEnv, "js", "op VARCHAR, `before` ROW<b VARCHAR>", topic, "'format' = 'json', " + END);
		assertEquals(Arrays.asList("+I[c, null]", "+I[d, +I[y]]", "+I[u, +I[x]]"),
			sorted(query(tEnv, "SELECT * FROM js")));
		createTable(tEnv, "dbz", "a INT, b VARCHAR", topic, "'format' = 'debezium-json', " + END);
		// Debezium turns each record into row kinds: the create gives +I, the update gives -U with
		// the old row and +U with the new one, and the delete gives -D.
		assertEquals(Arrays.asList("+I[1, x]", "+U[1, y]", "-D[1, y]", "-U[1, x]"),
			sorted(query(tEnv, "SELECT * FROM dbz")));

		String tuple = newTopic();
		createTable(tEnv, "t", "a INT, b VARCHAR", tuple, "");
		tEnv.executeSql("INSERT INTO t VALUES (1, 'x')").await();
		createTable(tEnv, "tj", "a INT, b VARCHAR", tuple, "'format' = 'json', " + END);
		// The same CDC format on a tuple topic fails at read time.
		assertFails("CDC mode can only accept BLOB record data", () -> query(tEnv, "SELECT * FROM tj"));
	}

	@Test
	void newDtsFlagsGiveRowKinds() throws Exception {
		TableEnvironment tEnv = tableEnv(false);
		String topic = newTopic();
		String f = "new_dts_sync_dts_";
		String columns = "k VARCHAR, v INT, " + f + "operation_flag VARCHAR, " + f + "before_flag VARCHAR, "
			+ f + "after_flag VARCHAR";
		createTable(tEnv, "sink", columns, topic, "'hashFields' = 'k'");
		createTable(tEnv, "src", columns, topic, "'changelogType' = 'new_dts', " + END);
		// Key a is inserted with 1, then updated through a before row flagged Y and an after row
		// with 5. Key b is deleted, and key c is inserted.
		tEnv.executeSql("INSERT INTO sink VALUES ('a', 1, 'I', 'N', 'Y'), ('b', 2, 'I', 'N', 'Y'), "
			+ "('a', 1, 'U', 'Y', 'N'), ('a', 5, 'U', 'N', 'Y'), ('b', 2, 'D', 'Y', 'N'), ('c', 3, 'I', 'N', 'Y')")
			.await();
		// Replays the aggregate changelog into a list. Inserts and update-afters add a row, and
		// any other kind must remove a matching row, so the list ends as the final result.
		List<String> state = new ArrayList<>();
		for (Row row : query(tEnv, "SELECT k, SUM(v), COUNT(*) FROM src GROUP BY k")) {
			RowKind kind = row.getKind();
			row.setKind(RowKind.INSERT);
			if (kind == RowKind.INSERT || kind == RowKind.UPDATE_AFTER) {
				state.add(row.toString());
			} else {
				assertTrue(state.remove(row.toString()), row.toString());
			}
		}
		state.sort(null);
		// Key a ends with sum 5 and count 1 because the before image retracts the original 1. Key
		// b is gone entirely.
		assertEquals(Arrays.asList("+I[a, 5, 1]", "+I[c, 3, 1]"), state);
	}

	@Test
	void batchModeNeedsEndTime() throws Exception {
		// Runs in batch mode.
		TableEnvironment tEnv = tableEnv(true);
		String topic = newTopic();
		createTable(tEnv, "sink", "k VARCHAR, v INT", topic, "");
		createTable(tEnv, "src", "k VARCHAR, v INT", topic, END);
		createTable(tEnv, "open_src", "k VARCHAR, v INT", topic, "");
		tEnv.executeSql("INSERT INTO sink VALUES ('a', 1), ('b', 2), ('a', 3)").await();
		// The sum for a is 1 + 3.
		assertEquals(Arrays.asList("+I[a, 4]", "+I[b, 2]"),
			sorted(query(tEnv, "SELECT k, SUM(v) FROM src GROUP BY k")));
		// The table without an end time fails in batch mode with this datetime message.
		assertFails("Incorrect datetime format", () -> query(tEnv, "SELECT * FROM open_src"));
	}
}
