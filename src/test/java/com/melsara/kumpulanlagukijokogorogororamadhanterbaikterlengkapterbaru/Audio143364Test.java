/*
 * Covers what is Audio143364's own. The row pause and stop actions leave the current track alone
 * unless they are used on its own row. A downloads play names its playlist by path. A failed
 * stream lookup is kept in lastBadHtml and a second request starts no task. An asset that can't be
 * opened still shows the track's description. Each test gets a new host and screen, and
 * contextAction settles the host after every menu action.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** What Audio143364 does apart from the other screens: its row controls, a downloads play and its own track-info files. */
@RunWith(RobolectricTestRunner.class)
public class Audio143364Test
{
	private ScreenHost host;
	private Audio143364 screen;

	@Before
	public void setUp() throws Exception {
		host = new ScreenHost();
		screen = (Audio143364) host.open("Audio143364", new Intent()).get();
	}

	/**
	 * The menu item's id carries the row position and its group id selects the action. settle runs
	 * the work the action queues.
	 */
	private void contextAction(int group, int position) throws Exception {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		host.settle();
	}

	private AudioItem track(int position) {
		return ((TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
	}

	/** The track-info dialog once the lookup (on another thread) has ended. */
	private Dialog trackInfo(int position) throws Exception {
		contextAction(6, position);
		// The lookup is over once pendingItem goes back to null. Sleeping and idling let it
		// finish, for at most about 10 s.
		for(int i = 0; i < 2000 && screen.pendingItem != null; i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		host.settle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void pauseAndStopOnAnotherRowLeaveTheCurrentTrackPlaying() throws Exception {
		// Row 0 is started first, so it is the current track when the other rows' actions run.
		screen.onTrackClick(0);
		host.settle();
		// Pause (group 16) and then stop (group 17) are used on row 1, which is not playing, and
		// the service must still report Playing.
		contextAction(16, 1);
		contextAction(17, 1);
		assertEquals(AudioService.PlayState.Playing, host.audio.get().getPlayState());
		// The same pause on the current row does pause the service.
		contextAction(16, 0);
		assertEquals(AudioService.PlayState.Paused, host.audio.get().getPlayState());
	}

	@Test
	public void aDownloadsPlayNamesThePlaylistByItsPath() throws Exception {
		// Group 11 on row 2 asks for a downloads play. The first other service started carries the
		// PendingIntent to autoplay, and its saved intent names the playlist.
		contextAction(11, 2);
		PendingIntent play = host.otherServices.get(0).getParcelableExtra(host.app.getPackageName() + ".extra.AUTOPLAY_INTENT");
		assertEquals("Audio143364/playlist_7", shadowOf(play).getSavedIntent().getStringExtra(AudioService.EXTRA_PLAYLIST_ID));
	}

	@Test
	public void aFailedStreamLookupIsKeptAndNotRepeated() throws Exception {
		// A URI with no scheme makes the stream lookup fail, and the screen keeps it in
		// lastBadHtml.
		track(3).uri = "no-scheme/stream";
		Dialog info = trackInfo(3);
		assertTrue(info.isShowing());
		assertEquals("no-scheme/stream", screen.lastBadHtml);
		info.dismiss();
		// Asking again starts no task, as the null trackInfoTask shows, and the dialog shown right
		// away holds the row's title.
		contextAction(6, 3);
		assertNull(screen.trackInfoTask);
		assertEquals(track(3).title, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void anAssetThatCannotBeOpenedStillShowsTheTrack() throws Exception {
		// The asset can't be opened, but the info dialog still shows and carries the row's
		// description.
		track(0).uri = "audio/missing.ogg";
		Dialog info = trackInfo(0);
		assertTrue(info.isShowing());
		assertEquals(track(0).description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
	}
}
