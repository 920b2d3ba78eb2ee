package com.cyrenia.storm.storage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <code>StorageDate</code> class is a storage date utility.
 * 
 */
public class StorageDate {

	// logger
	private final static Logger LOG = LoggerFactory
			.getLogger(StorageDate.class);

	/**
	 * Converts the specified date string to a date object.
	 * 
	 * @param dateString
	 *            The date string to convert to a date object.
	 * @return A date object based on the supplied date string or null if there
	 *         is an error.
	 */
	public static Date convertStringToDate(final String dateString) {

		// A new formatter is created per call because SimpleDateFormat is not thread-safe.
		// Locale.US keeps parsing independent of the default locale. This pattern has no
		// milliseconds, so a string with ".SSS" before the zone fails and returns null.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss z", Locale.US);
		Date result = null;

		try {
			// A null string also ends in the catch and yields null.
			result = dateFormat.parse(dateString);
		} catch (Exception e) {
			LOG.error("Exception caught: " + e.toString());
		}

		return result;
	}

	/**
	 * Gets a string that represents this date object as (year) _ (day of
	 * year) in UTC.
	 * 
	 * @param timestamp
	 *            The date object to determine the day of the year for.
	 * @return A string that represents this date object as (year) _ (day of
	 *         year).
	 */
	public static String dayOfYear (final Date timestamp) {
		// On any failure, including a null date, the result is "0_0".
		int doy = 0;
		int y = 0;
		try {
			ZonedDateTime zdt = ZonedDateTime.ofInstant(timestamp.toInstant(), ZoneId.of("UTC"));
			doy = zdt.getDayOfYear();
			y = zdt.getYear();
		} catch (Exception e) {
			LOG.error("Exception caught: " + e.toString());
		}

		// The day is not zero-padded, so day 5 gives a suffix of "_5", not "_005".
		return y + "_" + doy;
	}

	/**
	 * Gets the Date instance that is the start time of the input Date with the hours intact and the minutes, seconds and milliseconds set to zero.
	 * @param timestamp input Date
	 * @return Date with minutes, seconds and milliseconds set to zero.
	 */
	public static Date getStartTimeOfHour(Date timestamp) {

		if (timestamp == null) {
			return null;
		}

		long ts = timestamp.getTime();
		// Epoch milliseconds are UTC, so this truncates to the UTC hour. For example, 7,265,000
		// becomes 7,200,000.
		long modulus = ts % 3600000L;
		if (modulus != 0) ts -= modulus;

		return new Date(ts);
	}

}
