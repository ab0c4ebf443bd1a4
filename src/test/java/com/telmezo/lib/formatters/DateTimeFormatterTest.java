package com.telmezo.lib.formatters;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.telmezo.custom.TelmezoTestCase;
import com.telmezo.lib.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Dates as the API sends them (UTC, read by DateUtil) shown as the screens show them.
 */
public class DateTimeFormatterTest extends TelmezoTestCase {

	private static final long MINUTE = 60 * 1000L;

	@Test
	public void givesTodayYesterdayAndMinutesOrHoursAgo() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// A device away from UTC, so a date read in the wrong zone is hours off
		TimeZone deviceZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			assertEquals("Today", DateTimeFormatter.formatHumanDate(context, fromApi(0)));
			assertEquals("Yesterday", DateTimeFormatter.formatHumanDate(context, fromApi(24 * 60)));
			assertEquals("A few seconds ago", DateTimeFormatter.formatTimeAgo(context, fromApi(0)));
			assertEquals("1 minute ago", DateTimeFormatter.formatTimeAgo(context, fromApi(1)));
			assertEquals("5 minutes ago", DateTimeFormatter.formatTimeAgo(context, fromApi(5)));
			assertEquals("1 hour ago", DateTimeFormatter.formatTimeAgo(context, fromApi(50)));
			assertEquals("3 hours ago", DateTimeFormatter.formatTimeAgo(context, fromApi(3 * 60 + 5)));

			assertEquals("2024-03-01", DateUtil.formatISODateLocal(DateUtil.parseISODateLocal("2024-03-01")));
		} finally {
			TimeZone.setDefault(deviceZone);
		}
	}

	/**
	 * The time the given minutes ago, written as the API writes it and read back by DateUtil.
	 */
	private static long fromApi(long minutesAgo) {
		SimpleDateFormat api = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		api.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = DateUtil.parseISODateTimeUTC(api.format(new Date(System.currentTimeMillis() - minutesAgo * MINUTE - 1000)));
		return date.getTime();
	}
}
