/*
 * Tests Playlist navigation, index helpers and expansion: sequential and shuffled next and
 * previous under each repeat mode, and lookups with indexes out of range. It also covers expanding
 * an M3U entry fetched from a loopback HttpServer and the track arrays every screen ships. Most
 * tests use playlist(), which builds a given number of asset tracks.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * Track i gets the uri audio/i.ogg and Track i as both title and description, so tests can
	 * predict uris from indexes.
	 */
	static Playlist playlist(String id, int tracks) {
		String[] files = new String[tracks];
		String[] texts = new String[tracks];
		String[] types = new String[tracks];
		for(int i = 0; i < tracks; i++) {
			files[i] = "audio/" + i + ".ogg";
			texts[i] = "Track " + i;
			types[i] = "ASSET";
		}
		return new Playlist.PlaylistExpander(id, "Title").addTracks(files, texts, texts, types).build();
	}

	@Test
	public void sequentialNextAndPreviousByRepeatMode() {
		Playlist p = playlist("a", 3);
		// With no current track, the first next goes to index 0 and previous stays at 0.
		assertTrue(p.moveToNext(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.moveToPrevious());
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(2);
		// With repeat off, next from the last index fails for both advance reasons and leaves the
		// index at 2.
		assertFalse(p.moveToNext(Playlist.AdvanceReason.AUTOMATIC));
		assertFalse(p.moveToNext(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.setCurrentIndex(1);
		// ONE_TRACK repeats only on an automatic advance; a manual next moves on and still stops
		// at the end.
		assertTrue(p.moveToNext(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(1, p.getCurrentIndex());
		assertTrue(p.moveToNext(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, p.getCurrentIndex());
		assertFalse(p.moveToNext(Playlist.AdvanceReason.MANUAL));

		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: 2 to 0 on next, 0 to 2 on previous.
		assertTrue(p.moveToNext(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.moveToPrevious());
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.moveToPrevious());
		assertEquals(1, p.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEachTrackOnceFromTheCurrentAndPreviousRetracesIt() {
		Playlist p = playlist("a", 8);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.setCurrentIndex(5);
		p.shuffle();
		assertTrue(p.sharesShuffleOrderWith(p));
		// A separately built playlist with the same id and size does not share this shuffle order.
		assertFalse(p.sharesShuffleOrderWith(playlist("a", 8)));
		int[] played = new int[8];
		Set<Integer> seen = new HashSet<Integer>();
		played[0] = 5;
		seen.add(5);
		for(int i = 1; i < 8; i++) {
			assertTrue(p.moveToNext(Playlist.AdvanceReason.AUTOMATIC));
			played[i] = p.getCurrentIndex();
			seen.add(played[i]);
		}
		assertEquals(8, seen.size());
		assertFalse(p.moveToNext(Playlist.AdvanceReason.AUTOMATIC));
		for(int i = 6; i >= 0; i--) {
			assertTrue(p.moveToPrevious());
			assertEquals(played[i], p.getCurrentIndex());
		}
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(p.moveToPrevious());
		assertEquals(played[7], p.getCurrentIndex());
		assertTrue(p.moveToNext(Playlist.AdvanceReason.MANUAL));
		assertEquals(5, p.getCurrentIndex());
	}

	@Test
	public void indexChecks() {
		Playlist p = playlist("a", 2);
		assertFalse(p.isValidIndex(-1));
		assertFalse(p.isValidIndex(2));
		assertNull(p.getItem(2));
		assertNull(p.getUriAt(-1));
		assertNull(p.getCurrentItem());
		assertFalse(p.isCurrentIndex(-1));
		p.setCurrentIndex(1);
		assertTrue(p.isCurrentIndex(1));
		assertEquals("audio/1.ogg", p.getCurrentItem().uri);
		// An index out of range clears the current index to -1 instead of keeping 1.
		p.setCurrentIndex(5);
		assertEquals(-1, p.getCurrentIndex());
		assertEquals(1, p.indexOfUri("audio/1.ogg"));
		assertEquals(-1, p.indexOfUri(null));
		// An item from another playlist with the same uri is not found, so indexOfItem does not
		// match by uri alone.
		assertEquals(-1, p.indexOfItem(playlist("a", 2).getItem(1)));
		// Equal ids make two playlists the same even when their track counts differ.
		assertTrue(p.isSamePlaylist(playlist("a", 0)));
		assertFalse(p.isSamePlaylist(playlist("b", 2)));
		assertFalse(p.isSamePlaylist(null));

		Playlist empty = playlist("a", 0);
		assertFalse(empty.moveToNext(Playlist.AdvanceReason.MANUAL));
		assertFalse(empty.moveToPrevious());
	}

	@Test
	public void expandingReadsTheRadioServersM3uIntoFilesAndStreams() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/files/", exchange -> {
			// The request path is appended to stubs/radio, relative to the working directory.
			File file = new File("stubs/radio" + exchange.getRequestURI().getPath());
			// A length of -1 tells HttpServer that the 404 has no body.
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, file.isFile() ? file.length() : -1);
			if(file.isFile())
				Files.copy(file.toPath(), exchange.getResponseBody());
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			Playlist p = new Playlist.PlaylistExpander("x", "X").addTracks(new String[] {"audio/chime.ogg", base + "/files/more.m3u"},
					new String[] {"Chime", "More"}, new String[] {"dc", "dm"}, new String[] {"ASSET", "PLAYLIST"}).build();
			assertEquals(4, p.size());
			assertTrue(p.getItem(0).isAsset());
			assertEquals("Evening Song", p.getItem(1).title);
			assertEquals(base + "/files/evening.ogg", p.getItem(1).uri);
			assertEquals(AudioItem.TrackType.FILE, p.getItem(2).trackType);
			assertEquals("dm", p.getItem(2).description);
			assertEquals(base + "/stream", p.getItem(3).uri);
			assertTrue(p.getItem(3).trackType.isLiveStream());

			assertNull(new Playlist.PlaylistExpander("x", "X").addTracks(new String[] {base + "/files/missing.m3u"},
					new String[] {"M"}, new String[] {"d"}, new String[] {"PLAYLIST"}).build());
			Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("x", "X");
			cancelled.cancel();
			assertNull(cancelled.build());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void eachScreensTracksBuildAtOnceOrNeedExpanding() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Resources r = context.getResources();
		for(String screen : new String[] {"Audio143349", "Audio143356", "Audio143359", "Audio143360", "Audio143361",
				"Audio143362", "Audio143363", "Audio143364"}) {
			int[] ids = new int[4];
			String[] names = {"files", "titles", "descriptions", "types"};
			for(int i = 0; i < 4; i++) {
				// Array names follow the screen, _track_ and the kind; getIdentifier returns 0
				// when an array is missing, and getStringArray then throws.
				ids[i] = r.getIdentifier(screen + "_track_" + names[i], "array", context.getPackageName());
				assertEquals(screen, r.getStringArray(ids[0]).length, r.getStringArray(ids[i]).length);
			}
			boolean expandable = Playlist.isExpandable(context, ids[3], ids[0]);
			assertEquals(screen, screen.equals("Audio143349") || screen.equals("Audio143362"), expandable);
			if(expandable)
				continue;
			Playlist p = new Playlist.PlaylistExpander(context).withResources(context, ids[0], ids[1], ids[2], ids[3]).build();
			assertEquals(r.getStringArray(ids[0]).length, p.size());
			for(int i = 0; i < p.size(); i++) {
				AudioItem item = p.getItem(i);
				if(item.isAsset())
					context.getAssets().openFd(item.uri).close();
				else if(!item.trackType.isLiveStream())
					assertTrue(item.uri, new File("stubs/radio/files", Uri.parse(item.uri).getLastPathSegment()).isFile());
			}
		}
	}
}
