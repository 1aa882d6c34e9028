/*
 * Reads the tags of the track at the first URL off the main thread, and returns a TrackDetails, or
 * null when reading throws a RuntimeException. The retriever is released in every case. The
 * listener gets the result, null included, on the main thread unless the task was cancelled.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track file at a URL. */
final class StreamTrackInfoTask extends TrackInfoTask<String, TrackDetails>
{
	private final TrackDetailsListener listener;

	StreamTrackInfoTask(TrackDetailsListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackDetails doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The empty header map means the request sends no extra headers.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return new TrackDetails(retriever);
		} catch(RuntimeException e) {
			return null;
		} finally {
			// The finally block runs after the return value is built, so the retriever is freed on
			// success and on failure alike.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details) {
		listener.onTrackDetails(details);
	}
}
