/*
 * Round-trips an AudioItem through a Bundle written to a Parcel and read back, as saved instance
 * state travels, and checks that each field survives and that isSameTrack accepts the copy. The
 * same test shows isSameTrack is false when either side is null and false for two empty items.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioItemTest
{
	@Test
	public void travelsThroughSavedStateAndStaysTheSameTrack() {
		AudioItem item = new AudioItem("Song", "About it", "http://127.0.0.1:8000/files/song.ogg", AudioItem.TrackType.STREAM);
		item.artist = "Artist";
		item.year = "2001";
		Bundle outState = new Bundle();
		outState.putParcelable("GettingTrackInfo", item);
		Parcel parcel = Parcel.obtain();
		outState.writeToParcel(parcel, 0);
		// The parcel must be rewound before it is read.
		parcel.setDataPosition(0);
		// The class loader lets the bundle recreate the AudioItem parcelable.
		Bundle savedInstanceState = parcel.readBundle(AudioItem.class.getClassLoader());
		parcel.recycle();

		AudioItem back = savedInstanceState.getParcelable("GettingTrackInfo");
		assertNotSame(item, back);
		assertEquals("Song", back.title);
		assertEquals("About it", back.description);
		assertEquals("Artist", back.artist);
		assertEquals(null, back.album);
		assertEquals("2001", back.year);
		assertTrue(back.trackType.isLiveStream());
		assertTrue(back.isSameTrack(item));
		assertTrue(AudioItem.isSameTrack(item, back));
		assertFalse(AudioItem.isSameTrack(item, null));
		assertFalse(AudioItem.isSameTrack(null, item));
		assertFalse(AudioItem.empty().isSameTrack(AudioItem.empty()));
	}
}
