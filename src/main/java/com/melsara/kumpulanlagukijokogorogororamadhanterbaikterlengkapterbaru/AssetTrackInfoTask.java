/*
 * doInBackground builds the details from the first descriptor, and onPostExecute hands its result,
 * null on failure, to the listener given at construction.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track packed in the app's assets, through its file descriptor, which it closes. */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails>
{
	private final TrackDetailsListener listener;

	AssetTrackInfoTask(TrackDetailsListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackDetails doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length pick out this track's bytes inside the packed asset file.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return new TrackDetails(retriever);
		} catch(RuntimeException e) {
			// A format the retriever cannot read yields null rather than an exception.
			return null;
		} finally {
			// Runs on success and failure alike.
			release(retriever);
			try {
				file.close();
			} catch(IOException e) {
				// already closed
			}
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details) {
		listener.onTrackDetails(details);
	}
}
