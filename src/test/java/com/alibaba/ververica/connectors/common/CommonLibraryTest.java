/*
 * Checks rules of the shared connector helpers: how DefaultSourceCollector turns string-list and
 * byte messages into rows of an INT/STRING schema, how SourceUtils spreads partitions over
 * consumers and parses date strings, and how table options are merged and migrated. The parse
 * helper builds a collector from the given properties and metadata converters, opens it, feeds it
 * the messages and returns each emitted row's string form. That is why expectations read like
 * "+I(1,null)", with the row kind first and any metadata values appended after the schema columns.
 */
package com.alibaba.ververica.connectors.common;

import com.alibaba.ververica.connectors.common.source.SourceUtils;
import com.alibaba.ververica.connectors.common.source.message.BytesMessage;
import com.alibaba.ververica.connectors.common.source.message.ListStringMessage;
import com.alibaba.ververica.connectors.common.source.message.RawMessage;
import com.alibaba.ververica.connectors.common.source.resolver.DefaultSourceCollector;
import com.alibaba.ververica.connectors.common.table.TableUpgradeUtils;
import com.alibaba.ververica.connectors.common.util.ContextUtil;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.flink.api.common.RuntimeExecutionMode;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.ExecutionOptions;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.Schema;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.catalog.CatalogTable;
import org.apache.flink.table.catalog.Column;
import org.apache.flink.table.catalog.ObjectIdentifier;
import org.apache.flink.table.catalog.ResolvedCatalogTable;
import org.apache.flink.table.catalog.ResolvedSchema;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.factories.CannotMigrateException;
import org.apache.flink.table.factories.FactoryUtil;
import org.apache.flink.types.RowKind;
import org.apache.flink.util.Collector;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Rules of the shared connector library that the DataHub jobs rest on. */
class CommonLibraryTest {

	/**
	 * Every collector test uses this schema: num INT, then s STRING.
	 */
	private static final TableSchema SCHEMA = TableSchema.builder()
		.field("num", DataTypes.INT()).field("s", DataTypes.STRING()).build();

	/**
	 * A null meta array turns metadata off, and null props are how the tests get the default
	 * behaviour. The collector is opened with a null argument before parsing, because these tests
	 * give it no runtime context.
	 */
	private static List<String> parse(Map<String, String> props, DefaultSourceCollector.MetadataConverter[] meta,
		RawMessage... messages) {
		DefaultSourceCollector c = new DefaultSourceCollector.Builder().setProperties(props).setTableSchema(SCHEMA)
			.setHasMetadata(meta != null).setMetadataConverters(meta).build();
		c.open(null);
		List<String> out = new ArrayList<>();
		c.parse(Arrays.asList(messages), new Collector<RowData>() {
			public void collect(RowData r) {
				out.add(r.toString());
			}

			public void close() {
			}
		});
		return out;
	}

	/**
	 * Each String[] becomes one row whose values follow the schema order.
	 */
	private static ListStringMessage rows(String[]... rows) {
		ListStringMessage m = new ListStringMessage();
		m.setData(Arrays.asList(rows));
		return m;
	}

	private static Map<String, String> opt(String key, String value) {
		return Collections.singletonMap(key, value);
	}

	@Test
	void collectorLengthCheckAndColumnErrors() {
		// The three rows are one too short, one too long and one exact, so each length-check mode
		// shows its handling of both kinds of mismatch.
		ListStringMessage m = rows(new String[] {"1"}, new String[] {"2", "x", "extra"}, new String[] {"3", "y"});
		// With no option set, the short row is padded with null and the extra value of the long
		// row is dropped.
		assertEquals(Arrays.asList("+I(1,null)", "+I(2,x)", "+I(3,y)"), parse(null, null, m));
		// SKIP drops both mismatched rows and keeps only the exact one.
		assertEquals(Collections.singletonList("+I(3,y)"), parse(opt("lengthcheck", "SKIP"), null, m));
		assertThrows(RuntimeException.class, () -> parse(opt("lengthcheck", "EXCEPTION"), null, m));

		ListStringMessage bad = rows(new String[] {"oops", "z"});
		// "oops" cannot be parsed as the INT column, and the failure message must name both the
		// column and the value.
		String msg = assertThrows(RuntimeException.class, () -> parse(null, null, bad)).getMessage();
		assertTrue(msg.contains("num") && msg.contains("oops"), msg);
		// With columnerrordebug on, the unparseable value becomes null and the row is still
		// emitted.
		assertEquals(Collections.singletonList("+I(null,z)"), parse(opt("columnerrordebug", "true"), null, bad));
	}

	@Test
	void collectorHeaderFieldsRowKindAndMetadata() {
		ListStringMessage m = rows(new String[] {"1", "ignored"});
		// The header field s overrides the row's own value "ignored". The operation-type property
		// then turns the row into a DELETE.
		m.getProperties().put("s", "fromHeader");
		m.getProperties().put("changelog__operation_type", RowKind.DELETE);
		BytesMessage b = new BytesMessage();
		b.setData("7".getBytes(StandardCharsets.UTF_8));
		b.getProperties().put("shard", "1");
		m.getProperties().put("shard", "0");
		// Each converter appends one metadata column: the message's shard property, then the
		// constant 5.
		DefaultSourceCollector.MetadataConverter[] meta = {r -> r.getProperty("shard"), r -> 5L};
		// The BytesMessage "7" fills only num, with s left null because it carries no s property.
		// It keeps the default insert kind and reports its own shard 1.
		assertEquals(Arrays.asList("-D(1,fromHeader,0,5)", "+I(7,null,1,5)"), parse(opt("headerfields", "s"), meta, m, b));
	}

	@Test
	void sourceUtilsAssignAndParse() throws Exception {
		// For 1 to 4 consumers over 7 partitions, the per-partition counters must all end at 1,
		// meaning each partition has exactly one owner.
		for (int n = 1; n <= 4; n++) {
			int[] owner = new int[7];
			for (int k = 0; k < n; k++) {
				for (int p : SourceUtils.modAssign("orders", n, k, 7)) {
					owner[p]++;
				}
			}
			assertTrue(Arrays.stream(owner).allMatch(x -> x == 1), "n=" + n);
		}
		// "orders" has a negative hash code: start = 2 for 3 consumers
		assertEquals(Arrays.asList(1, 4), SourceUtils.modAssign("orders", 3, 0, 7));
		// Together with the line above, this matches partition p going to consumer (p + 2) mod 3.
		// So 0, 3 and 6 go to consumer 2, 1 and 4 to consumer 0, and 2 and 5 are left for consumer
		// 1.
		assertEquals(Arrays.asList(0, 3, 6), SourceUtils.modAssign("orders", 3, 2, 7));

		String f = "yyyy-MM-dd HH:mm:ss";
		// Both null and a blank string raise ParseException instead of returning a value.
		assertThrows(ParseException.class, () -> SourceUtils.parseDateString(f, null));
		assertThrows(ParseException.class, () -> SourceUtils.parseDateString(f, " "));
		TimeZone zone = TimeZone.getDefault();
		// Parsing uses the JVM default zone, so the zone is switched for this check and restored
		// in finally to keep it from leaking into other tests.
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
			// The expected epoch milliseconds come from the same local time in the same zone.
			assertEquals(LocalDateTime.of(2024, 3, 1, 12, 30).atZone(TimeZone.getDefault().toZoneId())
				.toInstant().toEpochMilli(), SourceUtils.parseDateString(f, "2024-03-01 12:30:00"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	void tableOptionRulesKeepOwnValues() throws Exception {
		// The table's own option says STREAMING while the session config says BATCH. The merge
		// must keep the table's value.
		String mode = ExecutionOptions.RUNTIME_MODE.key();
		Map<String, String> options = opt(mode, "STREAMING");
		ResolvedCatalogTable table = new ResolvedCatalogTable(
			CatalogTable.of(Schema.newBuilder().column("a", DataTypes.INT()).build(), null, Collections.emptyList(), options),
			ResolvedSchema.of(Column.physical("a", DataTypes.INT())));
		Configuration conf = new Configuration();
		conf.set(ExecutionOptions.RUNTIME_MODE, RuntimeExecutionMode.BATCH);
		assertEquals("STREAMING", ContextUtil.mergeTableOptionsFromTableConfig(new FactoryUtil.DefaultDynamicTableContext(
			ObjectIdentifier.of("c", "d", "t"), table, Collections.emptyMap(), conf,
			getClass().getClassLoader(), false)).getCatalogTable().getOptions().get(mode));

		Map<String, String> none = new HashMap<>();
		Map<String, String> some = opt("project", "p");
		// When the same empty map is passed twice, that very map instance comes back.
		assertSame(none, TableUpgradeUtils.checkAndMigrateOptions(some.keySet(), none, none));
		// A "project" key present only in the third map fails with a message naming the key. The
		// next line shows that a key present only in the second map fails as well.
		assertTrue(assertThrows(CannotMigrateException.class,
			() -> TableUpgradeUtils.checkAndMigrateOptions(some.keySet(), none, some)).getMessage().contains("project"));
		assertThrows(CannotMigrateException.class, () -> TableUpgradeUtils.checkAndMigrateOptions(some.keySet(), some, none));
	}
}
