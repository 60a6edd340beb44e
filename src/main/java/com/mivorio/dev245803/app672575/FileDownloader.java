/*
 * Downloads one URI per queued intent to a file path, announcing each stage with DOWNLOADING,
 * PROGRESS, ERROR, CANCELLED and DOWNLOADED broadcasts. onHandleIntent reads the extras on the
 * IntentService worker thread and calls downloadFile, which resolves a directory target to a file
 * name, holds a Wi-Fi lock while DownloadHelper streams the body, and reports bytes through the
 * inner listener. Cancel requests arrive through onStartCommand on the main thread, which sets the
 * volatile flags shared with the worker. The listener hands the flag back to DownloadHelper on
 * every progress call.
 */
package com.mivorio.dev245803.app672575;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A service that handles downloading files
 */
public class FileDownloader extends IntentService {
	/**
	 * Actions that can be used with the service
	 */
	public static final class Action {
		private Action() { }
		public static final String CANCEL = "com.mivorio.dev245803.app672575.FileDownloader.action.CANCEL";
	}

	/**
	 * Extras used with the service and its broadcasts
	 */
	public static final class Extra {
		private Extra() { }
		public static final String FROM_URI = "com.mivorio.dev245803.app672575.extra.FROM_URI";
		public static final String TO_PATH = "com.mivorio.dev245803.app672575.extra.TO_PATH";
		public static final String ACCEPT_HEADER = "com.mivorio.dev245803.app672575.extra.ACCEPT_HEADER";
		public static final String UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev245803.app672575.extra.UNACCEPTABLE_MIME_TYPES";
		public static final String OVERWRITE = "com.mivorio.dev245803.app672575.extra.OVERWRITE";
		public static final String AUTOPLAY = "com.mivorio.dev245803.app672575.extra.AUTOPLAY";
		public static final String ERROR_MESSAGE = "com.mivorio.dev245803.app672575.extra.ERROR_MESSAGE";
		public static final String PROGRESS_BYTES = "com.mivorio.dev245803.app672575.extra.PROGRESS_BYTES";
		public static final String TOTAL_BYTES = "com.mivorio.dev245803.app672575.extra.TOTAL_BYTES";
	}

	/**
	 * Written by the worker thread and read in onStartCommand to decide whether a CANCEL request
	 * targets the running download; volatile so the main thread sees the latest value.
	 */
	private volatile String currentUri;
	/**
	 * Nothing resets this to false, so once set it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	DownloadProgressListener progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns null when an argument is missing or the transfer fails. When overwrite is false and
	 * the target already exists, it returns that file without any network access or broadcast.
	 */
	private File downloadFile(String uri, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
		if (uri == null || path == null)
			return null;
		File file = new File(path);
		if (file.isDirectory()) {
			// Name the file inside the directory after the downloaded URI.
			final String filename = URLUtil.guessFileName(uri, null, null);
			if (filename != null)
				file = new File(file, filename);
			else
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
		}
		if (!overwrite && file.exists())
			// No need to download so just return the file location
			return file;

		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// A full-mode lock keeps the Wi-Fi radio active while the screen is off, for the length of
		// the transfer.
		WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if (wifiLock != null) {
				// With reference counting off, the single release in the finally block fully
				// undoes the acquire.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException e) {
					// Continue without the lock
					e.printStackTrace();
				}
			}

			final String absolutePath = file.getAbsolutePath();

			Intent downloading = new Intent();
			downloading.setAction("com.mivorio.dev245803.app672575.FileDownloader.broadcast.DOWNLOADING");
			downloading.addCategory(Intent.CATEGORY_DEFAULT);
			downloading.putExtra(Extra.FROM_URI, uri);
			downloading.putExtra(Extra.TO_PATH, absolutePath);
			sendBroadcast(downloading);

			// A fresh listener is stored in the field for each download so that onDestroy and
			// onStartCommand can flag the transfer in progress.
			progressListener = new DownloadProgressListener(uri);
			try {
				// Download the file to disk.
				if (uri == null)
					throw new IllegalArgumentException("spec cannot be null");
				HttpURLConnection connection = DownloadHelper.openConnection(uri, acceptHeader, null, 30000, 60000);
				// When no connection is returned, nothing is written, yet execution still reaches
				// the final return of the file.
				if (connection != null) {
					// The content type is checked before any body is read. FileNotFoundException
					// is an IOException, so the catch below turns it into an ERROR broadcast.
					if (unacceptableMimeTypes != null && DownloadHelper.hasContentTypeIn(connection, unacceptableMimeTypes))
						throw new FileNotFoundException("Unacceptable content-type.");
					DownloadHelper.downloadToFile(connection, file, progressListener);
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				broadcastError(uri, e.getMessage());
				return null;
			}
		}
		finally {
			// isHeld guards the case where acquire threw and the lock was never taken.
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}

		return file;
	}

	private void broadcastError(String uri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app672575.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extra.FROM_URI, uri);
		intent.putExtra(Extra.ERROR_MESSAGE, errorMessage);
		sendBroadcast(intent);
	}

	private void broadcastCancelled(String uri) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app672575.FileDownloader.broadcast.CANCELLED");
		intent.putExtra(Extra.FROM_URI, uri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// Both flags are set so that a download still running sees the cancellation.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// CANCEL intents have already been acted on in onStartCommand; the copies that reach the
		// queue are dropped here.
		if (Action.CANCEL.equals(intent.getAction()))
			return;
		currentUri = intent.getStringExtra(Extra.FROM_URI);
		String toPath = intent.getStringExtra(Extra.TO_PATH);
		String acceptHeader = intent.getStringExtra(Extra.ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(Extra.UNACCEPTABLE_MIME_TYPES);
		// Overwriting is the default when the extra is absent.
		boolean overWrite = intent.getBooleanExtra(Extra.OVERWRITE, true);
		if (currentUri == null || toPath == null) {
			broadcastError(currentUri, getString(R.string.error_invalid_parameters));
			return;
		}
		File outputFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overWrite);
		// Cancellation takes precedence, so a file that finished just before the cancel is still
		// reported as cancelled.
		if (cancelled)
			broadcastCancelled(currentUri);
		else if (outputFile != null) {
			// Notify that we have finished downloading.
			boolean autoPlay = intent.getBooleanExtra(Extra.AUTOPLAY, false);
			String uriArg = currentUri;
			String pathArg = outputFile.getAbsolutePath();
			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev245803.app672575.FileDownloader.broadcast.DOWNLOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(Extra.FROM_URI, uriArg);
			broadcast.putExtra(Extra.TO_PATH, pathArg);
			broadcast.putExtra(Extra.AUTOPLAY, autoPlay);
			sendBroadcast(broadcast);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals(Action.CANCEL)) {
					String fromUri = intent.getStringExtra(Extra.FROM_URI);
					if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri))) {
						cancelled = true;
						if (progressListener != null)
							progressListener.cancelled = true;
						broadcastCancelled(currentUri);
						// Stopping the service leads to onDestroy, which sets the flags again.
						stopSelf();
					}
				}
			}
		}
		// The CANCEL intent is still passed on and queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private final class DownloadProgressListener implements DownloadHelper.ProgressCallback {
		private String fromUri;
		private long totalBytes;
		volatile boolean cancelled;

		DownloadProgressListener(String uri) {
			fromUri = uri;
		}

		@Override
		public final boolean onProgress(long currentBytes) {
			if (!cancelled) {
				broadcastProgress(fromUri, currentBytes, totalBytes);
			}
			return cancelled;
		}

		@Override
		public final void addBytes(long bytes) {
				totalBytes += bytes;
		}

		private void broadcastProgress(String uri, long currentBytes, long totalBytes) {
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev245803.app672575.FileDownloader.broadcast.PROGRESS");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(Extra.FROM_URI, uri);
			intent.putExtra(Extra.PROGRESS_BYTES, currentBytes);
			intent.putExtra(Extra.TOTAL_BYTES, totalBytes);
			sendBroadcast(intent);
		}

	}
}
