package org.telnerio.box.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The one textual form of stored dates: ISO 8601 with milliseconds and zone offset.
 */
public class DateHelper {

	private static SimpleDateFormat format() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		f.setLenient(false);
		return f;
	}

	/** IllegalArgumentException if the text is not in this form. */
	public static Date parse(String text) {
		try {
			return format().parse(text);
		} catch (ParseException | NullPointerException e) {
			throw new IllegalArgumentException("Invalid date: " + text);
		}
	}

	public static String format(Date date) {
		return format().format(date);
	}
}
