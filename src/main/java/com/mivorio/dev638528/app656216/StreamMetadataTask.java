/*
 * read opens the URL with MediaMetadataRetriever and keeps album, artist and year in fields. It
 * builds a REMOTE AudioItem titled by the title tag, or else by the URL's last path segment.
 * deliverResult passes all of these to the MetadataResultListener. A runtime failure while reading
 * makes read return false, so deliverError reports it, and the retriever is released on every
 * path. artistOf, yearOf and release are package-visible so other readers can reuse their fallback
 * rules.
 */
package com.mivorio.dev638528.app656216;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote (or local) audio file, given by its URL, with MediaMetadataRetriever.
 */
public class StreamMetadataTask extends MetadataTask<String> {
	private final MetadataResultListener listener;
	private AudioItem result;
	private String album;
	private String artist;
	private String year;

	public StreamMetadataTask(MetadataResultListener listener) {
		this.listener = listener;
	}

	@Override
	boolean read(String url) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The empty header map adds no request headers; with this overload the string is taken
			// as a URI, remote or local.
			retriever.setDataSource(url, new HashMap<String, String>());
			album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			artist = artistOf(retriever);
			year = yearOf(retriever);

			AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
			builder.location = url;
			builder.type = AudioItem.AudioType.REMOTE;
			builder.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			if (builder.title == null) {
				// For example, ".../ep12.mp3" gives "ep12.mp3"; a URL with no path leaves the
				// title null.
				builder.title = Uri.parse(url).getLastPathSegment();
			}
			result = builder.build();
			return true;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return false;
		} finally {
			release(retriever);
		}
	}

	@Override
	void deliverResult() {
		// The retriever gives no description.
		listener.onResult(result, album, artist, year, null);
	}

	@Override
	void deliverError() {
		listener.onError();
	}

	@Override
	void deliverCancel() {
		listener.onCancel();
	}

	/** The artist tag, else the album artist; null when neither is set. */
	static String artistOf(MediaMetadataRetriever retriever) {
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		if (artist == null) {
			artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
		}
		return artist;
	}

	/** The year tag, else the year of the date tag (e.g. "20230115T000000.000Z"); may be null. */
	static String yearOf(MediaMetadataRetriever retriever) {
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (year == null) {
			String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
			// For example, "20230115T000000.000Z" gives "2023", while "unknown" has non-digits and
			// leaves year null. Character.isDigit also accepts digits of other scripts.
			if (date != null && date.length() >= 4 && isDigits(date.substring(0, 4))) {
				year = date.substring(0, 4);
			}
		}
		return year;
	}

	private static boolean isDigits(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/** release declares IOException since API 29; a failed release loses nothing. */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
}
