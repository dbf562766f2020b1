/*
 * Holds a calendar moment down to the minute, with a 1-based month, and turns it into epoch
 * milliseconds.
 */
package cn.gartezo.app.model;

import java.util.GregorianCalendar;

public final class CalendarTime {
	public int year, month, day, hour, minute;

	public CalendarTime() {
	}

	public CalendarTime(int year1, int month1, int day1, int hour1) {
		year = year1;
		month = month1;
		day = day1;
		hour = hour1;
		minute = 0;
	}

	public final long toMillis() {
		GregorianCalendar calen = new GregorianCalendar();
		// Clearing first zeroes seconds and milliseconds, so equal fields always give equal
		// millis.
		calen.clear();
		// Calendar months count from 0, so month 3 becomes index 2 (March); the local default time
		// zone applies.
		calen.set(year, month - 1, day, hour, minute);
		return calen.getTimeInMillis();
	}
}
