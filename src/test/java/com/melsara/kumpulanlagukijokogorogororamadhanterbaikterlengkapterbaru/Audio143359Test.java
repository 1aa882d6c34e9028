/*
 * Opens Audio143359 and asks track info on the first FILE row, whose artist tag is registered with
 * the retriever shadow. It checks that the info dialog shows "Singer". Then it points the first
 * STREAM row at a server with no 7.html and asks twice. A count of 1 on the server proves the
 * second request used the kept failure. The stream's URI is restored because the playlist outlives
 * the test.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Screen 59's track info through its own callbacks: a file's tags, and a failed stream not asked again. */
@RunWith(RobolectricTestRunner.class)
public class Audio143359Test
{
	/**
	 * This is set before trackInfo is called, because the helper drives whichever activity is
	 * stored here.
	 */
	private Activity activity;

	/** Long press → track info on the row, then dialog 2 once the lookup is done. */
	private Dialog trackInfo(int position) throws Exception {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(6);
		activity.onContextItemSelected(item);
		// While the newest dialog is still the progress dialog, the lookup has not finished.
		// Sleeping lets it run, and idling delivers its result, for at most about 10 s.
		for(int i = 0; i < 2000 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Dialog info = ShadowDialog.getLatestDialog();
		// The dialog that replaced the progress dialog must be showing and must be something other
		// than a ProgressDialog.
		assertTrue(info.isShowing() && !(info instanceof ProgressDialog));
		return info;
	}

	@Test
	public void trackInfoShowsAFilesTagsAndDoesNotAskAFailedStreamAgain() throws Exception {
		activity = new ScreenHost().open("Audio143359", new Intent()).get();
		TrackListAdapter tracks = (TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
		int file = 0;
		while(tracks.getItem(file).trackType != AudioItem.TrackType.FILE)
			file++;
		// The DataSource key is built from the row's URI and an empty header map, so the shadow
		// returns "Singer" as the artist only for that source.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(tracks.getItem(file).uri, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		assertEquals("Singer", ((TextView) trackInfo(file).findViewById(R.id.artist_text)).getText().toString());

		AtomicInteger asked = new AtomicInteger();
		HttpServer noRadio = ScreenHost.no7Html(asked);
		int stream = 0;
		// This matches TrackType.STREAM exactly, and the loop throws if no row has it.
		while(tracks.getItem(stream).trackType != AudioItem.TrackType.STREAM)
			stream++;
		// The real URI is kept so the finally block can put it back.
		String radio = tracks.getItem(stream).uri;
		try {
			tracks.getItem(stream).uri = "http://127.0.0.1:" + noRadio.getAddress().getPort() + "/live";
			// Dismissing makes sure the next dialog found is the second lookup's own.
			trackInfo(stream).dismiss();
			trackInfo(stream);
			// One request for two lookups means the second one never reached the server.
			assertEquals(1, asked.get());
		} finally {
			// The playlist outlives this test in its manager: the stream goes back to the radio.
			tracks.getItem(stream).uri = radio;
			noRadio.stop(0);
		}
	}
}
