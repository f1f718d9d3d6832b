package com.alibaba.ververica.connectors.common.util;

import com.alibaba.ververica.connectors.common.table.VervericaTableOptions;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.flink.api.common.RuntimeExecutionMode;
import org.apache.flink.configuration.ExecutionOptions;
import org.apache.flink.table.factories.DynamicTableFactory;
import org.apache.flink.table.factories.Factory;
import org.apache.flink.table.factories.FactoryUtil;

/** Builds table factory contexts with adjusted table options. */
public class ContextUtil {

	private ContextUtil() {
	}

	/**
	 * Returns a context whose table options also carry the session's runtime mode under
	 * {@link VervericaTableOptions#BLINK_ENVIRONMENT_TYPE_KEY}; a value the table sets itself wins.
	 */
	public static DynamicTableFactory.Context mergeTableOptionsFromTableConfig(
		DynamicTableFactory.Context context) {
		String modeKey = VervericaTableOptions.BLINK_ENVIRONMENT_TYPE_KEY.key();
		Map<String, String> tableOptions = context.getCatalogTable().getOptions();
		// Matched ignoring case, so a table key spelled in another case still counts as set and is
		// not overridden.
		for (String key : tableOptions.keySet()) {
			if (key.equalsIgnoreCase(modeKey)) {
				return context;
			}
		}
		Optional<RuntimeExecutionMode> mode =
			context.getConfiguration().getOptional(ExecutionOptions.RUNTIME_MODE);
		// With no mode in the session configuration the context is returned unchanged, and no
		// empty value is added.
		if (!mode.isPresent()) {
			return context;
		}
		// The new options go into a copied map and a new context; the original table's options are
		// left as they were.
		Map<String, String> newOptions = new HashMap<>(tableOptions);
		// Stored as the enum name, e.g. STREAMING or BATCH.
		newOptions.put(modeKey, mode.get().name());
		return copyWithOptions(context, newOptions);
	}

	/** Returns a context of the same table with option keys spelled as the factory declares them. */
	public static DynamicTableFactory.Context normalizeContext(
		Factory factory, DynamicTableFactory.Context context) {
		return copyWithOptions(
			context,
			FactoryOptionUtil.normalizeOptionCaseAsFactory(
				factory, context.getCatalogTable().getOptions()));
	}

	/**
	 * Only the options change; identifier, enrichment options, configuration, class loader and
	 * temporary flag are carried over.
	 */
	private static DynamicTableFactory.Context copyWithOptions(
		DynamicTableFactory.Context context, Map<String, String> newOptions) {
		return new FactoryUtil.DefaultDynamicTableContext(
			context.getObjectIdentifier(),
			context.getCatalogTable().copy(newOptions),
			context.getEnrichmentOptions(),
			context.getConfiguration(),
			context.getClassLoader(),
			context.isTemporary());
	}
}
