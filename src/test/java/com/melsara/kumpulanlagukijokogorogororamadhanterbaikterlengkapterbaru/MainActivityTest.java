/*
 * Checks that the home screen lists eight entries whose first and last labels are the titles of
 * the first and last screens, that clicking an entry starts that screen's activity, and that Up
 * from a screen starts MainActivity and finishes the screen.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void listsTheEightScreensAndOpensThePickedOne() {
		MainActivity home = Robolectric.setupActivity(MainActivity.class);
		// The ListView is read as the first child of the activity's content view.
		ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(8, list.getAdapter().getCount());
		assertEquals(home.getString(R.string.Audio143349_activity_title), list.getAdapter().getItem(0));
		assertEquals(home.getString(R.string.Audio143364_activity_title), list.getAdapter().getItem(7));
		// Position 2 is the third entry, which must open Audio143359.
		list.performItemClick(null, 2, 2);
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(home.getPackageName() + ".Audio143359", started.getComponent().getClassName());
	}

	@Test
	public void upFromAScreenReturnsHome() throws Exception {
		Activity screen = new ScreenHost().open("Audio143349", new Intent()).get();
		// android.R.id.home is the item the action bar's Up arrow delivers.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
