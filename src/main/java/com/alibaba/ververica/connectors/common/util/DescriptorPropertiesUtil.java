package com.alibaba.ververica.connectors.common.util;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.descriptors.DescriptorProperties;

/** Converts descriptor properties into a Flink configuration. */
public class DescriptorPropertiesUtil {

	private DescriptorPropertiesUtil() {
	}

	/** Returns a configuration holding every key and value of the descriptor properties. */
	public static Configuration toConfiguration(DescriptorProperties descriptorProperties) {
		// Keys are copied as spelled, with no case change, and values stay strings.
		return Configuration.fromMap(descriptorProperties.asMap());
	}
}
