package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/**
 * What screen 63's own track-info steps (its classes Audio143363TrackInfoListener, Audio143363TrackDetailsListener,
 * Audio143363ShowTrackInfoRunnable and Audio143363TrackInfoErrorRunnable) do, beyond the shared jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio143363Test
{
	private Audio143363 screen;

	/**
	 * Each test gets its own host and screen, so the URIs changed in one test don't carry into the
	 * next.
	 */
	@Before
	public void setUp() throws Exception {
		ScreenHost host = new ScreenHost();
		screen = (Audio143363) host.open("Audio143363", new Intent()).get();
	}

	private AudioItem item(int position) {
		return ((TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
	}

	private void askTrackInfo(int position) {
		RoboMenuItem info = new RoboMenuItem(position);
		info.setGroupId(6);
		screen.onContextItemSelected(info);
	}

	/** Waits for the lookup off the main thread to end with dialog 2 shown. */
	private Dialog waitForInfo() throws Exception {
		// The loop polls until dialog 2 exists and is showing. Each pass sleeps for the background
		// lookup and idles the main looper for its callbacks, for at most about 10 s.
		for(int i = 0; i < 2000 && !(shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing()); i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(shadowOf(screen).getDialogById(2).isShowing());
		return shadowOf(screen).getDialogById(2);
	}

	@Test
	public void aFileShowsItsArtistAlbumAndYear() throws Exception {
		// Row 1 is taken to be a file, and its tags are registered under its URI with an empty
		// header map.
		DataSource file = DataSource.toDataSource(item(1).uri, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
		askTrackInfo(1);
		Dialog info = waitForInfo();
		assertEquals("Singer", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("Album", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
		assertEquals("2001", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
	}

	@Test
	public void aStreamWhoseLookupFailedForGoodIsNotLookedUpAgain() throws Exception {
		// Row 2 is taken to be a stream, and its URI is changed in place so the screen looks up
		// the new address.
		AudioItem stream = item(2);
		// The lookup of this local http address still ends with dialog 2. Afterwards lastBadHtml
		// stays null, so this failure is not kept.
		stream.uri = "http://127.0.0.1:1/stream";
		askTrackInfo(2);
		waitForInfo().dismiss();
		assertNull(screen.lastBadHtml);

		// With this URI the failure is kept: lastBadHtml afterwards equals the URI.
		stream.uri = "radio://127.0.0.1/stream";
		askTrackInfo(2);
		waitForInfo().dismiss();
		assertEquals(stream.uri, screen.lastBadHtml);
		// A third request for the kept URI starts no task, as the null trackInfoTask shows, yet
		// dialog 2 still appears.
		askTrackInfo(2);
		assertNull(screen.trackInfoTask);
		waitForInfo();
	}

	@Test
	public void progressWithNothingToLookUpGoesWithAToast() throws Exception {
		// Dialog 3 is shown directly with no lookup pending. The screen must close it without
		// opening dialog 2, and toast the "unable to get track info" text instead.
		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(screen).getDialogById(3));
		assertNull(shadowOf(screen).getDialogById(2));
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
