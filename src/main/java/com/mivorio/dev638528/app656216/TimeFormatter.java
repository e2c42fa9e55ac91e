/*
 * Turns time counts into clock strings and byte counts into short size text. Both time entry
 * points feed one private formatter that splits whole seconds into hours, minutes and seconds. The
 * byte methods pass Android's short file-size text into a format string the caller supplies.
 */
package com.mivorio.dev638528.app656216;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

public final class TimeFormatter {
	private TimeFormatter() {
	}

	/** "m:ss", or "h:mm:ss" from an hour on; 0 gives "0:00". */
	public static String formatTime(int ms) {
		// Dividing by 1000 truncates, so 1999 ms shows as "0:01".
		return format(ms / 1000L);
	}

	/** As formatTime, for a length in seconds. */
	public static String formatDuration(int seconds) {
		return format(seconds);
	}

	private static String format(long totalSeconds) {
		// For 3725 s this gives 1 hour, 62 % 60 = 2 minutes and 5 seconds, so the result is
		// "1:02:05".
		long hours = totalSeconds / 3600;
		long minutes = (totalSeconds / 60) % 60;
		long seconds = totalSeconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}

	/** Fills format's two placeholders with the short file sizes of progressBytes and totalBytes. */
	public static String formatProgress(Context context, long progressBytes, long totalBytes, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, progressBytes),
				Formatter.formatShortFileSize(context, totalBytes));
	}

	/** Fills format's placeholder with the short file size of bytes. */
	public static String formatBytes(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, bytes));
	}

	public static int toKilobytes(long bytes) {
		// The division truncates, so 2047 bytes gives 1.
		return (int) (bytes / 1024);
	}
}
