/*
 * Marks one DataHub shard as a Flink input split by its split number and shard id. Equality and
 * the hash code use both values, so two splits for the same shard with different numbers are
 * distinct. DatahubRecordReader.open casts the split to this type and reads only the shard id.
 */
package com.alibaba.ververica.connectors.datahub.source;

import java.util.Objects;

import org.apache.flink.core.io.InputSplit;

/**
 * Input split standing for one DataHub shard.
 */
public class DatahubShardInputSplit implements InputSplit {

	private static final long serialVersionUID = 1L;

	private final int splitNumber;
	private final String shardId;

	public DatahubShardInputSplit(int splitNumber, String shardId) {
		this.splitNumber = splitNumber;
		this.shardId = shardId;
	}

	@Override
	public int getSplitNumber() {
		return splitNumber;
	}

	public String getShardId() {
		return shardId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DatahubShardInputSplit)) {
			return false;
		}
		DatahubShardInputSplit that = (DatahubShardInputSplit) o;
		return splitNumber == that.splitNumber && Objects.equals(shardId, that.shardId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(splitNumber, shardId);
	}

	@Override
	public String toString() {
		return "DatahubShardInputSplit{splitNumber=" + splitNumber + ", shardId=" + shardId + "}";
	}
}
