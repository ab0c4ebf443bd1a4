/*
 * Turns epoch millisecond values into display strings: a mm:ss duration, a label for the day, and
 * a rough time-ago phrase, with the wording taken from the app's string and plural resources. The
 * day label can fall back to SimpleDateFormat patterns for the context's locale. These formatters
 * sit in a shared cache keyed by locale and pattern, which _formatDate fills on first use and
 * locks per formatter while formatting.
 */
package com.telmezo.lib.formatters;

import android.content.Context;
import android.text.format.DateFormat;

import com.telmezo.lib.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class DateTimeFormatter {
	
	// Cache of already instantiated and used simple date formatters
	private static final Map<String, SimpleDateFormat> FORMATTER_CACHE = new ConcurrentHashMap<String, SimpleDateFormat>();
	
	
	/**
	 * Rounds to the nearest whole second, then splits it into minutes and seconds, so 89,600 ms
	 * gives 90 s and "01:30". Minutes are not capped at 59, so 6,000,000 ms gives "100:00".
	 */
	public static String formatMinutesMillis(long millis) {
		if(millis <= 0) {
			return "00:00";
		}
		
		int totalSecs = (int) Math.round(millis / 1000.0);
		int seconds = totalSecs % 60;
		int minutes = (int) Math.floor(totalSecs / 60);

		return (minutes < 10 ? "0" + minutes : minutes) +
			":" + (seconds < 10 ? "0" + seconds : seconds);
	}
	
	
	public static String formatHumanDate(Context context, long epoch) {
		// Both values count whole days since the epoch in UTC, so today, yesterday and tomorrow
		// follow UTC day boundaries, not local ones.
		long today = System.currentTimeMillis() / 86400000;
		long recorded = epoch / 86400000; 
		
		// Today
		if(recorded == today) {
			return context.getResources().getString(R.string.dateformatter_today);
		} 
		
		// Yesterday
		else if(recorded == today - 1) {
			return context.getResources().getString(R.string.dateformatter_yesterday);
		} 
		
		// Tomorrow
		else if(recorded == today + 1) {
			return context.getResources().getString(R.string.dateformatter_tomorrow);
		}
		
		// Past the three named days, the label depends on the local year and month of the value
		// compared with now: the same month gives weekday and day, and the same year also adds the
		// month name.
		Date recordedDate = new Date(epoch);
		Date todayDate = new Date();
		Locale locale = context.getResources().getConfiguration().locale;
		
		// This month
		if(recordedDate.getYear() == todayDate.getYear() && recordedDate.getMonth() == todayDate.getMonth()) {
			// Monday 01
			return _formatDate("EEEE dd", locale, recordedDate);
		}
		
		// This year
		else if(recordedDate.getYear() == todayDate.getYear()) {
			// Monday 01 December
			return _formatDate("EEEE dd MMMM", locale, recordedDate);
			
		} else {
			// Other years use the device's short date format for this context.
			java.text.DateFormat format = DateFormat.getDateFormat(context);
			return format.format(recordedDate);
		}
	}
	
	
	public static String formatTimeAgo(Context context, long epoch) {
		long now = System.currentTimeMillis();
		// Whole elapsed minutes, truncated. A future epoch gives a negative count and lands in the
		// seconds case.
		int minutesAgo = (int) Math.floor((now - epoch) / (60 * 1000));
		
		// SECONDS AGO
		if(minutesAgo < 1) {
			return context.getString(R.string.dateformatter_ago_seconds);
		}
		
		// MINUTES AGO
		else if(minutesAgo >= 1 && minutesAgo < 45) {
			return String.format(
				context.getResources().getQuantityString(R.plurals.dateformatter_ago_minutes, minutesAgo),
				minutesAgo);
		}
		
		// HOURS AGO
		else if(minutesAgo >= 45 && minutesAgo <= 89) {
			// Any value from 45 to 89 minutes reads as one hour.
			return String.format(
				context.getResources().getQuantityString(R.plurals.dateformatter_ago_hours, 1),
				1);
		}
		// About
		else if(minutesAgo >= 90 && minutesAgo < 1440) {
			// Integer division drops the remainder, so 150 minutes gives 2 hours, and Math.round
			// has nothing left to round.
			int hoursAgo = Math.round(minutesAgo / 60);
				
			return String.format(
				context.getResources().getQuantityString(R.plurals.dateformatter_ago_hours, hoursAgo),
				hoursAgo);
		}
		
		// DAYS AGO
		else if(minutesAgo >= 1440 && minutesAgo < 2880) {
			return String.format(
				context.getResources().getQuantityString(R.plurals.dateformatter_ago_days, 1),
				1);
		}
		// About
		else if(minutesAgo >= 2880 && minutesAgo < 43200) {
			int daysAgo = Math.round(minutesAgo / 1440);
			
			return String.format(
				context.getResources().getQuantityString(R.plurals.dateformatter_ago_days, daysAgo),
				daysAgo);
		}
		
		// MONTHS AGO
		else if(minutesAgo >= 43200 && minutesAgo < 86400) {
			// 43200 minutes is 30 days and 525960 is 365.25 days, and they act as the month and
			// year units below.
			return String.format(
				context.getResources().getQuantityString(R.plurals.dateformatter_ago_months, 1),
				1);
		}
		// About
		else if(minutesAgo >= 86400 && minutesAgo < 525960) {
			int monthsAgo = Math.round(minutesAgo / 43200);
			
			return String.format(
				context.getResources().getQuantityString(R.plurals.dateformatter_ago_months, monthsAgo),
				monthsAgo);
		}
		
		// YEARS AGO
		else if(minutesAgo >= 525960 && minutesAgo < 1051920) {
			return String.format(
				context.getResources().getQuantityString(R.plurals.dateformatter_ago_years, 1),
				1);
		}
		// About
		else {
			int yearsAgo = Math.round(minutesAgo / 525960);
			
			return String.format(
				context.getResources().getQuantityString(R.plurals.dateformatter_ago_years, yearsAgo),
				yearsAgo);
		}
	}
	
	private static String _formatDate(String format, Locale locale, Date date) {
		// Joining locale and pattern gives each combination its own formatter.
		String cacheKey = locale.toString() + "|" + format; 
		
		// Get an instance of SimpleDateFormat from cache
		SimpleDateFormat formatter = FORMATTER_CACHE.get(cacheKey);
		
		// Instantiate it if not already
		if(formatter == null) {
			formatter = new SimpleDateFormat(format, locale);
			FORMATTER_CACHE.put(cacheKey, formatter);
		}
		
		// Format the date
		synchronized(formatter) {
			// SimpleDateFormat keeps mutable state while it formats, so callers that share a
			// cached instance take turns on its lock.
			return formatter.format(date);
		}
	}
}
