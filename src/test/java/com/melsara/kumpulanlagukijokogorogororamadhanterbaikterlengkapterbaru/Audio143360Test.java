/*
 * Covers two behaviours of Audio143360 that the other screens lack. When its manager's preferences
 * already record STATUS FRESH before the screen starts, the list must still show all four tracks.
 * When an asset row points at a path that can't be opened, asking its track info must end in the
 * "unable to get track info" toast.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** What Audio143360 does apart from the other screens; what they share runs in ScreenJobsTest. */
@RunWith(RobolectricTestRunner.class)
public class Audio143360Test
{
	@Test
	public void aStartAfterItsManagerLoadedAPlaylistStillShowsTheList() throws Exception {
		ScreenHost host = new ScreenHost();
		// commit() writes synchronously, so the status is in place before the screen reads it at
		// start.
		host.app.getSharedPreferences("com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.Audio143360.PlaylistManager",
				Context.MODE_PRIVATE).edit().putString("STATUS", PlaylistStatus.FRESH.name()).commit();
		Activity screen = host.open("Audio143360", new Intent()).get();
		// Four rows means the screen built its list even though the manager reported a playlist
		// already loaded.
		assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void anAssetThatCantBeOpenedToastsThatItsTrackInfoCouldNotBeRead() throws Exception {
		ScreenHost host = new ScreenHost();
		Activity screen = host.open("Audio143360", new Intent()).get();
		((TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0).uri = "audio/none.ogg";
		RoboMenuItem trackInfo = new RoboMenuItem(0);
		trackInfo.setGroupId(6);
		screen.onContextItemSelected(trackInfo);
		// settle lets the lookup end and its toast post before the assertion.
		host.settle();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
