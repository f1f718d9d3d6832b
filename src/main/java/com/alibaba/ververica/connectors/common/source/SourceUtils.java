package com.alibaba.ververica.connectors.common.source;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Helpers for sources: parsing start and stop times, and assigning partitions to subtasks.
 */
public class SourceUtils {

	private SourceUtils() {
	}

	/**
	 * Parses the whole text with the given SimpleDateFormat pattern in the JVM time zone and
	 * returns epoch milliseconds; null, blank or non-matching text throws ParseException.
	 */
	public static long parseDateString(String format, String text) throws ParseException {
		// Blank text fails up front with error offset 0.
		if (text == null || text.trim().isEmpty()) {
			throw new ParseException("Empty datetime text", 0);
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		// Out-of-range fields, such as month 13, are rejected instead of rolled over.
		dateFormat.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		Date date = dateFormat.parse(text, position);
		// This parse does not throw. It stops at the first unmatched character, so the index check
		// rejects text with trailing characters after a full match.
		if (date == null || position.getIndex() != text.length()) {
			// Points at where parsing failed, or else where the trailing text starts.
			int errorIndex = position.getErrorIndex() >= 0 ? position.getErrorIndex() : position.getIndex();
			throw new ParseException(
				String.format("Unparseable datetime '%s' for format '%s'", text, format), errorIndex);
		}
		return date.getTime();
	}

	/**
	 * Returns, in order, the partitions of this subtask: partition i belongs to subtask
	 * (start + i) % consumers, where start is derived from the key's hash code.
	 */
	public static List<Integer> modAssign(String key, int consumers, int consumerIndex, int partitions) {
		// Masking the sign bit keeps start non-negative for any hash code. With 3 consumers, start
		// 1 and 5 partitions, subtask 0 gets [2], subtask 1 gets [0, 3] and subtask 2 gets [1, 4].
		// Zero consumers throws ArithmeticException.
		int start = (key.hashCode() & 0x7fffffff) % consumers;
		List<Integer> assigned = new ArrayList<>();
		for (int i = 0; i < partitions; i++) {
			if ((start + i) % consumers == consumerIndex) {
				assigned.add(i);
			}
		}
		return assigned;
	}
}
