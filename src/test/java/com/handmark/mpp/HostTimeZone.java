/*
 * Picks a whole-hour default time zone in which the local hour is 12 when the test run starts.
 */
package com.handmark.mpp;

import java.util.TimeZone;

import org.junit.runner.notification.RunListener;

/**
 * The test device's time zone, set before the first test (surefire names this listener): a
 * whole-hour zone whose local time is past noon as the run starts, so the days the stories and
 * games fall on, and "today", stay as they are while the tests run.
 */
public class HostTimeZone extends RunListener {

	public HostTimeZone() {
		long hour = System.currentTimeMillis() / 3600000L % 24;
		// For example, at 15:00 UTC east is -3 and the zone is "Etc/GMT+3". Etc zones invert the
		// sign, so this zone is UTC-3 and its local time is 12:00. At 03:00 UTC the zone is
		// "Etc/GMT-9", which is UTC+9.
		long east = 12 - hour;
		TimeZone.setDefault(TimeZone.getTimeZone(east == 0 ? "Etc/GMT" : "Etc/GMT" + (east > 0 ? "-" : "+") + Math.abs(east)));
	}
}
