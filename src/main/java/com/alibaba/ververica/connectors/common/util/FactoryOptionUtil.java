package com.alibaba.ververica.connectors.common.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.table.factories.Factory;

/** Renames option keys to the spelling a factory declares them with. */
public class FactoryOptionUtil {

	private FactoryOptionUtil() {
	}

	/**
	 * Maps each key equal, ignoring case, to a required or optional option key of the factory onto
	 * that option's key; other keys are kept as they are.
	 */
	public static Map<String, String> normalizeOptionCaseAsFactory(
		Factory factory, Map<String, String> options) {
		Map<String, String> declaredKeys = new HashMap<>();
		for (ConfigOption<?> option : factory.requiredOptions()) {
			// Lower-cased with Locale.ROOT so the match doesn't depend on the JVM locale.
			declaredKeys.put(option.key().toLowerCase(Locale.ROOT), option.key());
		}
		for (ConfigOption<?> option : factory.optionalOptions()) {
			// An optional key that lower-cases to the same text as a required key replaces it
			// here.
			declaredKeys.put(option.key().toLowerCase(Locale.ROOT), option.key());
		}
		Map<String, String> normalized = new HashMap<>();
		for (Map.Entry<String, String> entry : options.entrySet()) {
			String key = declaredKeys.getOrDefault(
				entry.getKey().toLowerCase(Locale.ROOT), entry.getKey());
			// Input keys differing only in case end up under one key; the one met last in the
			// map's iteration order wins.
			normalized.put(key, entry.getValue());
		}
		return normalized;
	}
}
