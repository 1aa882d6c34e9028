package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup, run off the main thread; its listener hears the result on the main thread,
 * and not at all once the task is cancelled. The screens keep the running one to cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
	/** Frees what the retriever holds. */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch(IOException e) {
			// nothing is left to free
		}
	}
}
