/*
 * Tests StsFetcher's file and HTTP credential providers, and a DataHub sink and source that get
 * their credentials from STS options instead of accessId and accessKey. files writes one temporary
 * file per credential part, padded with whitespace, so the expected trimmed values show that
 * padding is stripped. The HTTP test serves each path name back from a local server. The last test
 * writes blob records through SQL, reads them with a DatahubSourceFunction built on the same STS
 * options, and then points the root path at a missing folder to see the read fail.
 */
package com.alibaba.ververica.connectors.datahub;

import com.alibaba.ververica.connectors.datahub.source.DatahubSourceFunction;
import com.alibaba.ververica.sts.fetcher.StsFetcher;
import com.alibaba.ververica.sts.fetcher.entity.StsCredential;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpServer;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.table.api.TableEnvironment;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shaded.datahub.com.aliyun.datahub.client.DatahubClient;
import shaded.datahub.com.aliyun.datahub.client.model.BlobRecordData;
import shaded.datahub.com.aliyun.datahub.client.model.RecordType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** STS credentials from files and HTTP, and a DataHub sink and source without keys using them. */
class StsFetcherTest extends DatahubTestBase {

	/**
	 * JUnit gives each test a fresh temporary folder, so one test's credential files do not reach
	 * another.
	 */
	@TempDir
	Path dir;

	private static String text(StsCredential c) {
		// Joins the three parts with slashes, so one assertEquals checks them all.
		return c.getAccessKeyId() + "/" + c.getAccessKeySecret() + "/" + c.getSecurityToken();
	}

	/**
	 * Each file holds its own name as its value, wrapped in a leading space, a trailing newline,
	 * or a tab and a space; the returned options select the file provider and name the folder as
	 * root path.
	 */
	private Map<String, String> files(String a, String b, String c) throws Exception {
		Files.write(dir.resolve(a), (" " + a + "\n").getBytes(StandardCharsets.UTF_8));
		Files.write(dir.resolve(b), (b + "\n").getBytes(StandardCharsets.UTF_8));
		Files.write(dir.resolve(c), ("\t" + c + " ").getBytes(StandardCharsets.UTF_8));
		Map<String, String> map = new HashMap<>();
		map.put("sts.credential.provider", "sts.file");
		map.put("sts.provider.file.credential.root.path", dir.toString());
		return map;
	}

	@Test
	void fileProvider() throws Exception {
		// No file-name options are set here, so the provider must read files named
		// sts.accessKeyId, sts.accessKeySecret and sts.token under the root path.
		assertEquals("sts.accessKeyId/sts.accessKeySecret/sts.token",
			text(StsFetcher.getStsCredentialViaEnv(files("sts.accessKeyId", "sts.accessKeySecret", "sts.token"))));
		Properties props = new Properties();
		props.putAll(files("i", "s", "t"));
		// The JVM-options form must take the provider from alicloud.sts.credential.provider, so
		// the plain key is removed, and the file-name options point at files i, s and t.
		props.remove("sts.credential.provider");
		props.put("alicloud.sts.credential.provider", "sts.file");
		props.put("sts.provider.file.credential.ak.id.filename", "i");
		props.put("sts.provider.file.credential.ak.secret.filename", "s");
		props.put("sts.provider.file.credential.ak.token.filename", "t");
		assertEquals("i/s/t", text(StsFetcher.getStsCredentialViaJvmOpts(props)));
	}

	@Test
	void httpProvider() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// The body is the path without its leading slash, padded with a space and a newline,
			// and the path missing answers 404; so base + hid must give hid after trimming.
			String path = ex.getRequestURI().getPath().substring(1);
			byte[] body = (" " + path + "\n").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(path.equals("missing") ? 404 : 200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			Map<String, String> map = new HashMap<>();
			map.put("sts.credential.provider", "sts.http");
			map.put("sts.provider.http.credential.ak.id.address", base + "hid");
			map.put("sts.provider.http.credential.ak.secret.address", base + "hsecret");
			map.put("sts.provider.http.credential.ak.token.address", base + "htoken");
			assertEquals("hid/hsecret/htoken", text(StsFetcher.getStsCredentialViaEnv(map)));
			// With the token address now answering 404, the fetch must throw IllegalStateException
			// with a message naming that status.
			map.put("sts.provider.http.credential.ak.token.address", base + "missing");
			Exception e = assertThrows(IllegalStateException.class, () -> StsFetcher.getStsCredentialViaEnv(map));
			assertTrue(e.getMessage().contains("HTTP status 404"), e.getMessage());
		} finally {
			// Stopping the server in finally keeps it from listening on after a failed assertion.
			server.stop(0);
		}
	}

	@Test
	void unknownProviderFails() {
		Exception e = assertThrows(UnsupportedOperationException.class, () -> StsFetcher.getStsCredentialViaEnv(
			Collections.singletonMap("sts.credential.provider", "sts.ftp")));
		assertEquals("Can't find sts credential fetcher for provider: [sts.ftp]", e.getMessage());
	}

	@Test
	void sinkAndSourceWithoutKeysUseSts() throws Exception {
		String topic = newTopic();
		DatahubClient client = client();
		// This test does not use createTable, so it creates the project if absent and a two-shard
		// blob topic itself.
		if (!client.listProject().getProjectNames().contains(PROJECT)) {
			client.createProject(PROJECT, "");
		}
		client.createTopic(PROJECT, topic, 2, 1, RecordType.BLOB, "");
		Map<String, String> sts = files("sts.accessKeyId", "sts.accessKeySecret", "sts.token");
		TableEnvironment tEnv = tableEnv(false);
		// accessId and accessKey are empty, and the STS map's entries become table options, so the
		// STS options are the only credentials the table is given.
		tEnv.executeSql(String.format("CREATE TABLE k (data BYTES) WITH ('connector' = 'datahub', 'endpoint' = '%s', "
			+ "'project' = '%s', 'topic' = '%s', 'accessId' = '', 'accessKey' = '', %s)", ENDPOINT, PROJECT, topic,
			sts.entrySet().stream().map(o -> "'" + o.getKey() + "' = '" + o.getValue() + "'").collect(Collectors.joining(", "))));
		tEnv.executeSql("INSERT INTO k VALUES (CAST('r0' AS BYTES)), (CAST('r1' AS BYTES)), (CAST('r2' AS BYTES))").await();
		// The same STS options become the Flink configuration that read passes to the source.
		Configuration conf = Configuration.fromMap(sts);
		assertEquals(Arrays.asList("r0", "r1", "r2"), read(topic, conf));
		// With the root path pointing at a folder that does not exist, the read must fail, with
		// the file provider's error somewhere in the cause chain.
		conf.setString("sts.provider.file.credential.root.path", dir.resolve("none").toString());
		Exception e = assertThrows(Exception.class, () -> read(topic, conf));
		assertTrue(causes(e).contains("Can't read sts credential file"), causes(e));
	}

	private static List<String> read(String topic, Configuration conf) throws Exception {
		DatahubSourceFunction source = new DatahubSourceFunction(ENDPOINT, PROJECT, topic, null, null, null, conf, -1, Long.MAX_VALUE);
		// The source is told to exit once reading finishes, so the job ends and executeAndCollect
		// returns the records, sorted because two shards give no fixed order.
		source.enableExitAfterReadFinished();
		StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
		env.setParallelism(1);
		return env.addSource(source)
			.map(r -> new String(((BlobRecordData) r.getRecordData()).getData(), StandardCharsets.UTF_8))
			.executeAndCollect(10).stream().sorted().collect(Collectors.toList());
	}

	private static String causes(Throwable e) {
		// Appends each throwable's toString down the cause chain, one per line, so a message
		// wrapped by Flink can be searched for and shown in full.
		StringBuilder s = new StringBuilder();
		for (Throwable t = e; t != null; t = t.getCause()) {
			s.append(t).append('\n');
		}
		return s.toString();
	}
}
