/*
 * Set-up shared by the SQL and STS tests: a new topic name per test, a TableEnvironment at
 * parallelism one, and datahub tables created through SqlRunner.run, which also creates the topic
 * and adds the properties the external table manager returns. The static counter makes topic names
 * unique within one JVM, and client connects to the same endpoint and project that the tables use.
 */
package com.alibaba.ververica.connectors.datahub;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.types.Row;
import org.apache.flink.util.CollectionUtil;

import shaded.datahub.com.aliyun.datahub.client.DatahubClient;
import shaded.datahub.com.aliyun.datahub.client.DatahubClientBuilder;
import shaded.datahub.com.aliyun.datahub.client.auth.AliyunAccount;
import shaded.datahub.com.aliyun.datahub.client.common.DatahubConfig;

/** Shared set-up of the tests: a local TableEnvironment and DataHub tables on fresh topics of the stand-in. */
public abstract class DatahubTestBase {

	static final String ENDPOINT = "http://datahub.test";
	static final String PROJECT = "test";
	private static final AtomicInteger TOPICS = new AtomicInteger();

	static String newTopic() {
		return "topic_" + TOPICS.incrementAndGet();
	}

	static TableEnvironment tableEnv(boolean batch) {
		TableEnvironment tEnv = TableEnvironment.create(
			batch ? EnvironmentSettings.inBatchMode() : EnvironmentSettings.inStreamingMode());
		tEnv.getConfig().set("parallelism.default", "1");
		return tEnv;
	}

	/** Creates a datahub table as the start does: its topic is made and its subid set on first use. */
	static void createTable(TableEnvironment tEnv, String name, String columns, String topic, String options)
		throws Exception {
		// When options are given they are appended after a comma inside the WITH list, so callers
		// pass them without a leading comma; an empty string adds nothing.
		SqlRunner.run(tEnv, String.format(
			"CREATE TABLE %s (%s) WITH ('connector' = 'datahub', 'endpoint' = '%s', 'project' = '%s', "
				+ "'topic' = '%s', 'accessId' = 'id', 'accessKey' = 'key'%s)",
			name, columns, ENDPOINT, PROJECT, topic, options.isEmpty() ? "" : ", " + options));
	}

	static List<Row> query(TableEnvironment tEnv, String sql) {
		return CollectionUtil.iteratorToList(tEnv.executeSql(sql).collect());
	}

	static DatahubClient client() {
		// The account uses the same id and key as the tables' accessId and accessKey.
		return DatahubClientBuilder.newBuilder()
			.setDatahubConfig(new DatahubConfig(ENDPOINT, new AliyunAccount("id", "key")))
			.build();
	}
}
