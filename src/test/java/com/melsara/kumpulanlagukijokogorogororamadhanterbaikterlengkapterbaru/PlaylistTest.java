package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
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
		assertTrue(p.moveToNext(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.moveToPrevious());
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(2);
		assertFalse(p.moveToNext(Playlist.AdvanceReason.AUTOMATIC));
		assertFalse(p.moveToNext(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.setCurrentIndex(1);
		assertTrue(p.moveToNext(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(1, p.getCurrentIndex());
		assertTrue(p.moveToNext(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, p.getCurrentIndex());
		assertFalse(p.moveToNext(Playlist.AdvanceReason.MANUAL));

		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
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
		p.setCurrentIndex(5);
		assertEquals(-1, p.getCurrentIndex());
		assertEquals(1, p.indexOfUri("audio/1.ogg"));
		assertEquals(-1, p.indexOfUri(null));
		assertEquals(-1, p.indexOfItem(playlist("a", 2).getItem(1)));
		assertTrue(p.isSamePlaylist(playlist("a", 0)));
		assertFalse(p.isSamePlaylist(playlist("b", 2)));
		assertFalse(p.isSamePlaylist(null));

		Playlist empty = playlist("a", 0);
		assertFalse(empty.moveToNext(Playlist.AdvanceReason.MANUAL));
		assertFalse(empty.moveToPrevious());
	}

	@Test
	public void expandingReadsAnM3uIntoFilesAndStreams() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/files/list.m3u", exchange -> {
			byte[] body = ("#EXTM3U\n#EXTINF:3,Remote song\nsong.ogg\n#EXTINF:-1,Live\nhttp://127.0.0.1:1/stream\nplain.wav\n")
					.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
			Playlist p = new Playlist.PlaylistExpander("x", "X").addTracks(new String[] {"audio/a.ogg", base + "list.m3u"},
					new String[] {"A", "Listed"}, new String[] {"da", "dl"}, new String[] {"ASSET", "PLAYLIST"}).build();
			assertEquals(4, p.size());
			assertTrue(p.getItem(0).isAsset());
			assertEquals("Remote song", p.getItem(1).title);
			assertEquals(base + "song.ogg", p.getItem(1).uri);
			assertEquals(AudioItem.TrackType.FILE, p.getItem(1).trackType);
			assertTrue(p.getItem(2).trackType.isLiveStream());
			assertEquals("Listed", p.getItem(3).title);
			assertEquals("dl", p.getItem(3).description);

			assertNull(new Playlist.PlaylistExpander("x", "X").addTracks(new String[] {base + "missing.m3u"},
					new String[] {"M"}, new String[] {"d"}, new String[] {"PLAYLIST"}).build());
			Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("x", "X");
			cancelled.cancel();
			assertNull(cancelled.build());
		} finally {
			server.stop(0);
		}
	}
}
