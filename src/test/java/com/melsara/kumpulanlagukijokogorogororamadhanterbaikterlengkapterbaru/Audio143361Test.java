/*
 * Starts Audio143361 with SAVED already stored as its manager's status. An AudioService built by
 * Robolectric is registered as the result of binding, so the screen's bind reaches it. After the
 * main looper idles, the list must hold four rows.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What is Audio143361's own: its manager's status query at start. */
@RunWith(RobolectricTestRunner.class)
public class Audio143361Test
{
	@Test
	public void aStatusLeftByAnEarlierStartStillShowsTheTrackList() {
		Application app = RuntimeEnvironment.getApplication();
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		// Without this registration, bindService in the screen would get no binder from
		// AudioService.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
		app.getSharedPreferences(Audio143361_PlaylistManager.PACKAGE_PREFIX, Context.MODE_PRIVATE).edit()
				.putString("STATUS", PlaylistStatus.SAVED.name()).commit();
		Audio143361 screen = Robolectric.setupActivity(Audio143361.class);
		// Idling runs the posted start work, including the status query, before the rows are
		// counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}
}
