/*
 * Opens an HTTP or HTTPS connection and follows redirects by hand, screens the response's content
 * type, and streams the body to a file. A caller runs open, may check hasUnacceptableContentType
 * on the returned connection, and then passes it to download. download reports size and progress
 * through ProgressCallback and always disconnects the connection. Nothing is shared between calls.
 */
package com.mivorio.dev638528.app656216;

import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP helpers that FileDownloader runs on its worker thread.
 */
public final class HttpDownloader {
	private static final int MAX_REDIRECTS = 5;
	/** Bytes between two progress reports. */
	private static final int CHUNK_SIZE = 64 * 1024;

	/** Told of the download's size and progress; onProgress returns true to cancel. */
	interface ProgressCallback {
		boolean onProgress(long progressBytes);

		void addBytes(long size);
	}

	private HttpDownloader() {
	}

	/**
	 * Opens and connects spec; one that is not an http or https URL throws MalformedURLException,
	 * so a bad URL ends in an error rather than in a download without a file. Redirects are followed,
	 * also between http and https, which HttpURLConnection leaves alone. A status of 400 or more
	 * throws an IOException that names it.
	 */
	static HttpURLConnection open(String spec, String acceptHeader, String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException {
		if (!URLUtil.isHttpUrl(spec) && !URLUtil.isHttpsUrl(spec)) {
			throw new MalformedURLException("Not an http or https URL: " + spec);
		}
		URL url = new URL(spec);
		// redirects counts the hops already followed; with MAX_REDIRECTS at 5, five redirects are
		// followed and a sixth redirect response throws.
		for (int redirects = 0; ; redirects++) {
			// Checked on every hop, since a Location header can point at any scheme, such as file
			// or ftp.
			if (!"http".equals(url.getProtocol()) && !"https".equals(url.getProtocol())) {
				throw new IOException("Redirected to an unsupported URL: " + url);
			}
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(connectTimeoutMs);
			connection.setReadTimeout(readTimeoutMs);
			// Redirects are turned off so that each hop comes back to this loop, which applies the
			// scheme check and the hop limit.
			connection.setInstanceFollowRedirects(false);
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			if (userAgent != null) {
				connection.setRequestProperty("User-Agent", userAgent);
			}
			connection.connect();
			int status = connection.getResponseCode();
			String location = connection.getHeaderField("Location");
			// A 3xx without a Location header, such as 304, falls through and is returned as it
			// is.
			if (status >= 300 && status < 400 && location != null) {
				connection.disconnect();
				if (redirects >= MAX_REDIRECTS) {
					throw new IOException("Too many redirects: " + spec);
				}
				url = new URL(url, location);
			} else if (status >= 400) {
				connection.disconnect();
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
			} else {
				return connection;
			}
		}
	}

	/** True when the media type of the response (before any ';') is one of the given types. */
	static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableTypes) {
		String contentType = connection.getContentType();
		if (contentType == null) {
			return false;
		}
		int end = contentType.indexOf(';');
		// e.g. "text/html; charset=UTF-8" gives "text/html", which is compared ignoring case; a
		// missing header never counts as unacceptable.
		String mediaType = (end >= 0 ? contentType.substring(0, end) : contentType).trim();
		for (String type : unacceptableTypes) {
			if (mediaType.equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the response body into file. The known length goes to addBytes first, then the bytes
	 * so far to onProgress about every CHUNK_SIZE bytes and at the end. The body is written to
	 * file + ".part" and renamed only when complete, so a cancelled, failed or cut-off download
	 * never leaves a file at the target that could pass for a finished one.
	 */
	static void download(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
		final File partFile = new File(file.getPath() + ".part");
		InputStream in = null;
		OutputStream out = null;
		boolean complete = false;
		try {
			int length = connection.getContentLength();
			// getContentLength gives -1 when the length is unknown or too large for an int, and
			// then addBytes is not called.
			if (length > 0) {
				callback.addBytes(length);
			}
			in = connection.getInputStream();
			out = new FileOutputStream(partFile);
			byte[] buffer = new byte[8192];
			long progressBytes = 0;
			long reportedBytes = 0;
			boolean cancelled = false;
			int count;
			while (!cancelled && (count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				progressBytes += count;
				// With full 8 KB reads a report comes about every eighth read; e.g. a 150000-byte
				// body is reported at 65536, at 131072 and, by the final check, at 150000.
				if (progressBytes - reportedBytes >= CHUNK_SIZE) {
					reportedBytes = progressBytes;
					cancelled = callback.onProgress(progressBytes);
				}
			}
			// Reports the tail the loop did not report; a body that ends exactly on a report, or
			// an empty one, gets no extra call.
			if (!cancelled && progressBytes != reportedBytes) {
				cancelled = callback.onProgress(progressBytes);
			}
			// Closed before the rename so that all bytes are written and the handle is released;
			// out is set to null so finally does not close it again.
			out.close();
			out = null;
			// A cancel ends normally, with no exception and no target file.
			if (!cancelled) {
				if (!partFile.renameTo(file)) {
					throw new IOException("Unable to rename " + partFile + " to " + file);
				}
				complete = true;
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			connection.disconnect();
			// complete is set only after a successful rename, so every other exit, thrown or
			// cancelled, deletes the partial file.
			if (!complete) {
				partFile.delete();
			}
		}
	}
}
