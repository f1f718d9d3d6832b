/*
 * Reads one DataHub shard record by record. open takes the shard from the split, builds a client
 * provider if none was set, applies HTTP timeouts and compression, and loads the topic's record
 * schema. seek sets where reading starts, and next fills a local buffer through fetch and hands
 * out records one at a time until a record reaches the stop time. getProgress reports the sequence
 * after the last record handed out, which is the value seek takes back on restore. Every DataHub
 * call goes through withRetry, which retries client exceptions until the retry timeout.
 */
package com.alibaba.ververica.connectors.datahub.source;

import com.alibaba.ververica.connectors.common.source.reader.RecordReader;
import com.alibaba.ververica.connectors.datahub.DatahubClientProvider;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayDeque;
import java.util.List;
import java.util.function.Supplier;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.core.io.InputSplit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.datahub.com.aliyun.datahub.client.DatahubClient;
import shaded.datahub.com.aliyun.datahub.client.auth.AliyunAccount;
import shaded.datahub.com.aliyun.datahub.client.common.DatahubConfig;
import shaded.datahub.com.aliyun.datahub.client.exception.DatahubClientException;
import shaded.datahub.com.aliyun.datahub.client.http.HttpConfig;
import shaded.datahub.com.aliyun.datahub.client.model.CompressType;
import shaded.datahub.com.aliyun.datahub.client.model.CursorType;
import shaded.datahub.com.aliyun.datahub.client.model.GetRecordsResult;
import shaded.datahub.com.aliyun.datahub.client.model.RecordEntry;
import shaded.datahub.com.aliyun.datahub.client.model.RecordSchema;

/**
 * Reads the records of one DataHub shard in order; its progress is the sequence of the next record to read.
 */
public class DatahubRecordReader implements RecordReader<RecordEntry, Long> {

	private static final long serialVersionUID = 1L;
	private static final Logger LOG = LoggerFactory.getLogger(DatahubRecordReader.class);

	private final String endpoint;
	private final String projectName;
	private final String topicName;
	private final String subId;
	/**
	 * Not final because the key constructor sets them after delegating to the properties
	 * constructor. They stay null when that constructor is used alone, which makes the provider
	 * use STS.
	 */
	private String accessId;
	private String accessKey;
	private final Configuration properties;
	private final int shardCount;
	private final long startTimeInMs;
	private final long stopTimeInMs;

	/**
	 * These defaults are in milliseconds or record counts and apply unless a setter changes them
	 * before open. requestTimeout sets both the read and the connect timeout.
	 */
	private int requestTimeout = 30000;
	private int maxFetchSize = 50;
	private int maxBufferSize = 50;
	private int retryInterval = 1000;
	private int retryTimeout = 1800000;
	/**
	 * After a fetch that left the buffer empty, next skips fetching for this many milliseconds and
	 * returns false.
	 */
	private int fetchLatestDelay = 500;
	private DatahubClientProvider clientProvider;
	private CompressType compressType;
	private String jobId;

	private String shardId;
	private RecordSchema recordSchema;
	private final ArrayDeque<RecordEntry> buffer = new ArrayDeque<>();
	private String cursor;
	private RecordEntry message;
	/**
	 * -1 means nothing was sought, so startCursor falls back to the start time or the oldest
	 * record.
	 */
	private long seekSequence = -1L;
	private long nextSequence = -1L;
	/**
	 * Set once a record reaches the stop time. From then on next returns false without fetching.
	 */
	private boolean end;
	private boolean lastFetchEmpty;
	private long lastFetchTime;

	public DatahubRecordReader(
			String endpoint,
			String projectName,
			String topicName,
			String subId,
			String accessId,
			String accessKey,
			int shardCount,
			long startTimeInMs,
			long stopTimeInMs) {
		// Passes an empty Configuration, so this reader gives the provider no STS options of its
		// own.
		this(endpoint, projectName, topicName, subId, new Configuration(), shardCount, startTimeInMs, stopTimeInMs);
		this.accessId = accessId;
		this.accessKey = accessKey;
	}

	/** Without access keys: the client takes STS credentials as the given properties configure them. */
	public DatahubRecordReader(
			String endpoint,
			String projectName,
			String topicName,
			String subId,
			Configuration properties,
			int shardCount,
			long startTimeInMs,
			long stopTimeInMs) {
		this.endpoint = endpoint;
		this.projectName = projectName;
		this.topicName = topicName;
		this.subId = subId;
		this.properties = properties;
		this.shardCount = shardCount;
		this.startTimeInMs = startTimeInMs;
		this.stopTimeInMs = stopTimeInMs;
	}

	public DatahubRecordReader setRequestTimeout(int requestTimeout) {
		this.requestTimeout = requestTimeout;
		return this;
	}

	public DatahubRecordReader setMaxFetchSize(int maxFetchSize) {
		this.maxFetchSize = maxFetchSize;
		return this;
	}

	public DatahubRecordReader setMaxBufferSize(int maxBufferSize) {
		this.maxBufferSize = maxBufferSize;
		return this;
	}

	public DatahubRecordReader setRetryInterval(int retryInterval) {
		this.retryInterval = retryInterval;
		return this;
	}

	public DatahubRecordReader setRetryTimeout(int retryTimeout) {
		this.retryTimeout = retryTimeout;
		return this;
	}

	public DatahubRecordReader setFetchLatestDelay(int fetchLatestDelay) {
		this.fetchLatestDelay = fetchLatestDelay;
		return this;
	}

	public DatahubRecordReader setClientProvider(DatahubClientProvider clientProvider) {
		this.clientProvider = clientProvider;
		return this;
	}

	public DatahubRecordReader setCompressType(CompressType compressType) {
		this.compressType = compressType;
		return this;
	}

	public DatahubRecordReader setJobId(String jobId) {
		this.jobId = jobId;
		return this;
	}

	@Override
	public void open(InputSplit split, RuntimeContext context) throws IOException {
		// The cast throws ClassCastException for any split other than DatahubShardInputSplit.
		shardId = ((DatahubShardInputSplit) split).getShardId();
		// A provider set through setClientProvider is kept. Otherwise one is built from the keys
		// and properties, which uses STS when either key is blank.
		if (clientProvider == null) {
			DatahubConfig config = new DatahubConfig(endpoint, new AliyunAccount(accessId, accessKey));
			clientProvider = new DatahubClientProvider(accessId, accessKey, config, properties);
		}
		HttpConfig httpConfig = new HttpConfig().setReadTimeout(requestTimeout).setConnTimeout(requestTimeout);
		if (compressType != null) {
			httpConfig.setCompressType(compressType);
		}
		// setHttpConfig drops any client the provider already built, so these timeouts reach the
		// next client even for a provider set through setClientProvider.
		clientProvider.setHttpConfig(httpConfig);
		// null for a blob topic
		recordSchema = withRetry("get the topic", () -> clientProvider.getClient().getTopic(projectName, topicName))
				.getRecordSchema();
		LOG.info("Job {} subtask {} subscription {}: opened shard {} of {} shards of {}/{} at {}, start time {}, stop time {}",
				jobId, context.getIndexOfThisSubtask(), subId, shardId, shardCount, projectName, topicName,
				endpoint, startTimeInMs, stopTimeInMs);
	}

	@Override
	public void seek(Long sequence) {
		// Null or negative becomes -1. Clearing the cursor and the buffer makes the next fetch ask
		// for a new start cursor rather than continue from earlier data. Example: seek(120) starts
		// at sequence 120 and reports 120 as progress until a record is returned.
		seekSequence = sequence == null || sequence < 0 ? -1L : sequence;
		nextSequence = seekSequence;
		cursor = null;
		buffer.clear();
		LOG.info("Job {} subscription {}: shard {} of {}/{} seeks to sequence {}",
				jobId, subId, shardId, projectName, topicName, seekSequence);
	}

	@Override
	public boolean next() throws IOException {
		if (end) {
			return false;
		}
		if (buffer.isEmpty()) {
			// Example: with fetchLatestDelay 500 and an empty fetch at time T, calls to next
			// before T+500 return false without contacting DataHub.
			if (lastFetchEmpty && System.currentTimeMillis() - lastFetchTime < fetchLatestDelay) {
				return false;
			}
			fetch();
			if (buffer.isEmpty()) {
				return false;
			}
		}
		RecordEntry record = buffer.poll();
		// a stop time of 0 or less means none, as for the table source
		if (stopTimeInMs > 0 && record.getSystemTime() >= stopTimeInMs) {
			// The record that reaches the stop time is not handed out, and nextSequence stays at
			// the sequence after the last record that was. Any buffered later records are dropped.
			end = true;
			buffer.clear();
			LOG.info("Job {} subscription {}: shard {} of {}/{} reached the stop time {} at sequence {}",
					jobId, subId, shardId, projectName, topicName, stopTimeInMs, record.getSequence());
			return false;
		}
		message = record;
		// Example: after the record with sequence 41 is returned, progress is 42, so a restore
		// that seeks 42 resumes with the following record.
		nextSequence = record.getSequence() + 1;
		return true;
	}

	private void fetch() throws IOException {
		// Example: maxFetchSize 50 and maxBufferSize 50 with an empty buffer give 50. The limit
		// stays at least 1 even if the buffer size setting is smaller than the buffer.
		int limit = Math.max(1, Math.min(maxFetchSize, maxBufferSize - buffer.size()));
		GetRecordsResult result = withRetry("read records", () -> {
			DatahubClient client = clientProvider.getClient();
			// The cursor is resolved inside the retried call, so a failed cursor lookup is retried
			// too. It is kept across fetches and reset only by seek.
			if (cursor == null) {
				cursor = startCursor(client);
			}
			return client.getRecords(projectName, topicName, shardId, recordSchema, cursor, limit);
		});
		List<RecordEntry> records = result.getRecords();
		if (records != null) {
			buffer.addAll(records);
		}
		// A null next cursor keeps the old one, so the next fetch reads from the same position
		// again.
		if (result.getNextCursor() != null) {
			cursor = result.getNextCursor();
		}
		// Because fetch runs only on an empty buffer, this is true exactly when the call returned
		// no records.
		lastFetchEmpty = buffer.isEmpty();
		lastFetchTime = System.currentTimeMillis();
	}

	private String startCursor(DatahubClient client) {
		// The order of choice is a sought sequence, then a non-negative start time, then the
		// oldest record in the shard.
		if (seekSequence >= 0) {
			return client.getCursor(projectName, topicName, shardId, CursorType.SEQUENCE, seekSequence).getCursor();
		} else if (startTimeInMs >= 0) {
			return client.getCursor(projectName, topicName, shardId, CursorType.SYSTEM_TIME, startTimeInMs).getCursor();
		}
		return client.getCursor(projectName, topicName, shardId, CursorType.OLDEST).getCursor();
	}

	private <T> T withRetry(String action, Supplier<T> call) throws IOException {
		long start = System.currentTimeMillis();
		while (true) {
			try {
				return call.get();
			} catch (DatahubClientException e) {
				// Only DatahubClientException is retried; other exceptions pass straight out.
				// Example: retryTimeout 1,800,000 with retryInterval 1000 allows about 1800
				// attempts before the IOException.
				if (System.currentTimeMillis() - start >= retryTimeout) {
					throw new IOException(String.format("Failed to %s for shard %s of %s/%s within %d ms: %s",
							action, shardId, projectName, topicName, retryTimeout, e.getMessage()), e);
				}
				LOG.warn("Job {} subscription {}: failed to {} for shard {} of {}/{}, retrying in {} ms",
						jobId, subId, action, shardId, projectName, topicName, retryInterval, e);
				try {
					Thread.sleep(retryInterval);
				} catch (InterruptedException ie) {
					// The interrupt flag is restored before throwing so that callers can still see
					// it.
					Thread.currentThread().interrupt();
					throw new InterruptedIOException("Interrupted while retrying to " + action + " for shard " + shardId);
				}
			}
		}
	}

	@Override
	public RecordEntry getMessage() {
		return message;
	}

	@Override
	public Long getProgress() {
		// This is -1 until something has been sought or read.
		return nextSequence;
	}

	@Override
	public boolean isEnd() {
		return end;
	}

	@Override
	public void close() {
		// Only logs; the provider and its client are left as they are.
		LOG.info("Job {} subscription {}: closed shard {} of {}/{} at sequence {}",
				jobId, subId, shardId, projectName, topicName, nextSequence);
	}
}
