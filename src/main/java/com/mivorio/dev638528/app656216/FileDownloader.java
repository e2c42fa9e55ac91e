/*
 * Downloads one URL per queued intent to a file path on the IntentService worker thread, and
 * reports each stage as a broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED.
 * onHandleIntent reads the extras and calls downloadFile. downloadFile resolves the target file,
 * holds a Wi-Fi lock, opens the connection through HttpDownloader and streams the body while a
 * ProgressListener reports progress. Cancellation arrives on the main thread in onStartCommand or
 * onDestroy. It sets the service flag and the listener flag, and the listener hands its flag back
 * to HttpDownloader on every progress callback. fromUri and cancelled are shared between the two
 * threads, which is why they are volatile.
 */
package com.mivorio.dev638528.app656216;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * URL of the intent now being handled. The worker sets it in onHandleIntent, and
	 * onStartCommand reads it on the main thread to match cancel requests.
	 */
	private volatile String fromUri;
	/**
	 * Set by the cancel action or onDestroy. It is read after downloadFile returns to choose
	 * CANCELLED over DOWNLOADED.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced for every download. The cancel paths set its own flag so the running transfer sees
	 * the cancellation.
	 */
	ProgressListener progressListener;

	private void broadcastCancelled(String spec) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev638528.app656216.FileDownloader.broadcast.CANCELLED");
		broadcastIntent.putExtra("com.mivorio.dev638528.app656216.extra.FROM_URI", spec);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String spec, String message) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev638528.app656216.FileDownloader.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev638528.app656216.extra.FROM_URI", spec);
		broadcastIntent.putExtra("com.mivorio.dev638528.app656216.extra.ERROR_MESSAGE", message);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns the target file, or null when spec or path is null or when an IOException occurs
	 * (after an ERROR broadcast). If the file exists and overwrite is false, it returns the
	 * existing file without any network access, and the caller still reports it as DOWNLOADED.
	 */
	private File downloadFile(String spec, String path, String acceptHeader,
							  Collection<String> unacceptableMimeTypes, boolean overwrite) {
		if (spec == null || path == null)
			return null;

		File outputFile = new File(path);
		// A directory target gets a file name guessed from the URL by URLUtil.guessFileName.
		if (outputFile.isDirectory()) {
			String filename = URLUtil.guessFileName(spec, null, null);

			if (filename == null) {
				// Only IOException is caught below, so this exception propagates out of
				// onHandleIntent.
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}

			outputFile = new File(outputFile, filename);
		}

		// With overwrite false and an existing file, this whole block is skipped.
		if (overwrite || !outputFile.exists()) {
			WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
			WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			try {
				if (wifiLock != null) {
					// A non-reference-counted lock is freed by a single release. If acquire
					// throws, the failure is only logged and the download goes on without the
					// lock.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException e1) {
						e1.printStackTrace();
					}
				}

				// Reports the resolved absolute path, which differs from the requested path when
				// that path was a directory.
				String filename = outputFile.getAbsolutePath();
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev638528.app656216.FileDownloader.broadcast.DOWNLOADING");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev638528.app656216.extra.FROM_URI", spec);
				broadcastIntent.putExtra("com.mivorio.dev638528.app656216.extra.TO_PATH", filename);
				sendBroadcast(broadcastIntent);

				// A fresh listener per download makes totalBytes start from zero.
				progressListener = new ProgressListener(spec);

				if (spec == null) {
					throw new IllegalArgumentException("spec cannot be null");
				}

				HttpURLConnection connection = HttpDownloader.open(spec, acceptHeader, null, 30000, 60000);
				// A null connection skips the transfer but still falls through to return
				// outputFile.
				if (connection != null) {
					if (unacceptableMimeTypes != null) {
						if (HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
							// Raised as an IOException so it takes the same path as a network
							// failure: an ERROR broadcast with this message and a null return.
							throw new FileNotFoundException("Unacceptable content-type.");
						}
					}
					HttpDownloader.download(connection, outputFile, progressListener);
				}
			} catch (IOException e) {
				e.printStackTrace();
				broadcastError(spec, e.getMessage());
				return null;
			} finally {
				// Runs on every exit, including errors, so the lock is never left held.
				if (wifiLock != null) {
					if (wifiLock.isHeld()) {
						wifiLock.release();
					}
				}
			}
		}
		return outputFile;
	}

	/**
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A transfer still running stops at its next progress callback, because onProgress returns
		// this flag.
		cancelled = true;
		if (progressListener != null) progressListener.cancelled = true;
		super.onDestroy();
	}

	public FileDownloader() {
		super("FileDownloader");
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one queued intent at a time. OVERWRITE defaults to true when
		// the extra is absent.
		fromUri = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev638528.app656216.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev638528.app656216.extra.OVERWRITE", true);
		if (fromUri != null && toPath != null) {
			File file = downloadFile(fromUri, toPath,
					acceptHeader, unacceptableMimeTypes, overwrite);
			// Checked before the file result, so a cancelled download reports CANCELLED even if a
			// file was returned.
			if (cancelled) {
				broadcastCancelled(fromUri);
			} else if (file != null) {
				boolean autoplay = intent.getBooleanExtra("com.mivorio.dev638528.app656216.extra.AUTOPLAY", false);
				String filename = file.getAbsolutePath();
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev638528.app656216.FileDownloader.broadcast.DOWNLOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev638528.app656216.extra.FROM_URI", fromUri);
				broadcastIntent.putExtra("com.mivorio.dev638528.app656216.extra.TO_PATH", filename);
				broadcastIntent.putExtra("com.mivorio.dev638528.app656216.extra.AUTOPLAY", autoplay);
				sendBroadcast(broadcastIntent);
			}
		} else {
			// fromUri may itself be null in this broadcast.
			broadcastError(fromUri, getString(R.string.error_invalid_parameters));
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before an intent is queued, so a cancel can reach a download
		// already in progress.
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.mivorio.dev638528.app656216.FileDownloader.action.CANCEL")) {
					String spec = intent.getStringExtra("com.mivorio.dev638528.app656216.extra.FROM_URI");
					// Matches when no URI is given (cancel whatever is current) or when a
					// non-empty URI equals the current fromUri. An empty string, or the URI of a
					// download still waiting in the queue, does nothing.
					if (spec == null || (spec.length() > 0 && spec.equals(fromUri))) {
						cancelled = true;
						if (progressListener != null) progressListener.cancelled = true;
						broadcastCancelled(fromUri);
						stopSelf();
					}
					// A cancel request is never queued as a download.
					return START_NOT_STICKY;
				}
			}
		}
		// Every other intent is queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Bridges HttpDownloader progress callbacks to PROGRESS broadcasts and hands the cancel flag
	 * back to the downloader.
	 */
	private final class ProgressListener implements HttpDownloader.ProgressCallback {

		private String uri;

		/**
		 * Sum of the sizes passed to addBytes; addBytes(1000) then addBytes(500) gives 1500 in
		 * later progress broadcasts.
		 */
		private long totalBytes;
		volatile boolean cancelled;

		ProgressListener(String uri) {
			this.uri = uri;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// Once cancelled, no further progress is broadcast.
			if (!cancelled) {
				FileDownloader.this.broadcastDownloadProgress(uri, progressBytes, totalBytes);
			}
			return cancelled;
		}

		@Override
		public final void addBytes(long size) {
			totalBytes += size;
		}
	}

	/**
	 *
	 * Broadcast download progress.
	 * @param uri the uri of the download.
	 * @param progressBytes the number of bytes downloaded.
	 * @param totalBytes the total number of bytes to download.
	 */
	private void broadcastDownloadProgress(final String uri, final long progressBytes, final long totalBytes) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev638528.app656216.FileDownloader.broadcast.PROGRESS");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev638528.app656216.extra.FROM_URI", uri);
		broadcastIntent.putExtra("com.mivorio.dev638528.app656216.extra.PROGRESS_BYTES", progressBytes);
		broadcastIntent.putExtra("com.mivorio.dev638528.app656216.extra.TOTAL_BYTES", totalBytes);
		sendBroadcast(broadcastIntent);
	}


}
