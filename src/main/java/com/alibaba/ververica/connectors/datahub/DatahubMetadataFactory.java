/*
 * Gives the connector's properties identifier and reports that the connector is not bundled with
 * the runtime.
 */
package com.alibaba.ververica.connectors.datahub;

import com.alibaba.ververica.connectors.common.meta.ConnectorMetadataFactory;

/**
 * Metadata factory for datahub connectors.
 */
public class DatahubMetadataFactory implements ConnectorMetadataFactory {

	@Override
	public String propertiesIdentifier() {
		return "ververica-connector-datahub";
	}

	@Override
	public Boolean runtimeBundled() {
		return false;
	}
}
