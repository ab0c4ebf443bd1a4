package com.telmezo.lib.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.LoggerFactory;

/**
 * Date utility class
 */
public abstract class DateUtil {

	/**
	 * Accepted values for day
	 */
	public static final List<String> DAYS = Arrays.asList(
		"sun",
		"mon",
		"tue",
		"wed",
		"thu",
		"fri",
		"sat"
	);
	
	
	/**
	 * Return the formatted date in a locale independent format of YYYY-MM-DD HH:mm:ss
	 */
	public static String formatISODateTimeLocal(Date date) {
		return _formatDate(date, "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault());
	}

	/**
	 * Return the formatted date in a locale independent format of YYYY-MM-DD
	 */
	public static String formatISODateLocal(Date date) {
		return _formatDate(date, "yyyy-MM-dd", TimeZone.getDefault());
	}
		
	/**
	 * Parse a date
	 */
	public static Date parseDate(String date, String format, TimeZone zone) {
		Date parsed = null;
		SimpleDateFormat parser = new SimpleDateFormat(format, Locale.ENGLISH);
		parser.setTimeZone(zone);
		
		try {
			// On a parse failure the warning is logged and null is returned, so callers must
			// handle null.
			parsed = parser.parse(date);
		} 
		catch (ParseException e) {
			LoggerFactory.getLogger(DateUtil.class).warn("Unable to parse date " + date + " with format " + format + ": " + e.getMessage());
		}
		
		return parsed;
	}
	
	/**
	 * Parse a date in format YYYY-MM-DD HH:mm:ss assuming that the date is in UTC timezone
	 */
	public static Date parseISODateTimeUTC(String date) {
		// The string carries no zone, so it is read as UTC. The returned Date is that instant and
		// shows the device offset when formatted with the local helpers.
		return parseDate(date, "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Parse a date in format YYYY-MM-DD assuming that the date is in device local timezone
	 */
	public static Date parseISODateLocal(String date) {
		// With no time part, the result is midnight in the device's current zone.
		return parseDate(date, "yyyy-MM-dd", TimeZone.getDefault());
	}
	
	/**
	 * Format a date
	 */
	private static String _formatDate(Date date, String format, TimeZone zone) {
		// A new formatter is built per call because SimpleDateFormat is not thread-safe.
		// Locale.ENGLISH keeps the output fixed whatever the device locale is.
		SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.ENGLISH);
		formatter.setTimeZone(zone);
        return formatter.format(date);
	}

}
