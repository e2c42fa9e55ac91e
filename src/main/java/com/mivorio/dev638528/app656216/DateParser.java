/*
 * Normalises the text, then tries each pattern strictly and in order, and returns the first date
 * whose parse consumes the whole string.
 */
package com.mivorio.dev638528.app656216;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates podcast feeds carry: RFC 822 ("Tue, 05 Mar 2019 10:00:00 +0000", also with a
 * zone name such as GMT, without the weekday or the seconds), ISO 8601 ("2019-03-05T10:00:00Z",
 * "2019-03-05") and a bare year ("2019").
 */
public final class DateParser {
	private DateParser() {
	}

	private static final String[] PATTERNS = {
			"dd MMM yyyy HH:mm:ss Z",
			"dd MMM yyyy HH:mm Z",
			"yyyy-MM-dd'T'HH:mm:ss.SSSZ",
			"yyyy-MM-dd'T'HH:mm:ssZ",
			"yyyy-MM-dd'T'HH:mmZ",
			"yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd",
			"yyyy"
	};

	/** The date, or null when text is null or in none of the formats. */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		// The weekday is left out: the date says which day it is.
		String value = text.trim().replaceFirst("^[A-Za-z]{3},\\s*", "");
		// By now "Tue, 05 Mar 2019 10:00:00 +0000" is "05 Mar 2019 10:00:00 +0000", which the
		// first pattern reads; only an ISO date-time with a 'T' is rewritten, e.g.
		// "2019-03-05T10:00:00Z" becomes "2019-03-05T10:00:00+0000" for "yyyy-MM-dd'T'HH:mm:ssZ".
		if (value.matches("\\d{4}-\\d{2}-\\d{2}T.*")) {
			// An ISO zone "Z" or "+01:00" becomes "+0000" or "+0100", which pattern letter Z reads.
			value = value.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d{2}):(\\d{2})$", "$1$2");
		}
		for (String pattern : PATTERNS) {
			// A new format for each attempt keeps parse usable from several threads at once, since
			// SimpleDateFormat is not thread-safe.
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			// For "2019-03-05 extra", "yyyy-MM-dd" stops at index 10 of 16, so the check below
			// rejects it and the method returns null.
			Date date = format.parse(value, position);
			// Only a format that reads the whole text counts.
			if (date != null && position.getIndex() == value.length()) {
				return date;
			}
		}
		return null;
	}
}
