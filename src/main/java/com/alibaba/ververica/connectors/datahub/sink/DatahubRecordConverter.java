package com.alibaba.ververica.connectors.datahub.sink;

import com.alibaba.ververica.connectors.common.sink.converter.RecordConverter;

import shaded.datahub.com.aliyun.datahub.client.model.RecordEntry;

/** Interface for converting the records in flink type to datahub record entries. */
public interface DatahubRecordConverter<T> extends RecordConverter<T, RecordEntry> {
    /**
     * Raw type shared by every caller; it passes RecordEntry values through unchanged, so it fits
     * only a sink whose input is already RecordEntry.
     */
    DatahubRecordConverter CONVERTER = new NoOpDatahubRecordConverter();

    /** No operation datahub converter. */
    class NoOpDatahubRecordConverter implements DatahubRecordConverter<RecordEntry> {

        private static final long serialVersionUID = 1L;

        @Override
        public RecordEntry convert(RecordEntry record) {
            // The same instance is returned, not a copy.
            return record;
        }
    }
}
