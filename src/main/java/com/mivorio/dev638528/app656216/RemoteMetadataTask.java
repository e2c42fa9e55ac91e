/*
 * Turns a live stream URL into an AudioItem and a StreamStatus by fetching the server's status
 * page and parsing its single line. read does the fetch and the parse and stores result, status or
 * errorText in fields. The deliver methods hand those fields to the listener, so read must run
 * before any of them. A network failure and an unreadable page both end in onError. Only the first
 * case carries an exception message; the second carries the page itself.
 */
package com.mivorio.dev638528.app656216;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's plain status page, /7.html at the stream's
 * scheme://host:port. The page's body is one line of comma-separated fields: current listeners,
 * stream status (1 online, 0 offline), peak listeners, max listeners, unique listeners, bitrate
 * and the song title (which may itself hold commas).
 */
public class RemoteMetadataTask extends MetadataTask<String> {
	/** Such servers answer the status page only to a browser. */
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";
	/**
	 * Both timeouts are in milliseconds, so 15 seconds each; a server that stalls surfaces as an
	 * IOException from fetch.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 15000;

	private final RemoteMetadataResultListener listener;
	private AudioItem result;
	private StreamStatus status;
	private String errorText;

	public RemoteMetadataTask(RemoteMetadataResultListener listener) {
		this.listener = listener;
	}

	@Override
	boolean read(String streamUrl) {
		String page;
		URL url;
		try {
			url = new URL(streamUrl);
			page = fetch(new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html"));
		} catch (IOException e) {
			e.printStackTrace();
			// Some IOExceptions carry no message, so toString is used to keep errorText non-null.
			errorText = e.getMessage() != null ? e.getMessage() : e.toString();
			return false;
		}

		status = parse(page);
		if (status == null) {
			// The raw page becomes the error text, so the listener can show what the server
			// actually sent.
			errorText = page;
			return false;
		}

		AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
		builder.location = streamUrl;
		builder.type = AudioItem.AudioType.LIVE_STREAM;
		// The host serves as the title because the status line carries no station name.
		builder.title = url.getHost();
		result = builder.build();
		return true;
	}

	@Override
	void deliverResult() {
		listener.onResult(result, status);
	}

	@Override
	void deliverError() {
		listener.onError(errorText);
	}

	@Override
	void deliverCancel() {
		listener.onCancel();
	}

	private static String fetch(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestProperty("User-Agent", USER_AGENT);
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				// The body is decoded as UTF-8 whatever Content-Type the server sends.
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/** The status the page gives, or null when the page is not a status line. */
	private static StreamStatus parse(String page) {
		// Tags around the line, such as html and body, are stripped first. The limit of 7 keeps
		// commas in the title: "12,1,40,100,9,128,Artist, Song" gives six numbers and the title
		// "Artist, Song".
		String line = page.replaceAll("<[^>]*>", "").trim();
		String[] fields = line.split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < numbers.length; i++) {
				// Any field that is not a whole number makes the page unreadable, and parse
				// returns null.
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		// The title is HTML text, so entities such as &amp; are decoded.
		String songTitle = Html.fromHtml(fields[6]).toString().trim();
		// Arguments follow the page's field order, which is also the constructor's order, not the
		// order the fields are declared in StreamStatus.
		return new StreamStatus(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], songTitle);
	}
}
