/*
 * Counts whole days from now until an expiry timestamp written as year-month-day
 * hour:minute:second, with both times taken in UTC. get splits the text by hand on '-', ' ' and
 * ':', logs each field, builds a Joda DateTime and returns the day count, or -1 when parsing or
 * building fails.
 */
package com.valbeza.JExpress.Builder;

import com.valbeza.io.Log;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalTime;

public class DaysLeft {

	private static Log log = new Log("days.log");

	/**
	 * The count is truncated toward zero, so an expiry 36 hours away gives 1 and one 12 hours past
	 * gives 0. A missing separator, a non-numeric field (read as -1 by getNumber) or an
	 * out-of-range value ends in the catch and returns -1, the same value as an expiry one full
	 * day past.
	 */
	public static int get(String expireDate) {
		int days = -1;
		try {
			int i = expireDate.indexOf("-");
			int year = getNumber(expireDate.substring(0, i));
			log.write("year: " + year);
			expireDate = expireDate.substring(i + 1);
			i = expireDate.indexOf("-");
			int month = getNumber(expireDate.substring(0, i));
			log.write("month: " + month);
			expireDate = expireDate.substring(i + 1);
			i = expireDate.indexOf(" ");
			int day = getNumber(expireDate.substring(0, i));
			log.write("day: " + day);
			expireDate = expireDate.substring(i + 1);
			i = expireDate.indexOf(":");
			int hour = getNumber(expireDate.substring(0, i));
			log.write("hour: " + hour);
			expireDate = expireDate.substring(i + 1);
			i = expireDate.indexOf(":");
			int minute = getNumber(expireDate.substring(0, i));
			log.write("minute: " + minute);
			int second = getNumber(expireDate.substring(i + 1));
			log.write("second: " + second);
			DateTime expireDateTime = new DateTime(
				year,
				month,
				day,
				hour,
				minute,
				second,
				0,
				DateTimeZone.UTC);
			// Today's UTC date with the current UTC time of day, which is the present moment.
			LocalTime localTime = new LocalTime(DateTimeZone.UTC);
			days = Days.daysBetween(localTime.toDateTimeToday(DateTimeZone.UTC), expireDateTime).getDays();
			log.write("days until expiration: " + days);

		} catch (Exception se) {

			// Any error is a failure
			log.write(se);
		}
		return days;
	}

	private static int getNumber(String numberString) {
		int number = -1;
		try {
			number = Integer.parseInt(numberString);
		} catch (Exception ex) {
			number = -1;
		}
		return number;
	}

}
