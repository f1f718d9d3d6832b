/*
 * Reads a converter class name from a table option and creates the converter by reflection,
 * returning null when no converter is configured.
 */
package com.alibaba.ververica.connectors.common.sink.converter;

import com.alibaba.ververica.connectors.common.exception.ConnectorException;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.configuration.Configuration;

/** Creates the user's record converter named in the table options. */
public class RecordConverterUtil {

	public static final ConfigOption<String> RECORD_CONVERTER_CLASS =
		ConfigOptions.key("recordconverterclass")
			.stringType()
			.noDefaultValue()
			.withDescription("Class name of a RecordConverter with a public no-arg constructor.");

	private RecordConverterUtil() {
	}

	/** Instantiates the converter class set in the configuration, or returns null when unset. */
	@SuppressWarnings("unchecked")
	public static <IN, OUT> RecordConverter<IN, OUT> getRecordConverter(
		Configuration config, ClassLoader classLoader) {
		String className = config.get(RECORD_CONVERTER_CLASS);
		// A blank or whitespace-only name counts as unset.
		if (className == null || className.trim().isEmpty()) {
			return null;
		}
		// Falls back to the loader of this class when no class loader is given.
		ClassLoader loader =
			classLoader != null ? classLoader : RecordConverterUtil.class.getClassLoader();
		try {
			// The class is initialized here, and asSubclass throws ClassCastException for a class
			// that does not implement RecordConverter.
			Class<?> clazz =
				Class.forName(className.trim(), true, loader).asSubclass(RecordConverter.class);
			return (RecordConverter<IN, OUT>) clazz.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			// A missing class, an absent or inaccessible no-arg constructor, a constructor that
			// throws, or a wrong type all end as a ConnectorException carrying the name and the
			// cause.
			throw new ConnectorException(
				"Cannot create record converter '" + className + "'", e);
		}
	}
}
