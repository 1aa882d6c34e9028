/*
 * Covers the track-info callbacks that are Audio143362's own. For a FILE row, the artist, album
 * and year registered with the retriever shadow must appear in the info dialog. For a STREAM row
 * pointed at a server without 7.html, two requests must reach the server only once, and the screen
 * keeps the failed URI in lastBadHtml. open() has to run before the helpers, which read the fields
 * it sets.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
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

/** What is Audio143362's own: the track-info callbacks of its small files, joined to its flow. */
@RunWith(RobolectricTestRunner.class)
public class Audio143362Test
{
	/**
	 * Both fields are filled by open(), and firstOf and trackInfo read them.
	 */
	private Audio143362 screen;
	private TrackListAdapter tracks;

	private void open() throws Exception {
		screen = (Audio143362) new ScreenHost().open("Audio143362", new Intent()).get();
		tracks = (TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
	}

	/**
	 * This returns the first row of the type. If there is none, getItem returns null and the loop
	 * throws.
	 */
	private int firstOf(AudioItem.TrackType type) {
		int position = 0;
		while(tracks.getItem(position).trackType != type)
			position++;
		return position;
	}

	/** Long press → track info on the row: dialog 2 once the lookup is done. */
	private Dialog trackInfo(int position) throws Exception {
		RoboMenuItem trackInfo = new RoboMenuItem(position);
		trackInfo.setGroupId(6);
		screen.onContextItemSelected(trackInfo);
		// The loop waits until the newest dialog is a showing AlertDialog, which marks the end of
		// the lookup. It is bounded at about 10 s.
		for(int i = 0; i < 2000 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing()); i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info instanceof AlertDialog && info.isShowing());
		return info;
	}

	@Test
	public void aFileShowsTheArtistAlbumAndYearOfItsTags() throws Exception {
		open();
		int file = firstOf(AudioItem.TrackType.FILE);
		DataSource source = DataSource.toDataSource(tracks.getItem(file).uri, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		// The genre tag is registered as well, but none of the assertions below read it.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
		Dialog info = trackInfo(file);
		assertEquals("Singer", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("Album", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
		assertEquals("2001", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
	}

	@Test
	public void aStreamWhoseLookupFailsForGoodIsNotAskedAgain() throws Exception {
		// The server is started before the screen opens, so its port is known when the row's URI
		// is rewritten.
		AtomicInteger asked = new AtomicInteger();
		HttpServer server = ScreenHost.no7Html(asked);
		try {
			open();
			int stream = firstOf(AudioItem.TrackType.STREAM);
			tracks.getItem(stream).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
			// Cancelling closes the dialog, so the next wait finds the second request's own
			// dialog.
			trackInfo(stream).cancel();
			trackInfo(stream).cancel();
			assertEquals(1, asked.get());
			// lastBadHtml holds the URI of the stream whose 7.html lookup failed for good, and
			// that value is why it is not asked again.
			assertEquals(tracks.getItem(stream).uri, screen.lastBadHtml);
		} finally {
			server.stop(0);
		}
	}
}
