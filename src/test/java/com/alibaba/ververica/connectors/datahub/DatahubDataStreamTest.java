/*
 * Runs Flink DataStream jobs against the DataHub endpoint of DatahubTestBase. The tests cover sink
 * writes read back by the source, a source restored from a savepoint at another parallelism, and
 * writes that fail until the retry timeout, both when flushed on checkpoint and when flushed on
 * close. Helpers create tuple or blob topics, build records carrying id, name and attribute k, and
 * push them through a producer to chosen shards. Each read record is rendered as
 * shard:sequence:id:name:k, and the results are sorted before comparison. SEEN is static so that a
 * map running inside the job can report records to the test thread, which requires the job to run
 * in this JVM.
 */
package com.alibaba.ververica.connectors.datahub;

import com.alibaba.ververica.connectors.datahub.sink.DatahubOutputFormat;
import com.alibaba.ververica.connectors.datahub.sink.DatahubSinkFunction;
import com.alibaba.ververica.connectors.datahub.source.DatahubSourceFunction;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.flink.api.common.restartstrategy.RestartStrategies;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.core.execution.JobClient;
import org.apache.flink.core.execution.SavepointFormatType;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.api.functions.sink.DiscardingSink;
import org.apache.flink.util.ExceptionUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import shaded.datahub.com.aliyun.datahub.client.DatahubClient;
import shaded.datahub.com.aliyun.datahub.client.model.BlobRecordData;
import shaded.datahub.com.aliyun.datahub.client.model.CompressType;
import shaded.datahub.com.aliyun.datahub.client.model.Field;
import shaded.datahub.com.aliyun.datahub.client.model.FieldType;
import shaded.datahub.com.aliyun.datahub.client.model.RecordEntry;
import shaded.datahub.com.aliyun.datahub.client.model.RecordSchema;
import shaded.datahub.com.aliyun.datahub.client.model.RecordType;
import shaded.datahub.com.aliyun.datahub.client.model.TupleRecordData;
import shaded.datahub.com.aliyun.datahub.clientlibrary.config.ProducerConfig;
import shaded.datahub.com.aliyun.datahub.clientlibrary.producer.DatahubProducer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** DataStream jobs: the sink and source functions, source restore from a savepoint, and write retries. */
@Timeout(120)
class DatahubDataStreamTest extends DatahubTestBase {

	/**
	 * Every tuple topic and tuple record uses this schema: id BIGINT, then name STRING.
	 */
	private static final RecordSchema SCHEMA = new RecordSchema();
	/**
	 * A concurrent queue because several source subtasks add to it at the same time.
	 */
	private static final Queue<String> SEEN = new ConcurrentLinkedQueue<>();

	static {
		SCHEMA.addField(new Field("id", FieldType.BIGINT));
		SCHEMA.addField(new Field("name", FieldType.STRING));
	}

	@Test
	void sinkWritesAndSourceReadsBack() throws Exception {
		String topic = createTopic(RecordType.TUPLE, 2);
		StreamExecutionEnvironment env = env(1, null);
		// Five records, ids 0 to 4, go through a sink with a batch count of 2, a 1 MiB batch size,
		// a one-minute flush interval and LZ4 compression.
		env.fromElements(IntStream.range(0, 5).mapToObj(DatahubDataStreamTest::tuple).toArray(RecordEntry[]::new))
			.addSink(new DatahubSinkFunction<RecordEntry>(ENDPOINT, PROJECT, topic, "id", "key", 0)
				.setBatchCount(2).setBatchSize(1 << 20).setFlushInterval(60000)
				.setRetryInterval(50).setRetryTimeout(1000).setCompressType(CompressType.LZ4));
		env.execute();

		// Even ids end up in shard 0 and odd ids in shard 1, and each shard's sequence starts at
		// 0.
		assertEquals(Arrays.asList("0:0:0:n0:a0", "0:1:2:n2:a2", "0:2:4:n4:a4", "1:0:1:n1:a1", "1:1:3:n3:a3"),
			sorted(read(env(2, null), topic, true).executeAndCollect(100)));
	}

	@Test
	void sourceResumesFromSavepointWithOtherParallelism(@TempDir Path dir) throws Exception {
		String topic = createTopic(RecordType.TUPLE, 3);
		// Shard 0 gets ids 0 and 1 and shard 1 gets ids 2 and 3. Shard 2 stays empty.
		put(topic, "0", 0, 1);
		put(topic, "1", 2, 3);
		// more subtasks than shards: the one without a shard stays running
		StreamExecutionEnvironment env = env(4, null);
		read(env, topic, false).map(s -> SEEN.add(s)).addSink(new DiscardingSink<>());
		JobClient job = env.executeAsync();
		// Polls for up to about 30 seconds (3000 × 10 ms) until all four records have been seen.
		for (int i = 0; SEEN.size() < 4 && i < 3000; i++) {
			Thread.sleep(10);
		}
		// Stops the job without draining and returns the savepoint path, which the restored job
		// below starts from.
		String savepoint = job.stopWithSavepoint(false, dir.toUri().toString(), SavepointFormatType.CANONICAL).get();
		assertEquals(Arrays.asList("0:0:0:n0:a0", "0:1:1:n1:a1", "1:0:2:n2:a2", "1:1:3:n3:a3"), sorted(SEEN));

		// shards 0 and 1 go on from their sequences; shard 2, never read, from its oldest record
		put(topic, "0", 4);
		put(topic, "1", 5);
		put(topic, "2", 6, 7);
		// Only the new records appear and none of ids 0 to 3 come back. This shows that the
		// restored job, now at parallelism 3 instead of 4, kept the per-shard positions.
		assertEquals(Arrays.asList("0:2:4:n4:a4", "1:2:5:n5:a5", "2:0:6:n6:a6", "2:1:7:n7:a7"),
			sorted(read(env(3, savepoint), topic, true).executeAndCollect(100)));
	}

	@Test
	void failedWritesAreRetriedUntilTheTimeout() throws Exception {
		String blobTopic = createTopic(RecordType.BLOB, 1);
		RecordEntry blob = new RecordEntry();
		blob.setRecordData(new BlobRecordData(new byte[] {1, 2}));
		// Two blob records give the source something to read. Writing them into the tuple topic is
		// what makes each write fail.
		producer(blobTopic).send(Arrays.asList(blob, blob));
		String topic = createTopic(RecordType.TUPLE, 1);

		// records buffered by the sink are written on checkpoint; the tuple topic rejects blob data
		StreamExecutionEnvironment env = env(1, null);
		// Checkpoints every 100 ms flush the buffered records long before the ten-minute flush
		// interval would.
		env.enableCheckpointing(100);
		// Without restarts, the first sink failure ends execute with an exception instead of
		// retrying the job.
		env.setRestartStrategy(RestartStrategies.noRestart());
		env.addSource(new DatahubSourceFunction(ENDPOINT, PROJECT, blobTopic, "sub", "id", "key", -1, -1))
			.addSink(new DatahubSinkFunction<RecordEntry>(ENDPOINT, PROJECT, topic, "id", "key", 0)
				.setFlushInterval(600000).setRetryInterval(50).setRetryTimeout(300));
		Exception e = assertThrows(Exception.class, env::execute);
		// Captures the elapsed retry time reported in the failure, which must be at least the 300
		// ms timeout.
		Matcher m = Pattern.compile("Retrying cost \\[(\\d+)] ms, exceed timeout threshold \\[300]\\.").matcher(
			ExceptionUtils.stringifyException(e));
		assertTrue(m.find(), ExceptionUtils.stringifyException(e));
		assertTrue(Long.parseLong(m.group(1)) >= 300);
	}

	@Test
	void failedWritesOnCloseFailTheJob() throws Exception {
		String topic = createTopic(RecordType.TUPLE, 2);
		RecordEntry blob = new RecordEntry();
		blob.setRecordData(new BlobRecordData(new byte[] {1, 2}));
		// the last batch is written on close, by the task thread or by an async writer thread
		for (boolean async : new boolean[] {false, true}) {
			StreamExecutionEnvironment env = env(1, null);
			env.setRestartStrategy(RestartStrategies.noRestart());
			DatahubSinkFunction<RecordEntry> sink = new DatahubSinkFunction<RecordEntry>(
				ENDPOINT, PROJECT, topic, "id", "key", 0).setFlushInterval(600000).setRetryInterval(50).setRetryTimeout(300);
			((DatahubOutputFormat<RecordEntry>) sink.getOutputFormat()).setAsync(async);
			env.fromElements(blob, blob).addSink(sink);
			Exception e = assertThrows(Exception.class, env::execute, "async " + async);
			assertTrue(ExceptionUtils.stringifyException(e).contains("exceed timeout threshold [300]"));
		}
		// the async writer threads end with the task
		for (int i = 0; i < 100 && Thread.getAllStackTraces().keySet().stream()
			.anyMatch(t -> t.getName().startsWith("writer-")); i++) {
			// Waits up to about 5 seconds (100 × 50 ms) for threads named "writer-" to disappear.
			Thread.sleep(50);
		}
		assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("writer-")));
	}

	private static StreamExecutionEnvironment env(int parallelism, String savepoint) {
		Configuration conf = new Configuration();
		if (savepoint != null) {
			// Setting this option makes the job restore its state from the given savepoint.
			conf.setString("execution.savepoint.path", savepoint);
		}
		StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment(conf);
		env.setParallelism(parallelism);
		return env;
	}

	private static DataStream<String> read(StreamExecutionEnvironment env, String topic, boolean exit) {
		DatahubSourceFunction source = new DatahubSourceFunction(ENDPOINT, PROJECT, topic, "sub", "id", "key", -1, -1);
		source.setMaxFetchSize(2);
		if (exit) {
			source.enableExitAfterReadFinished();
		}
		// The fixed uid lets the savepoint's source state be mapped back to this operator on
		// restore, even at another parallelism.
		return env.addSource(source).uid("datahub").map(e -> e.getShardId() + ":" + e.getSequence() + ":"
			+ ((TupleRecordData) e.getRecordData()).getField(0) + ":" + ((TupleRecordData) e.getRecordData())
			.getField("name") + ":" + e.getAttributes().get("k"));
	}

	/**
	 * Creates the shared project on first use. Tuple topics get SCHEMA, while blob topics have no
	 * schema.
	 */
	private static String createTopic(RecordType type, int shards) {
		DatahubClient client = client();
		if (!client.listProject().getProjectNames().contains(PROJECT)) {
			client.createProject(PROJECT, "c");
		}
		String topic = newTopic();
		if (type == RecordType.TUPLE) {
			client.createTopic(PROJECT, topic, shards, 1, type, SCHEMA, "c");
		} else {
			client.createTopic(PROJECT, topic, shards, 1, type, "c");
		}
		return topic;
	}

	private static RecordEntry tuple(int id) {
		TupleRecordData data = new TupleRecordData(SCHEMA);
		// The id is set by index and cast to long to match the BIGINT field. The name is set by
		// field name.
		data.setField(0, (long) id);
		data.setField("name", "n" + id);
		RecordEntry entry = new RecordEntry();
		entry.setRecordData(data);
		entry.addAttribute("k", "a" + id);
		return entry;
	}

	private static void put(String topic, String shard, int... ids) {
		// Sends all the given ids to one named shard, which lets the tests control which shard
		// holds which records.
		producer(topic).send(shard, Arrays.stream(ids).mapToObj(DatahubDataStreamTest::tuple).collect(Collectors.toList()));
	}

	private static DatahubProducer producer(String topic) {
		return new DatahubProducer(PROJECT, topic, new ProducerConfig(ENDPOINT, "id", "key"));
	}

	/**
	 * Sorting makes the comparison independent of the order in which the shards are read by
	 * parallel subtasks.
	 */
	private static List<String> sorted(Iterable<String> rows) {
		List<String> list = new ArrayList<>();
		rows.forEach(list::add);
		Collections.sort(list);
		return list;
	}
}
