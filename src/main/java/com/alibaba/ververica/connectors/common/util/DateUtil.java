package com.alibaba.ververica.connectors.common.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.Date;
import java.util.TimeZone;

/** Formats timestamps and dates as text in a given time zone. */
public class DateUtil {

	/**
	 * Millisecond precision; the nanoseconds of a Timestamp beyond the millisecond are not shown.
	 */
	private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	private static final String DATE_FORMAT = "yyyy-MM-dd";

	private DateUtil() {
	}

	/** Formats as yyyy-MM-dd HH:mm:ss.SSS in the zone id, or in the JVM zone when it is blank. */
	public static String timeStamp2String(Timestamp timestamp, String timeZone) {
		return format(TIMESTAMP_FORMAT, timestamp, timeZone);
	}

	/** Formats as yyyy-MM-dd in the zone id, or in the JVM zone when it is blank. */
	public static String date2String(Date date, String timeZone) {
		return format(DATE_FORMAT, date, timeZone);
	}

	private static String format(String pattern, Date value, String timeZone) {
		// SimpleDateFormat is not thread safe, so each call gets its own.
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		// A null or whitespace-only zone uses the JVM default; an id ZoneId.of doesn't know makes
		// it throw.
		format.setTimeZone(timeZone == null || timeZone.trim().isEmpty()
			? TimeZone.getDefault() : TimeZone.getTimeZone(ZoneId.of(timeZone.trim())));
		return format.format(value);
	}
}
