package com.alibaba.ververica.connectors.common.meta;

/** Describes a connector's artifact to the hosting platform. */
public interface ConnectorMetadataFactory {

	/** The artifact id whose pom.properties describe the connector. */
	String propertiesIdentifier();

	/** Whether the connector ships with the runtime. */
	Boolean runtimeBundled();
}
