/*
 * Opens Audio143356 through ScreenHost and points its first live-stream row at a local server with
 * no 7.html. It then asks that row's track info twice through the context menu. After each request
 * it waits for the progress dialog to close and checks that the info is showing. In the end the
 * server's counter must be 1, so the second request reused the remembered failure.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.concurrent.atomic.AtomicInteger;

/** Screen 56's own track-info files: TrackLoadCallback keeps a stream whose server has no 7.html. */
@RunWith(RobolectricTestRunner.class)
public class Audio143356Test
{
	@Test
	public void aStreamWithNo7HtmlIsLookedUpOnceOnly() throws Exception {
		ScreenHost host = new ScreenHost();
		AtomicInteger asked = new AtomicInteger();
		HttpServer server = ScreenHost.no7Html(asked);
		try {
			Audio143356 screen = (Audio143356) host.open("Audio143356", new Intent()).get();
			TrackListAdapter adapter = (TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
			int stream = 0;
			// This assumes the list holds a live stream. Past the end getItem returns null and the
			// loop throws.
			while(!adapter.getItem(stream).trackType.isLiveStream())
				stream++;
			adapter.getItem(stream).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
			for(int lookup = 0; lookup < 2; lookup++) {
				RoboMenuItem trackInfo = new RoboMenuItem(stream);
				trackInfo.setGroupId(6);
				screen.onContextItemSelected(trackInfo);
				// Each pass sleeps so the background lookup can finish, then idles the main looper
				// to deliver its result. The loop is bounded at about 2000 × 5 ms = 10 s.
				for(int i = 0; i < 2000 && shadowOf(screen).getDialogById(3) != null; i++) {
					Thread.sleep(5);
					shadowOf(Looper.getMainLooper()).idle();
				}
				assertNull(shadowOf(screen).getDialogById(3));
				assertTrue(screen.showingTrackInfo);
			}
			assertEquals(1, asked.get());
		} finally {
			server.stop(0);
		}
	}
}
