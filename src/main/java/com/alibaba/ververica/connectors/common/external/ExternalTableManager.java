package com.alibaba.ververica.connectors.common.external;

import java.util.Map;

import org.apache.flink.table.catalog.ResolvedCatalogTable;

/** Creates and drops the external-system table behind a Flink table, found by identifier. */
public interface ExternalTableManager {

	/** The connector identifier this manager serves. */
	String identifier();

	/** Creates the external table and returns where it is and the options to replace. */
	ExternalTableSpec create(ResolvedCatalogTable resolvedCatalogTable);

	/** Drops the external table created for the spec. */
	void drop(ExternalTableSpec externalTableSpec, Map<String, String> tableProperties);
}
