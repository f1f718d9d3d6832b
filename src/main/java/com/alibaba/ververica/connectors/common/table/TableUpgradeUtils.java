package com.alibaba.ververica.connectors.common.table;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.flink.table.factories.CannotMigrateException;

/** Checks table options when a job is upgraded from an option snapshot. */
public class TableUpgradeUtils {

	private TableUpgradeUtils() {
	}

	/**
	 * Returns the new options when every key in {@code notAllowedChangedOptions} has the same
	 * value in both maps (absent counts as a value); otherwise throws naming the first key that
	 * differs.
	 */
	public static Map<String, String> checkAndMigrateOptions(
		Set<String> notAllowedChangedOptions,
		Map<String, String> snapshotOptions,
		Map<String, String> newOptions) throws CannotMigrateException {
		for (String key : notAllowedChangedOptions) {
			String oldValue = snapshotOptions.get(key);
			String newValue = newOptions.get(key);
			// Objects.equals counts two absent values as equal, so a key missing from both maps
			// passes, while adding or removing it fails.
			if (!Objects.equals(oldValue, newValue)) {
				throw new CannotMigrateException(
					String.format(
						"Option '%s' is not allowed to change during migration: old %s, new %s",
						key, quote(oldValue), quote(newValue)));
			}
		}
		// The new map is returned as given, not copied or filtered.
		return newOptions;
	}

	private static String quote(String value) {
		// Tells an absent key from an empty value in the message: (absent) versus ''.
		return value == null ? "(absent)" : "'" + value + "'";
	}
}
