/*
 * Buffers converted records into batches and sends them to a Datahub topic through a
 * DatahubProducer, retrying failed sends until a time limit. writeRecord converts each record and
 * hands it to a TopicWriter, which puts it in one batch per shard when a hash field is available,
 * or else in one shared batch. It submits a batch to a BatchWriter once the batch is large, full
 * or old enough. In sync mode the submitting thread sends the batch itself; in async mode each
 * AsyncBatchWriter owns a bounded RecordBatchQueue drained by its own thread. A timer thread also
 * flushes ready batches under the same batchLock, and sync forces out every batch and waits for
 * the async queues to drain. open must run once before any write, and close cancels the timer,
 * syncs, then closes the writers, producer and converter.
 */
package com.alibaba.ververica.connectors.datahub.sink;

import com.alibaba.ververica.connectors.common.MetricUtils;
import com.alibaba.ververica.connectors.common.errorcode.ConnectorErrors;
import com.alibaba.ververica.connectors.common.exception.ConnectorException;
import com.alibaba.ververica.connectors.common.exception.ErrorUtils;
import com.alibaba.ververica.connectors.common.metrics.SimpleGauge;
import com.alibaba.ververica.connectors.common.sink.HasRetryTimeout;
import com.alibaba.ververica.connectors.common.sink.Syncable;
import com.alibaba.ververica.connectors.common.sink.converter.RecordConverter;
import com.alibaba.ververica.connectors.datahub.DatahubUtils;
import com.alibaba.ververica.sts.fetcher.StsFetcher;
import com.alibaba.ververica.sts.fetcher.entity.StsCredential;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.flink.annotation.VisibleForTesting;
import org.apache.flink.api.common.io.RichOutputFormat;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.metrics.Gauge;
import org.apache.flink.metrics.Meter;
import org.apache.flink.util.Preconditions;
import org.apache.flink.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.datahub.com.aliyun.datahub.client.exception.DatahubClientException;
import shaded.datahub.com.aliyun.datahub.client.model.BlobRecordData;
import shaded.datahub.com.aliyun.datahub.client.model.CompressType;
import shaded.datahub.com.aliyun.datahub.client.model.RecordEntry;
import shaded.datahub.com.aliyun.datahub.client.model.RecordType;
import shaded.datahub.com.aliyun.datahub.clientlibrary.config.ProducerConfig;
import shaded.datahub.com.aliyun.datahub.clientlibrary.producer.DatahubProducer;

/**
 * An output format writing records to Datahub. Records are collected into batches which are
 * written with retries until a timeout is reached.
 */
public class DatahubOutputFormat<RECORD> extends RichOutputFormat<RECORD>
        implements Syncable, HasRetryTimeout {

    private static final long serialVersionUID = 1L;

    private static final String DEFAULT_OUTPUT_FORMAT_NAME = "datahub";
    /**
     * Capacity of each async writer's RecordBatchQueue; once this many batches are waiting,
     * submitting blocks.
     */
    private static final int DEFAULT_ASYNC_QUEUE_SIZE = 4;
    private static final int DEFAULT_BATCH_COUNT = 500;
    /**
     * Byte limit for one batch, 1 MiB; isReady compares the batch's byte count plus 6 against it.
     */
    private static final int DEFAULT_BATCH_SIZE = 1024 * 1024;
    /**
     * Interval in ms for the timer flush, and also the age at which a batch becomes ready.
     */
    private static final int DEFAULT_FLUSH_INTERVAL = 10 * 1000;
    /**
     * Total time in ms that one send may keep retrying, 30 minutes by default.
     */
    private static final int DEFAULT_RETRY_TIMEOUT = 30 * 60 * 1000;
    private static final int DEFAULT_RETRY_INTERVAL = 1000;
    private static final int DEFAULT_REQUEST_TIMEOUT = 30 * 1000;
    private static final int DEFAULT_ASYNC_WRITER_NUM = 4;
    /**
     * Name of the gauge registered under the group named by getName; it reports the share of
     * records dropped as duplicates by primary key.
     */
    private static final String DUPLICATE_RATIO = "dup_ratio";

    private static final Logger LOG = LoggerFactory.getLogger(DatahubOutputFormat.class);

    // output format name
    protected String name = DEFAULT_OUTPUT_FORMAT_NAME;

    // datahub configs
    protected String endpoint;
    protected String projectName;
    protected String topicName;
    protected String accessKey;
    protected String accessId;
    protected int schemaVersion;
    private Configuration properties;

    // datahub runtime config
    protected boolean doHash = false;
    protected boolean async = false;
    protected boolean mergeBlob = false;
    protected int asyncWriterNum = DEFAULT_ASYNC_WRITER_NUM;
    protected int asyncQueueSize = DEFAULT_ASYNC_QUEUE_SIZE;
    protected int batchSize = DEFAULT_BATCH_SIZE;
    protected int batchCount = DEFAULT_BATCH_COUNT;
    protected int flushInterval = DEFAULT_FLUSH_INTERVAL;
    protected int requestTimeout = DEFAULT_REQUEST_TIMEOUT;
    protected int retryTimeout = DEFAULT_RETRY_TIMEOUT;
    protected int retryInterval = DEFAULT_RETRY_INTERVAL;
    /**
     * Bytes placed between blob payloads when several records are merged into one.
     */
    protected byte[] lineDelimiter = DatahubUtils.DEFAULT_LINE_SEPARATOR.getBytes(StandardCharsets.UTF_8);

    protected RecordConverter<RECORD, RecordEntry> recordConverter;
    /**
     * May be null. Code checks it before use, except hashRecord and the primary-key path in
     * RecordBatch.add, which run only when doHash or filterPk is true, and both of those require a
     * non-null getter.
     */
    protected RecordPropertyGetter recordPropertyGetter;

    // metric
    protected Meter outTps;
    protected Meter outBps;
    protected SimpleGauge latencyGauge;
    /**
     * Set in open; doWrite reports to it only for batches that filter by primary key.
     */
    protected DoubleGauge dupRatioGauge;

    /** post-derived parameter */
    protected List<String> shardIdList = new ArrayList<>();

    protected transient ProducerConfig producerConfig;
    protected transient DatahubProducer producer;
    protected transient TopicWriter topicWriter;
    protected transient Timer flusher;
    /**
     * Set by the timer thread when a periodic flush throws, and volatile so the task thread sees
     * it. Nothing here clears it, so after one failure every later writeRecord throws.
     */
    protected transient volatile Exception flushException = null;
    private CompressType compressType;

    /** The simple double gauge */
    public class DoubleGauge implements Gauge<Double> {
        private double value;

        void report(long value) {
            this.value = value;
        }

        void report(double value) {
            this.value = value;
        }

        @Override
        public Double getValue() {
            return value;
        }
    }

    /**
     * Used when both access id and key are given; properties stays null until configure sets it.
     */
    public DatahubOutputFormat(
            String endpoint,
            String projectName,
            String topicName,
            String accessId,
            String accessKey,
            int schemaVersion,
            RecordConverter<RECORD, RecordEntry> recordConverter) {
        this.endpoint = endpoint;
        this.projectName = projectName;
        this.topicName = topicName;
        this.accessKey = accessKey;
        this.accessId = accessId;
        this.schemaVersion = schemaVersion;
        this.recordConverter = recordConverter;
    }

    /**
     * Used when credentials come from STS; createProducerConfig passes these properties to the STS
     * fetcher.
     */
    public DatahubOutputFormat(
            String endpoint,
            String projectName,
            String topicName,
            int schemaVersion,
            Configuration properties,
            RecordConverter<RECORD, RecordEntry> recordConverter) {
        this.endpoint = endpoint;
        this.projectName = projectName;
        this.topicName = topicName;
        this.schemaVersion = schemaVersion;
        this.properties = properties;
        this.recordConverter = recordConverter;
    }

    /**
     * Runs flush(false) on a named timer thread, first after flushInterval ms and then every
     * flushInterval ms, so a batch older than flushInterval is sent even when no new record
     * arrives. Exceptions are caught so the timer keeps running, and are stored for writeRecord to
     * rethrow.
     */
    protected void scheduleFlusher() {
        flusher = new Timer(getName() + ".buffer.flusher");
        flusher.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            topicWriter.flush(false);
                        } catch (Exception e) {
                            LOG.error("flush buffer failed", e);
                            flushException = e;
                        }
                    }
                },
                flushInterval,
                flushInterval);
    }

    /**
     * These setters only change fields. async, asyncWriterNum, asyncQueueSize and compressType are
     * read when open builds the producer and writers, so they must be set before open.
     */
    public DatahubOutputFormat setName(String name) {
        this.name = name;
        return this;
    }

    public DatahubOutputFormat setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
        return this;
    }

    public DatahubOutputFormat setLineDelimiter(byte[] lineDelimiter) {
        this.lineDelimiter = lineDelimiter;
        return this;
    }

    public DatahubOutputFormat setBatchSize(int batchSize) {
        this.batchSize = batchSize;
        return this;
    }

    public DatahubOutputFormat setBatchCount(int batchCount) {
        this.batchCount = batchCount;
        return this;
    }

    public DatahubOutputFormat setFlushInterval(int flushInterval) {
        this.flushInterval = flushInterval;
        return this;
    }

    public DatahubOutputFormat setRetryTimeout(int retryTimeout) {
        this.retryTimeout = retryTimeout;
        return this;
    }

    public DatahubOutputFormat setRetryInterval(int retryInterval) {
        this.retryInterval = retryInterval;
        return this;
    }

    public DatahubOutputFormat setRecordPropertyGetter(RecordPropertyGetter recordPropertyGetter) {
        this.recordPropertyGetter = recordPropertyGetter;
        return this;
    }

    public DatahubOutputFormat setAsync(boolean async) {
        this.async = async;
        return this;
    }

    public DatahubOutputFormat setAsyncWriterNum(int asyncWriterNum) {
        this.asyncWriterNum = asyncWriterNum;
        return this;
    }

    public DatahubOutputFormat setAsyncQueueSize(int asyncQueueSize) {
        this.asyncQueueSize = asyncQueueSize;
        return this;
    }

    public DatahubOutputFormat setCompressType(CompressType compressType) {
        this.compressType = compressType;
        return this;
    }

    /**
     * Builds the producer's config from either the given keys or STS credentials, then applies the
     * user agent, compression and timeouts.
     */
    protected ProducerConfig createProducerConfig() {
        ProducerConfig config;
        // Without both keys, the producer writes with an STS credential fetched from the options.
        if (StringUtils.isNullOrWhitespaceOnly(accessId) || StringUtils.isNullOrWhitespaceOnly(accessKey)) {
            StsCredential credential = StsFetcher.getStsCredentialViaEnv(properties.toMap());
            config = new ProducerConfig(endpoint, credential.getAccessKeyId(),
                    credential.getAccessKeySecret(), credential.getSecurityToken());
        } else {
            config = new ProducerConfig(endpoint, accessId, accessKey);
        }
        config.setUserAgent(DatahubUtils.DATAHUB_USER_AGENT);
        // requestTimeout in ms serves as both the read and the connect timeout.
        config.getHttpConfig()
                .setCompressType(compressType)
                .setReadTimeout(requestTimeout)
                .setConnTimeout(requestTimeout);
        return config;
    }

    /**
     * Runs once per instance: a second call throws because producerConfig stays set, and close
     * does not clear it. The order of steps matters. TopicWriter's constructor reads doHash, async
     * and asyncWriterNum, and each BatchWriter reads mergeBlob, so these must be settled before
     * the writer is built.
     */
    @Override
    public void open(int taskNumber, int numTasks) throws IOException {
        recordConverter.open(getRuntimeContext(), properties);
        if (producerConfig == null) {
            producerConfig = createProducerConfig();
            if (producer == null) {
                producer = new DatahubProducer(projectName, topicName, producerConfig);
            }
            // Shards are fetched from the service at open; the hash batches stay tied to these
            // shards for the life of the writer.
            this.shardIdList = producer.getActiveShardList();
            // Merging stays on only if it was already on and the topic holds blob records.
            this.mergeBlob =
                    mergeBlob && producer.getTopicMeta().getRecordType() == RecordType.BLOB;
            this.doHash =
                    (recordPropertyGetter != null) && recordPropertyGetter.hasHashField();
            // Clamped to between 1 and the shard count. For example, 4 requested with 2 shards
            // gives 2, and 0 requested gives 1. With no shards, TopicWriter's precondition fails.
            this.asyncWriterNum = Math.max(1, Math.min(asyncWriterNum, shardIdList.size()));

            if (topicWriter == null) {
                topicWriter = new TopicWriter(shardIdList);
                topicWriter.open();
                outTps = MetricUtils.registerNumRecordsOutRate(getRuntimeContext());
                outBps = MetricUtils.registerNumBytesOutRate(getRuntimeContext(), getName());
                latencyGauge = MetricUtils.registerCurrentSendTime(getRuntimeContext());
                dupRatioGauge =
                        getRuntimeContext()
                                .getMetricGroup()
                                .addGroup(getName())
                                .gauge(DUPLICATE_RATIO, new DoubleGauge());
                // A flushInterval of 0 schedules no timer. Every batch is then ready at once in
                // isReady, so each write sends its batch immediately.
                if (flushInterval > 0) {
                    scheduleFlusher();
                }

                LOG.info(
                        "open output format with\nproject: {}\ntopic: {}\ndoHash: {}\nasync: {}\nasyncWriterNum: {}\nasyncQueueSize: {}\nbatchSize: {} B\nbatchCount: {}\nflushInterval: {} ms\nrequestTimeout: {} ms\nretryTimeout: {} ms\nretryInterval: {} ms\nschemaVersion: {}\n",
                        projectName,
                        topicName,
                        doHash,
                        async,
                        asyncWriterNum,
                        asyncQueueSize,
                        batchSize,
                        batchCount,
                        flushInterval,
                        requestTimeout,
                        retryTimeout,
                        retryInterval,
                        schemaVersion);
            } else {
                throw new IOException("topic writer is not null, not expected!");
            }
        } else {
            throw new IOException("producerConfig is not null, not expected!");
        }
    }

    @Override
    public long getRetryTimeout() {
        return retryTimeout;
    }

    @VisibleForTesting
    public long getRequestTimeout() {
        return requestTimeout;
    }

    @Override
    public void sync() throws IOException {
        // Does nothing before open or after close, because topicWriter is null then; an
        // interrupted wait surfaces as an IOException.
        try {
            if (topicWriter != null) {
                topicWriter.sync();
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /**
     * Rethrows any earlier timer flush failure before taking new input. A record that the
     * converter maps to null is dropped without error.
     */
    @Override
    public void writeRecord(RECORD record) throws IOException {
        if (null != flushException) {
            throw new IOException(flushException);
        }
        RecordEntry recordEntry = recordConverter.convert(record);
        if (recordEntry == null) {
            return;
        }
        topicWriter.write(recordEntry);
    }

    public String getName() {
        return name;
    }

    @Override
    public void configure(Configuration configuration) {
        this.properties = configuration;
    }

    @Override
    public void close() throws IOException {
        // The timer is cancelled first so it cannot flush at the same time as the sync below. Each
        // later step has its own guard, so one failure does not skip closing the rest. A failed
        // sync is thrown once the rest is closed.
        Throwable syncError = null;
        try {
            if (flusher != null) {
                flusher.cancel();
                flusher = null;
            }
        } catch (Throwable e) {
            LOG.warn("flusher cancel error in close", e);
        }
        try {
            sync();
        } catch (Throwable e) {
            LOG.warn("sync error in close", e);
            syncError = e;
        }
        if (topicWriter != null) {
            try {
                topicWriter.close();
                topicWriter = null;
            } catch (Throwable e) {
                LOG.warn("topicWriter close error in close", e);
            }
        }
        if (producer != null) {
            try {
                producer.close();
                producer = null;
            } catch (Throwable e) {
                LOG.warn("producer close error in close", e);
            }
        }
        this.recordConverter.close();
        if (syncError != null) {
            throw new IOException("sync error in close", syncError);
        }
        LOG.info("Close datahub output format successfully");
    }

    /** TopicWriter implement batch wide-write to datahub! */
    public class TopicWriter {

        /**
         * Holds one batch per shard when hashing, in the order of the shard list, or else a single
         * batch with no shard. submit replaces entries in place.
         */
        private List<RecordBatch> batches = new ArrayList<>();
        private List<BatchWriter> writers = new ArrayList<>();
        /**
         * Guards batches and roundRobinIndex, since writeRecord and the timer thread both call
         * into this writer. In async mode the queue offer happens while this lock is held, so a
         * full queue also stalls the other thread.
         */
        private final Object batchLock = new Object();
        /**
         * Starts at a random value; submit advances it for each round-robin batch.
         */
        private int roundRobinIndex = Math.abs(new Random().nextInt());

        /**
         * Builds the batches and writers from the outer fields settled in open; the shard list
         * must not be empty.
         */
        TopicWriter(List<String> shardList) {
            Preconditions.checkArgument(!shardList.isEmpty(), "Shard list must not be empty");
            if (doHash) {
                for (int i = 0; i < shardList.size(); i++) {
                    batches.add(new RecordBatch(shardList.get(i)));
                }
            } else {
                batches.add(new RecordBatch());
            }

            if (async) {
                for (int i = 0; i < asyncWriterNum; i++) {
                    writers.add(new AsyncBatchWriter(i));
                }
            } else {
                writers.add(new BatchWriter());
            }
        }

        /**
         * Starts the writer threads in async mode; this is a no-op for the sync writer.
         */
        public void open() {
            writers.forEach(BatchWriter::start);
        }

        /**
         * Writers are stopped even when the final sync throws, so no writer thread is left
         * running.
         */
        public void close() throws IOException, InterruptedException {
            try {
                this.sync();
            } finally {
                writers.forEach(BatchWriter::stop);
            }
        }

        /**
         * Submits each ready batch, or every batch when force is true. A submitted empty batch is
         * accepted by the writer, but doWrite returns at once without sending.
         */
        void flush(boolean force) throws IOException {
            synchronized (batchLock) {
                for (int i = 0; i < batches.size(); i++) {
                    RecordBatch batch = batches.get(i);
                    if (batch.isReady() || force) {
                        submit(i);
                    }
                }
            }
        }

        // sync means flusher all the pending record
        public void sync() throws IOException, InterruptedException {
            // Forces out every batch, including ones that are not ready. In async mode it then
            // waits until each writer's queue has drained, and throws if that writer has failed.
            flush(true);
            // Only async writers have queues to wait on; a sync writer has already sent everything
            // inside flush.
            if (async) {
                for (BatchWriter writer : writers) {
                    writer.waitAllFlushed();
                }
            }
        }

        /**
         * The hash is computed outside the lock. Adding the record and, if the batch became ready,
         * submitting it both happen under batchLock, so the timer cannot submit the same batch at
         * the same moment.
         */
        public void write(RecordEntry recordEntry) throws IOException {
            int batchIndex = calcBatchIndex(recordEntry);
            synchronized (batchLock) {
                RecordBatch batch = batches.get(batchIndex);
                batch.add(recordEntry);
                // ready to flush
                if (batch.isReady()) {
                    submit(batchIndex);
                }
            }
        }

        public List<RecordBatch> getBatches() {
            return batches;
        }

        /**
         * Hands the batch to a writer and puts a fresh batch for the same shard in its slot, so
         * the submitted batch belongs to the writer from here on.
         */
        private void submit(int batchIndex) throws IOException {
            RecordBatch batch = batches.get(batchIndex);
            int writerIndex;
            if (batch.isRoundRobin()) {
                // Batches with no shard rotate over the writers; floorMod keeps the index in range
                // even after the counter wraps past Integer.MAX_VALUE. For example, with 4 writers
                // and a counter at 6, the next batch goes to writer 7 mod 4 = 3.
                writerIndex = Math.floorMod(++roundRobinIndex, writers.size());
            } else {
                // Each shard batch maps to a fixed writer, so sends for one shard go through one
                // queue in order. For example, with 6 shards and 4 writers, batch 5 goes to writer
                // 1.
                writerIndex = batchIndex % writers.size();
            }
            writers.get(writerIndex).write(batch);
            // reset a new recordBatch
            batches.set(batchIndex, new RecordBatch(batch.getShardId()));
        }

        /**
         * With a hash field and several shards, the hash selects the batch; for example, a hash of
         * 17 over 4 shards gives batch 1. Otherwise every record goes to batch 0.
         */
        private int calcBatchIndex(RecordEntry recordEntry) {
            if (doHash && batches.size() > 1) {
                return Math.abs(hashRecord(recordEntry) % batches.size());
            } else {
                return 0;
            }
        }

        /**
         * Hashes the string returned by the getter, with the sign bit masked off so the result is
         * never negative; a record without a hash field fails the write.
         */
        private int hashRecord(RecordEntry recordEntry) {
            String hashField = recordPropertyGetter.getHashField(recordEntry);
            if (hashField != null) {
                return hashField.hashCode() & Integer.MAX_VALUE;
            } else {
                throw new RuntimeException("cannot get hash field from record!");
            }
        }
    }

    /** Batch write implementation. */
    class BatchWriter {
        /**
         * Allocated only when merging blobs, with room for twice batchSize; it is reused for each
         * merge and reset after a successful one.
         */
        ByteArrayOutputStream buffer;

        /**
         * Reads mergeBlob, so it must be constructed after open has settled that flag.
         */
        BatchWriter() {
            if (mergeBlob) {
                buffer = new ByteArrayOutputStream(batchSize * 2);
            }
        }

        /**
         * In sync mode there is no thread, so start, stop and waitAllFlushed do nothing and write
         * sends on the caller's thread.
         */
        void start() {}

        void stop() {}

        void waitAllFlushed() throws InterruptedException, IOException {}

        /**
         * An interruption during the retry sleep surfaces as a RuntimeException, since callers
         * only declare IOException.
         */
        void write(RecordBatch recordBatch) throws IOException {
            try {
                doWrite(recordBatch);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Joins the blob payloads of all records into one record, with lineDelimiter between them;
         * for records "a", "b" and "c" and a delimiter "\n", the data becomes "a\nb\nc". Returns
         * null for no records, and returns a lone record unchanged without touching the buffer.
         */
        protected RecordEntry mergeBlobRecord(List<RecordEntry> records, ByteArrayOutputStream bos)
                throws IOException {

            if (records == null || records.size() == 0) {
                return null;
            }

            if (bos == null) {
                throw new IllegalArgumentException("invalid buffer");
            }

            if (records.size() == 1) {
                return records.get(0);
            }

            for (int i = 0; i < records.size(); i++) {
                if (i != 0) {
                    bos.write(lineDelimiter);
                }
                // Each record must carry BlobRecordData; open leaves merging on only for blob
                // topics.
                BlobRecordData recordData = (BlobRecordData) records.get(i).getRecordData();
                bos.write(recordData.getData());
            }

            RecordEntry mergedRecord = new RecordEntry();
            mergedRecord.setRecordData(new BlobRecordData(bos.toByteArray()));
            // The merged record takes a copy of the last record's attributes; the attributes of
            // earlier records are not kept.
            mergedRecord.setAttributes(
                    new HashMap<>(records.get(records.size() - 1).getAttributes()));
            // The mergeCount hook runs only when records were actually joined, so its count is at
            // least 2.
            mergeCount(records.size());
            return mergedRecord;
        }

        /**
         * Retries the merge after an IOException every retryInterval ms until more than
         * retryTimeout ms have passed since the first attempt, then rethrows.
         */
        protected RecordEntry mergeBlobRecord(List<RecordEntry> records)
                throws InterruptedException, IOException {
            if (records == null || records.isEmpty()) {
                return null;
            }

            long retryingTimeCost, startMerging = System.currentTimeMillis();
            while (true) {
                try {
                    RecordEntry recordEntry = mergeBlobRecord(records, buffer);
                    buffer.reset();
                    return recordEntry;
                } catch (IOException e) {
                    retryingTimeCost = System.currentTimeMillis() - startMerging;
                    if (retryingTimeCost > retryTimeout) {
                        LOG.error(
                                "Retrying cost [{}] ms, exceed timeout threshold [{}].",
                                retryingTimeCost,
                                retryTimeout);
                        throw e;
                    }
                    LOG.warn("Merge blocks failed, wait {} ms and retry", retryInterval, e);
                    Thread.sleep(retryInterval);
                }
            }
        }

        /**
         * Sends one batch and updates the metrics. A null or empty batch returns without sending
         * or touching the metrics.
         */
        protected void doWrite(RecordBatch recordBatch) throws IOException, InterruptedException {
            if (recordBatch == null || recordBatch.isEmpty()) {
                return;
            }

            List<RecordEntry> records = recordBatch.getRecords();
            if (records == null || records.isEmpty()) {
                return;
            }

            // Taken before merging, so the metrics and the duplicate ratio count the distinct
            // records in the batch, not the single merged record.
            final int recordNum = records.size();

            if (mergeBlob) {
                RecordEntry mergedRecord = mergeBlobRecord(records);
                records = Collections.singletonList(mergedRecord);
            }

            if (recordBatch.isFilterPk()) {
                long count = recordBatch.getCount();
                // Share of added records that a later record with the same key replaced; for
                // example, count 10 with 8 distinct keys gives (1 - 8/10) * 100 = 20.
                double dupRatio = (1.0 - 1.0 * recordNum / count) * 100;
                dupRatioGauge.report(dupRatio);
                if (LOG.isDebugEnabled()) {
                    LOG.debug(
                            "distinct count: {}, count: {}, duplicate ratio: {}",
                            recordNum,
                            count,
                            dupRatio);
                }
            }

            // Applied to the entries just before sending; when the batch was merged, only the
            // merged record is processed.
            if (recordPropertyGetter != null) {
                records.forEach(recordPropertyGetter::removeControlAttributes);
            }

            // start covers all retries, so both the timeout check and the latency gauge include
            // the time spent sleeping.
            long retryingTimeCost, start = System.currentTimeMillis();
            String shardId = recordBatch.getShardId();
            while (true) {
                try {
                    // Batches without a shard are sent without naming one; shard batches go to
                    // their own shard.
                    if (shardId == null) {
                        producer.send(records);
                    } else {
                        producer.send(shardId, records);
                    }
                    // Reports the number of entries actually sent, which is 1 when the batch was
                    // merged.
                    sendCount(records.size());
                } catch (DatahubClientException e) {
                    LOG.warn("Write record failed, wait {} ms and retry", retryInterval, e);
                    // The sleep comes before the timeout check, so giving up can happen up to one
                    // retryInterval after retryTimeout. Only DatahubClientException is retried;
                    // any other exception from send leaves at once.
                    Thread.sleep(retryInterval);
                    retryingTimeCost = System.currentTimeMillis() - start;
                    if (retryingTimeCost > retryTimeout) {
                        throw new IOException(
                                String.format(
                                        "Retrying cost [%d] ms, exceed timeout threshold [%d].",
                                        retryingTimeCost, retryTimeout));
                    }
                    continue;
                }
                break;
            }

            long end = System.currentTimeMillis();
            if (latencyGauge != null) {
                latencyGauge.report(end - start);
            }
            if (outTps != null) {
                outTps.markEvent(recordNum);
            }
            if (outBps != null) {
                // The byte metric uses getBufferSize, which adds 6 to a non-empty batch's byte
                // count.
                outBps.markEvent(recordBatch.getBufferSize());
            }
        }
    }

    /**
     * AsyncBatchWriter write batch asynchronous to datahub. With a bounded task queue, the client
     * sends task and be blocked when queue become full.
     */
    class AsyncBatchWriter extends BatchWriter {
        /**
         * Bounded to asyncQueueSize. The head batch stays in the queue while it is written, so
         * isEmpty turns true only after the write finishes.
         */
        private final RecordBatchQueue bufferQueue;
        private final Thread writeThread;
        /**
         * Monitor the writer thread notifies when its queue drains, waking waitAllFlushed.
         */
        private final Object emptyWaiter = new Object();

        private int writerIndex;
        /**
         * Failure of the writer thread; once set, write rejects new batches and waitAllFlushed
         * throws.
         */
        private volatile Exception exception = null;
        private volatile boolean stop = false;

        /**
         * Creates the thread but does not start it; TopicWriter.open calls start.
         */
        AsyncBatchWriter(int writerIndex) {
            super();
            this.writerIndex = writerIndex;
            bufferQueue = new RecordBatchQueue(asyncQueueSize);
            writeThread = new Thread(this::run, "writer-" + writerIndex);
        }

        @Override
        void start() {
            writeThread.start();
        }

        @Override
        void stop() {
            // Idempotent. The interrupt wakes the thread from a queue wait or a retry sleep, so it
            // sees stop and exits.
            if (!stop) {
                stop = true;
                writeThread.interrupt();
            }
        }

        @Override
        void waitAllFlushed() throws InterruptedException, IOException {
            // The wait is bounded to 100 ms so the loop rechecks the queue and the writer's
            // exception, even if no notify arrives. It returns when the queue is empty and throws
            // when the writer has failed.
            while (exception == null && !bufferQueue.isEmpty()) {
                synchronized (emptyWaiter) {
                    emptyWaiter.wait(100);
                }
            }
            if (exception != null) {
                throw new IOException(exception);
            }
        }

        @Override
        void write(RecordBatch recordBatch) {
            boolean success = false;
            try {
                while (!success && exception == null) {
                    success =
                            bufferQueue.offer(
                                    recordBatch, 1, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
            if (exception != null) {
                // Only the failure's message is passed on, not the exception itself.
                throw new RuntimeException(exception.getMessage());
            }
        }

        /**
         * Loop of the writer thread: peek at the head, send it, then remove it, so a batch counts
         * as pending until its send finishes. When idle, it waits up to a second for a batch. An
         * IOException from a send records the failure and ends the loop, while an interrupt is
         * swallowed and the stop flag decides whether to go on.
         */
        private void run() {
            LOG.info("writer-{} started", writerIndex);
            try {
                while (!stop) {
                    try {
                        RecordBatch recordBatch =
                                bufferQueue.peek();
                        if (recordBatch != null) {
                            doWrite(recordBatch);
                            bufferQueue.pop();
                        } else {
                            // A polled batch is kept as dummyFront, so the next peek returns it
                            // and it still counts in isEmpty while it is sent.
                            bufferQueue.waitEmpty(1, TimeUnit.SECONDS);
                        }

                        // Notifies after each step that leaves the queue empty, idle polls
                        // included, so waiters wake soon.
                        if (bufferQueue.isEmpty()) {
                            synchronized (emptyWaiter) {
                                emptyWaiter.notifyAll();
                            }
                        }
                    } catch (InterruptedException ignored) {
                    } catch (IOException e) {
                        // The failed batch is not popped and stays at the head when the loop ends.
                        exception = e;
                        stop = true;
                    }
                }
            } catch (Exception e) {
                // Any other exception also ends the thread and is reported to later write and
                // waitAllFlushed calls.
                LOG.error("writer-{} encounter an unexpected fail", writerIndex, e);
                exception = e;
            }
            stop = true;
            LOG.info("writer-{} stopped", writerIndex);
        }
    }

    /** RecordBatch to organize a record batch for flushing. */
    public class RecordBatch {

        /**
         * True when the batch has no shard, so submit rotates it over the writers.
         */
        private boolean roundRobin = true;
        private String shardId = null;
        /**
         * When the getter has a primary key, entries are kept per key, so a later record with the
         * same key replaces the earlier one.
         */
        private boolean filterPk;
        /**
         * Number of add calls, duplicates included; it differs from getRecordNum when filtering by
         * key.
         */
        private long count = 0;
        /**
         * Estimated bytes of the kept entries; the bytes of a replaced entry are subtracted.
         */
        private int bufferSize = 0;
        private List<RecordEntry> recordEntryList;
        private Map<String, RecordEntry> recordEntryMap;
        private Map<String, Integer> recordBytesMap;
        /**
         * Start of the batch's age, which isReady compares with flushInterval.
         */
        private long createTimestamp = System.currentTimeMillis();

        /**
         * Chooses map or list storage from the getter at creation; only the structure for that
         * mode is allocated, and the other stays null.
         */
        public RecordBatch() {
            filterPk =
                    (recordPropertyGetter != null) && recordPropertyGetter.hasPrimaryKey();
            if (filterPk) {
                recordEntryMap = new HashMap<>();
                recordBytesMap = new HashMap<>();
            } else {
                recordEntryList = new ArrayList<>();
            }
        }

        /**
         * Keeps the shard id, and round robin stays on only when it is null; submit uses this to
         * build the replacement batch.
         */
        public RecordBatch(String shardId) {
            this();
            this.shardId = shardId;
            roundRobin = shardId == null;
        }

        /**
         * Clears the entries, zeroes count and restarts the age.
         */
        public void reset() {
            if (recordEntryList != null) {
                recordEntryList.clear();
            }
            if (recordEntryMap != null) {
                recordEntryMap.clear();
            }
            if (recordBytesMap != null) {
                recordBytesMap.clear();
            }
            count = 0;
            createTimestamp = System.currentTimeMillis();
        }

        /**
         * The byte size comes from the getter when it offers one, else from
         * DatahubUtils.calcRecordBytes. For example, with key "k", adding 100 bytes and then 120
         * bytes for the same key leaves one entry, bufferSize 120 and count 2.
         */
        public void add(RecordEntry recordEntry) {
            int bytes =
                    (recordPropertyGetter != null) && recordPropertyGetter.hasRecordBytes()
                            ? recordPropertyGetter.getRecordBytes(recordEntry)
                            : DatahubUtils.calcRecordBytes(recordEntry);
            if (filterPk) {
                String pk = recordPropertyGetter.getPrimaryKey(recordEntry);
                Integer dupBytes = recordBytesMap.get(pk);
                bufferSize -= (dupBytes == null) ? 0 : dupBytes;
                recordEntryMap.put(pk, recordEntry);
                recordBytesMap.put(pk, bytes);
            } else {
                recordEntryList.add(recordEntry);
            }
            bufferSize += bytes;
            count += 1;
        }

        /**
         * Ready when the bytes plus 6 reach batchSize, when the kept entries reach batchCount, or
         * when the batch is at least flushInterval ms old. For example, with batchSize 1048576, a
         * batch of 1048570 bytes is ready. Age alone can make an empty batch ready.
         */
        public boolean isReady() {
            return bufferSize + 6 >= batchSize
                    || getRecordNum() >= batchCount
                    || System.currentTimeMillis() - createTimestamp >= flushInterval;
        }

        public boolean isRoundRobin() {
            return roundRobin;
        }

        public String getShardId() {
            return shardId;
        }

        /**
         * Counts kept entries, so records replaced by a duplicate key are not counted.
         */
        public int getRecordNum() {
            return filterPk ? recordEntryMap.size() : recordEntryList.size();
        }

        public long getCount() {
            return count;
        }

        public boolean isFilterPk() {
            return filterPk;
        }

        /**
         * With key filtering, returns a new list of the kept entries; otherwise returns the
         * batch's own list.
         */
        public List<RecordEntry> getRecords() {
            return filterPk ? new ArrayList<>(recordEntryMap.values()) : recordEntryList;
        }

        /**
         * Adds 6 to a non-empty batch, matching the margin in isReady; an empty batch reports 0.
         */
        public int getBufferSize() {
            return bufferSize == 0 ? 0 : bufferSize + 6;
        }

        /**
         * Based on add calls, so a batch is empty only if nothing was added since creation or
         * reset.
         */
        public boolean isEmpty() {
            return count == 0;
        }

        public long getCreateTimestamp() {
            return createTimestamp;
        }
    }

    /** Queue of a record batch waiting to be written. */
    public class RecordBatchQueue {

        /**
         * Batch taken from the queue by waitEmpty and held here, so peek and pop treat it as the
         * head. It is volatile since size and isEmpty are read from other threads.
         */
        private volatile RecordBatch dummyFront = null;
        private final LinkedBlockingQueue<RecordBatch> bufferQueue;

        public RecordBatchQueue(int capacity) {
            bufferQueue = new LinkedBlockingQueue<>(capacity);
        }

        /**
         * Counts the held batch too.
         */
        public int size() {
            return bufferQueue.size() + (dummyFront == null ? 0 : 1);
        }

        public boolean isEmpty() {
            return dummyFront == null && bufferQueue.isEmpty();
        }

        public RecordBatch peek() {
            return dummyFront == null ? bufferQueue.peek() : dummyFront;
        }

        public boolean offer(RecordBatch recordBatch, long timeout, TimeUnit unit)
                throws InterruptedException {
            return bufferQueue.offer(recordBatch, timeout, unit);
        }

        /**
         * Removes the held batch if there is one, otherwise the head of the queue.
         */
        public void pop() {
            if (dummyFront == null) {
                bufferQueue.poll();
            } else {
                dummyFront = null;
            }
        }

        /**
         * When nothing is held, waits up to the timeout for a batch and holds it; on a timeout,
         * nothing is held.
         */
        public void waitEmpty(long timeout, TimeUnit unit) throws InterruptedException {
            if (dummyFront == null) {
                dummyFront = bufferQueue.poll(timeout, unit);
            }
        }
    }

    /** Builder to create a DatahubOutputFormat. */
    public static class Builder<RECORD> {

        /**
         * Defaults match the output format's own defaults; build copies every value over.
         */
        private String name = DEFAULT_OUTPUT_FORMAT_NAME;
        private String endpoint;
        private String projectName;
        private String topicName;
        private String accessId;
        private String accessKey;
        private int schemaVersion;
        private int batchCount = DEFAULT_BATCH_COUNT;
        private int batchSize = DEFAULT_BATCH_SIZE;
        private int flushInterval = DEFAULT_FLUSH_INTERVAL;
        private int requestTimeout = DEFAULT_REQUEST_TIMEOUT;
        private int retryTimeout = DEFAULT_RETRY_TIMEOUT;
        private int retryInterval = DEFAULT_RETRY_INTERVAL;
        private boolean async = false;
        private int asyncWriterNum = DEFAULT_ASYNC_WRITER_NUM;
        private int asyncQueueSize = DEFAULT_ASYNC_QUEUE_SIZE;
        private Configuration properties;

        private RecordPropertyGetter recordPropertyGetter = null;
        private RecordConverter<RECORD, RecordEntry> recordConverter = null;
        private CompressType compressType;

        /**
         * Rejects null or blank strings; the error names the topicName set so far.
         */
        void checkUserParameter(String target, String key) {
            if (StringUtils.isNullOrWhitespaceOnly(target)) {
                ErrorUtils.throwException(
                        ConnectorErrors.INST.tableDDLConfigError(topicName, key));
            }
        }

        /**
         * Rejects negative values only, so zero passes.
         */
        void checkPositiveParameter(int target, String key) {
            if (target < 0) {
                ErrorUtils.throwException(
                        ConnectorErrors.INST.tableDDLConfigError(topicName, key));
            }
        }

        public Builder setName(String name) {
            checkUserParameter(name, "name");
            this.name = name;
            return this;
        }

        public Builder setEndpoint(String endpoint) {
            checkUserParameter(endpoint, "endpoint");
            this.endpoint = endpoint;
            return this;
        }

        public Builder setProjectName(String projectName) {
            checkUserParameter(projectName, "project");
            this.projectName = projectName;
            return this;
        }

        public Builder setTopicName(String topicName) {
            checkUserParameter(topicName, "topic");
            this.topicName = topicName;
            return this;
        }

        /**
         * When either key is blank at build time, STS credentials from the properties are used
         * instead.
         */
        public Builder setAccessId(String accessId) {
            this.accessId = accessId;
            return this;
        }

        public Builder setAccessKey(String accessKey) {
            this.accessKey = accessKey;
            return this;
        }

        public Builder setSchemaVersion(int schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder setRequestTimeout(int requestTimeout) {
            this.requestTimeout = requestTimeout;
            return this;
        }

        /**
         * Null is rejected; these properties reach the output format only when build picks the STS
         * constructor.
         */
        public Builder setProperties(Configuration properties) {
            if (properties == null) {
                ErrorUtils.throwException(
                        ConnectorErrors.INST.tableDDLConfigError(topicName, "properties"));
            }
            this.properties = properties;
            return this;
        }

        public Builder setBatchCount(int batchCount) {
            checkPositiveParameter(batchCount, "batchCount");
            this.batchCount = batchCount;
            return this;
        }

        public Builder setBatchSize(int batchSize) {
            checkPositiveParameter(batchSize, "batchSize");
            this.batchSize = batchSize;
            return this;
        }

        public Builder setFlushInterval(int flushInterval) {
            if (flushInterval < 0) {
                ErrorUtils.throwException(
                        ConnectorErrors.INST.tableDDLConfigError(topicName, "flushInterval"));
            }
            this.flushInterval = flushInterval;
            return this;
        }

        public Builder setRetryTimeout(int retryTimeout) {
            checkPositiveParameter(retryTimeout, "retryTimeout");
            this.retryTimeout = retryTimeout;
            return this;
        }

        public Builder setRetryInterval(int retryInterval) {
            checkPositiveParameter(retryInterval, "retryInterval");
            this.retryInterval = retryInterval;
            return this;
        }

        public Builder setAsync(boolean async) {
            this.async = async;
            return this;
        }

        public Builder setAsyncWriterNum(int asyncWriterNum) {
            checkPositiveParameter(asyncWriterNum, "asyncWriterNum");
            this.asyncWriterNum = asyncWriterNum;
            return this;
        }

        public Builder setAsyncQueueSize(int asyncQueueSize) {
            checkPositiveParameter(asyncQueueSize, "asyncQueueSize");
            this.asyncQueueSize = asyncQueueSize;
            return this;
        }

        public Builder setRecordPropertyGetter(RecordPropertyGetter recordPropertyGetter) {
            this.recordPropertyGetter = recordPropertyGetter;
            return this;
        }

        public Builder setRecordConverter(RecordConverter<RECORD, RecordEntry> recordConverter) {
            this.recordConverter = recordConverter;
            return this;
        }

        public Builder<RECORD> setCompressType(CompressType compressType) {
            this.compressType = compressType;
            return this;
        }

        /**
         * A converter is required; every other value falls back to the defaults above.
         */
        public DatahubOutputFormat<RECORD> build() {
            if (recordConverter == null) {
                throw new ConnectorException("Record converter must not be set");
            }

            DatahubOutputFormat<RECORD> outputFormat;
            // Same blank check as in createProducerConfig, so the constructor chosen here matches
            // the credential path that open takes.
            if (StringUtils.isNullOrWhitespaceOnly(accessId)
                    || StringUtils.isNullOrWhitespaceOnly(accessKey)) {
                outputFormat =
                        new DatahubOutputFormat<>(
                                endpoint,
                                projectName,
                                topicName,
                                schemaVersion,
                                properties,
                                recordConverter);
            } else {
                outputFormat =
                        new DatahubOutputFormat<>(
                                endpoint,
                                projectName,
                                topicName,
                                accessId,
                                accessKey,
                                schemaVersion,
                                recordConverter);
            }
            // Applies the remaining settings through the format's setters; open and the batches
            // read them from there.
            outputFormat
                    .setName(name)
                    .setRequestTimeout(requestTimeout)
                    .setBatchCount(batchCount)
                    .setBatchSize(batchSize)
                    .setFlushInterval(flushInterval)
                    .setRetryInterval(retryInterval)
                    .setRetryTimeout(retryTimeout)
                    .setAsync(async)
                    .setAsyncWriterNum(asyncWriterNum)
                    .setAsyncQueueSize(asyncQueueSize)
                    .setRecordPropertyGetter(recordPropertyGetter)
                    .setCompressType(compressType);
            return outputFormat;
        }
    }

    // hook called with the number of records merged into one blob record
    protected void mergeCount(int count) {}

    // hook called with the number of records sent to datahub
    protected void sendCount(int count) {}
}
