/*
 * Builds a Flink parallel source that reads Datahub topic records, with a Long cursor per shard
 * split. It lists the topic's shards once, sorted by numeric id, and caches the list. Fresh starts
 * hand each subtask shard indices from SourceUtils.modAssign. Restores hand each subtask the
 * shards whose numeric id modulo parallelism equals its index, reusing saved cursors. createReader
 * builds a DatahubRecordReader that gets the shard count, the tuning values set on this function
 * and a shared client provider.
 */
package com.alibaba.ververica.connectors.datahub.source;

import com.alibaba.ververica.connectors.common.source.AbstractDynamicParallelSource;
import com.alibaba.ververica.connectors.common.source.SourceUtils;
import com.alibaba.ververica.connectors.common.source.reader.RecordReader;
import com.alibaba.ververica.connectors.datahub.DatahubClientProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.core.io.InputSplit;
import org.apache.flink.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.datahub.com.aliyun.datahub.client.auth.AliyunAccount;
import shaded.datahub.com.aliyun.datahub.client.common.DatahubConfig;
import shaded.datahub.com.aliyun.datahub.client.model.CompressType;
import shaded.datahub.com.aliyun.datahub.client.model.ListShardResult;
import shaded.datahub.com.aliyun.datahub.client.model.RecordEntry;
import shaded.datahub.com.aliyun.datahub.client.model.ShardEntry;

/**
 * The Long type argument is the per-split progress cursor that
 * reAssignInputSplitsForCurrentSubTask restores from state.
 */
public class DatahubSourceFunction extends AbstractDynamicParallelSource<RecordEntry, Long> {

	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerFactory.getLogger(DatahubSourceFunction.class);

	private String endpoint;
	private String projectName;
	private String topicName;
	private String subId;
	private String accessId = null;
	private String accessKey = null;
	private Configuration properties;
	private long startTimeInMs;
	private long stopTimeInMs;

	private int requestTimeout = 30000;             // 30s
	private int maxFetchSize = 50;
	private int maxBufferSize = 50;
	private int retryInterval = 1000;               // 1s
	private int retryTimeout = 1800000;             // 30m
	private int fetchLatestDelay = 500;             // 500ms

	/**
	 * Transient, so it is not serialized with the function; getPartitionList recreates it whenever
	 * it is null.
	 */
	private transient DatahubClientProvider clientProvider;
	/**
	 * Shard ids sorted numerically and filled lazily by initShardsList; a null or empty list is
	 * treated as not yet loaded.
	 */
	private List<String> initShardsList;
	private CompressType compressType;

	public DatahubSourceFunction(
			String endpoint,
			String projectName,
			String topicName,
			String subId,
			String accessId,
			String accessKey,
			long startTimeInMs,
			long stopTimeInMs) {
		this(endpoint, projectName, topicName, subId, accessId, accessKey, new Configuration(), startTimeInMs, stopTimeInMs);
	}

	public DatahubSourceFunction(
			String endpoint,
			String projectName,
			String topicName,
			String subId,
			String accessId,
			String accessKey,
			Configuration properties,
			long startTimeInMs,
			long stopTimeInMs) {
		this.endpoint = endpoint;
		this.projectName = projectName;
		this.topicName = topicName;
		this.subId = subId;
		this.accessId = accessId;
		this.accessKey = accessKey;
		this.startTimeInMs = startTimeInMs;
		this.stopTimeInMs = stopTimeInMs;
		this.properties = properties;
		this.clientProvider = createProvider();
	}

	public void setRequestTimeout(int requestTimeout) {
		this.requestTimeout = requestTimeout;
	}

	public void setMaxFetchSize(int maxFetchSize) {
		this.maxFetchSize = maxFetchSize;
	}

	public void setMaxBufferSize(int maxBufferSize) {
		this.maxBufferSize = maxBufferSize;
	}

	public void setRetryInterval(int retryInterval) {
		this.retryInterval = retryInterval;
	}

	public void setRetryTimeout(int retryTimeout) {
		this.retryTimeout = retryTimeout;
	}

	public void setFetchLatestDelay(int fetchLatestDelay) {
		this.fetchLatestDelay = fetchLatestDelay;
	}

	public void setCompressType(CompressType compressType) {
		this.compressType = compressType;
	}

	@Override
	public void open(Configuration config) throws IOException {
		// These two keys are written before super.open(config), so they are already in the
		// configuration the base class receives.
		config.setInteger("yarn.app.blink.source.buffer-len", 1024);
		config.setInteger("yarn.app.blink.source.idle-interval", 1);
		super.open(config);
	}

	@Override
	public RecordReader<RecordEntry, Long> createReader(Configuration config) throws IOException {
		// Loads the shard list first because the reader is built with its size.
		initShardsList();
		DatahubRecordReader reader;

		// Explicit credentials are used only when both id and key are non-blank; otherwise the
		// reader gets the properties configuration instead.
		if (!StringUtils.isNullOrWhitespaceOnly(accessId) && !StringUtils.isNullOrWhitespaceOnly(accessKey)) {
			reader = new DatahubRecordReader(
					endpoint, projectName, topicName, subId, accessId, accessKey,
					initShardsList.size(), startTimeInMs, stopTimeInMs);
		} else {
			reader = new DatahubRecordReader(
					endpoint, projectName, topicName, subId, properties,
					initShardsList.size(), startTimeInMs, stopTimeInMs);
		}

		// Every tuning value, including the cached client provider and the job id from the runtime
		// context, is copied onto the reader before it is returned.
		reader.setRequestTimeout(requestTimeout)
				.setMaxFetchSize(maxFetchSize)
				.setMaxBufferSize(maxBufferSize)
				.setRetryInterval(retryInterval)
				.setRetryTimeout(retryTimeout)
				.setFetchLatestDelay(fetchLatestDelay)
				.setClientProvider(clientProvider)
				.setCompressType(compressType)
				.setJobId(getRuntimeContext().getJobId().toString());

		return reader;
	}

	@Override
	public InputSplit[] createInputSplitsForCurrentSubTask(int numberOfParallelSubTasks, int indexOfThisSubTask) throws IOException {
		initShardsList();
		int totalPartitionCount = initShardsList.size();
		String partitionKey = "datahub-" + projectName + ":" + topicName;
		// The returned values are positions in the sorted initShardsList, not shard ids.
		List<Integer> subscribedShardIndexList = SourceUtils.modAssign(
				partitionKey, numberOfParallelSubTasks, indexOfThisSubTask, totalPartitionCount);

		DatahubShardInputSplit[] inputSplits = new DatahubShardInputSplit[subscribedShardIndexList.size()];
		int i = 0;
		for (Integer shardIndex : subscribedShardIndexList) {
			// Each split keeps both the position and the shard id found at that position.
			inputSplits[i++] = new DatahubShardInputSplit(shardIndex, initShardsList.get(shardIndex));
		}

		return inputSplits;
	}

	/**
	 * On restore, each shard this subtask owns resumes from its saved cursor if the state holds a
	 * split for it; otherwise it starts as a new split.
	 */
	@Override
	public List<Tuple2<InputSplit, Long>> reAssignInputSplitsForCurrentSubTask(
			int numberOfParallelSubTasks,
			int indexOfThisSubTask,
			List<InnerProgress<Long>> allSplitsInState) throws IOException {
		initShardsList();
		List<Tuple2<InputSplit, Long>> initProgress = new ArrayList<>();

		// shard ids assigned to this subtask by shard id modulo parallelism
		List<String> subscribedPartitions = modAssign(numberOfParallelSubTasks, indexOfThisSubTask);

		for (String shard : subscribedPartitions) {
			boolean existBefore = false;
			for (InnerProgress<Long> progress : allSplitsInState) {
				DatahubShardInputSplit split = (DatahubShardInputSplit) progress.getInputSplit();
				// Ids are compared as integers, so a saved id "01" matches the listed id "1".
				if (Integer.parseInt(shard) == Integer.parseInt(split.getShardId())) {
					logger.info("Current subTask [{}], split [{}], progress: [{}]",
							indexOfThisSubTask, shard, progress.getCursor());
					initProgress.add(Tuple2.of(progress.getInputSplit(), progress.getCursor()));
					existBefore = true;
					break;
				}
			}

			if (!existBefore) {
				// Here the split index is the parsed shard id itself, not its position in the
				// sorted list.
				DatahubShardInputSplit inputSplit = new DatahubShardInputSplit(Integer.parseInt(shard), shard);
				logger.info("Current subTask [{}], new split [{}]", indexOfThisSubTask, inputSplit);
				// A cursor of -1 marks a shard with no saved progress.
				initProgress.add(Tuple2.of(inputSplit, -1L));
			}
		}

		return initProgress;
	}

	private void initShardsList() {
		// Listing failures are logged and rethrown unchecked, so createReader and the split
		// methods fail immediately rather than run without shards.
		if (null == initShardsList || initShardsList.size() == 0) {
			try {
				initShardsList = getPartitionList();
			} catch (Exception e) {
				logger.error("init shard list failed", e);
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public List<String> getPartitionList() throws Exception {
		List<String> shardIds = new ArrayList<>();
		// After deserialization the transient provider is null, so it is rebuilt from the
		// serialized endpoint and credentials.
		if (null == clientProvider) {
			clientProvider = createProvider();
		}

		//get all shards
		ListShardResult shardResult = clientProvider.getClient().listShard(projectName, topicName);
		for (ShardEntry shardEntry : shardResult.getShards()) {
			shardIds.add(shardEntry.getShardId());
		}

		// The sort is numeric, so "2" comes before "10", where string order would reverse them; a
		// non-numeric id throws NumberFormatException.
		shardIds.sort(Comparator.comparingInt(Integer::parseInt));
		return shardIds;
	}

	private List<String> modAssign(int consumerCount, int consumerIndex) {
		List<String> assignedShards = new LinkedList<>();

		for (String shard : initShardsList) {
			// Example: shards 0 to 4, consumerCount 2 and consumerIndex 1 give shards 1 and 3; a
			// consumerCount of 0 throws ArithmeticException.
			if (Integer.parseInt(shard) % consumerCount == consumerIndex) {
				assignedShards.add(shard);
			}
		}

		return assignedShards;
	}

	@Override
	public String toString() {
		return String.format("%s:%s:%s", getClass().getSimpleName(), projectName, topicName);
	}

	private DatahubClientProvider createProvider() {
		// The account is built from accessId and accessKey even when they are null or blank;
		// properties is also handed to the provider.
		DatahubConfig datahubConfig =
				new DatahubConfig(endpoint, new AliyunAccount(accessId, accessKey));
		return new DatahubClientProvider(accessId, accessKey, datahubConfig, properties);
	}
}
