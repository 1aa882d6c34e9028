/*
 * Takes download and cancel commands as a started service and runs each download on one worker
 * thread, in arrival order. onStartCommand records the source URI in a set guarded by the
 * service's lock. The worker streams the response into a .part file, checks the cancel set before
 * every read, and then renames the file to the target. When no requested URI remains, the service
 * stops itself with the latest start id.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one request after another on a worker thread, through TO_PATH + ".part". Tells
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR by local broadcast, each carrying the request's extras.
 * The CANCEL action is taken at once, also while a download runs.
 */
public class FileDownloader extends Service
{
	private static final String PREFIX = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.";

	/**
	 * A single thread, so a queued download starts only after the one before it ends.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Set<String> requested = new HashSet<String>();
	/**
	 * URIs asked to cancel while requested; the read loop in download polls this set through
	 * isCancelled.
	 */
	private final Set<String> cancelled = new HashSet<String>();
	/** The latest command's id: stopping by it leaves the service running while a later command waits. */
	private int lastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		final String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
		synchronized (this) {
			lastStartId = startId;
			if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
				// A URI that was not requested has nothing to stop, so CANCELLED is broadcast at
				// once.
				if (requested.contains(fromUri))
					cancelled.add(fromUri);
				else
					send("CANCELLED", intent);
				return START_NOT_STICKY;
			}
			requested.add(fromUri);
		}
		worker.execute(new Runnable()
		{
			@Override
			public void run() {
				download(intent, fromUri);
				// Clearing both sets under the lock keeps a later request for the same URI from
				// seeing an old cancel.
				synchronized (FileDownloader.this) {
					requested.remove(fromUri);
					cancelled.remove(fromUri);
					if (requested.isEmpty())
						stopSelf(lastStartId);
				}
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		worker.shutdownNow();
		super.onDestroy();
	}

	private synchronized boolean isCancelled(String fromUri) {
		return cancelled.contains(fromUri);
	}

	private void download(Intent request, String fromUri) {
		File target = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
		File part = new File(target.getPath() + ".part");
		// Without OVERWRITE, an existing target counts as done and nothing is fetched.
		if (!request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false) && target.exists()) {
			send("DOWNLOADED", request);
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			if (connection.getResponseCode() >= 400)
				throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
			if ((type != null) && (unacceptable != null))
				for (String refused : unacceptable)
					if (type.startsWith(refused))
						throw new IOException(type);
			// getContentLength gives -1 when the size is unknown; this turns it into 0, so
			// TOTAL_BYTES 0 means unknown.
			long total = Math.max(0, connection.getContentLength());
			send("DOWNLOADING", request);
			boolean stopped;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				long shown = 0;
				int count;
				// Cancellation is checked before each read, so it takes effect within one read;
				// stopped records why the loop ended.
				while (!(stopped = isCancelled(fromUri)) && ((count = in.read(buffer)) > 0)) {
					out.write(buffer, 0, count);
					done += count;
					// shown starts at 0, so the first chunk always reports. After a report at time
					// t, chunks at t+300 and t+600 ms report only at t+600.
					if (System.currentTimeMillis() - shown >= 500) {
						shown = System.currentTimeMillis();
						send(new Intent(PREFIX + "FileDownloader.broadcast.PROGRESS").putExtras(request)
								.putExtra(PREFIX + "extra.PROGRESS_BYTES", done).putExtra(PREFIX + "extra.TOTAL_BYTES", total));
					}
				}
			}
			finally {
				in.close();
				out.close();
			}
			// A cancelled download keeps no partial file, a finished one is moved into place only
			// whole, and a failed rename becomes an ERROR.
			if (stopped) {
				part.delete();
				send("CANCELLED", request);
			}
			else if (part.renameTo(target))
				send("DOWNLOADED", request);
			else
				throw new IOException(target.getPath());
		}
		catch (IOException e) {
			// Any I/O failure, including an HTTP status of 400 or more or a refused MIME type,
			// removes the partial file and reports the message.
			part.delete();
			send(new Intent(PREFIX + "FileDownloader.broadcast.ERROR").putExtras(request)
					.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage()));
		}
		finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private void send(String result, Intent request) {
		send(new Intent(PREFIX + "FileDownloader.broadcast." + result).putExtras(request));
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
