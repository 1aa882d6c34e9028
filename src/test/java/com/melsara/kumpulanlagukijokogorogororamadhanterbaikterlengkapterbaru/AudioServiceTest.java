/*
 * Drives AudioService through onStartCommand with the intents the screens send, on a main looper
 * whose clock the tests advance by hand. ShadowMediaPlayer supplies one-second tracks that prepare
 * in 10 ms. A local receiver records each broadcast and, for state changes, the state string, so
 * tests can compare the exact sequence of states. Each test gets a fresh service and a three-track
 * playlist.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService's commands as the screens send them, and the broadcasts that answer. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Track length given to every player; the end-of-track test idles just past it.
	 */
	private static final int TRACK_MS = 1000;

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	/**
	 * State strings only, in arrival order, so the tests can assert exact transitions.
	 */
	private final List<String> states = new ArrayList<String>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// The host's part: each track lasts a second and takes 10 ms to prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 10));
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
		filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
		filter.addAction(AudioService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
				if(AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction()))
					states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
			}
		}, filter);
		// A is an asset name, and B and C are FILE entries at http addresses; all descriptions are
		// empty.
		playlist = new Playlist.PlaylistExpander("radio", "Radio").addTracks(
				new String[] {"welcome.ogg", "http://radio.test/b.ogg", "http://radio.test/c.ogg"},
				new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"ASSET", "FILE", "FILE"}).build();
		playlist.audioFolder = "audio";
		// create() only; the service is then driven by calling onStartCommand directly in send.
		service = Robolectric.buildService(AudioService.class).create().get();
		service.setPlaylist(playlist);
	}

	private void send(String action, int trackIndex) {
		// Tests that do not care about the index pass 0. The 20 ms of looper time afterwards lets
		// the 10 ms prepare finish.
		service.onStartCommand(new Intent(action, null, app, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex), 0, 1);
		idle(20);
	}

	private void idle(int ms) {
		// Advances the main looper's clock, which runs delayed callbacks such as prepare
		// completion and track end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private Intent last(String action) {
		// Searches from the end, so the newest broadcast with that action is returned, or null if
		// there is none.
		for(int i = broadcasts.size() - 1; i >= 0; i--) {
			if(action.equals(broadcasts.get(i).getAction()))
				return broadcasts.get(i);
		}
		return null;
	}

	@Test
	public void playPreparesThenPlaysAndBroadcasts() {
		send(service.getPlayAction(), 0);
		assertEquals(List.of("Preparing", "Playing"), states);
		assertTrue(service.isPlaying() && service.hasTrack());
		assertEquals(AudioService.PlayState.Playing, playlist.playbackState);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("A", service.getNowPlayingText());
		assertEquals("A", last(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED).getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
		assertEquals(TRACK_MS, service.getDuration());
		assertFalse(service.isStreaming());
	}

	@Test
	public void pauseThenPlayResumesTheSameTrack() {
		send(service.getPlayAction(), 0);
		// 300 ms of playback makes the paused position greater than zero.
		idle(300);
		send(service.getPauseAction(), 0);
		assertTrue(service.isPaused());
		int position = service.getPosition();
		send(service.getPlayAction(), 0);
		assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states);
		// Resuming continues from the paused position instead of restarting at zero.
		assertTrue(service.getPosition() >= position && position > 0);
	}

	@Test
	public void nextAndPreviousFollowRepeatAndShuffle() {
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 2);
		send(service.getNextAction(), 0);
		assertEquals("A", service.getCurrentItem().title);
		send(service.getPrevAction(), 0);
		assertEquals("C", service.getCurrentItem().title);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		List<String> played = new ArrayList<String>();
		for(int i = 0; i < 3; i++) {
			send(service.getNextAction(), 0);
			played.add(service.getCurrentItem().title);
		}
		assertEquals("C", played.get(2));
		assertTrue(played.containsAll(List.of("A", "B", "C")));
		assertTrue(service.isPlaying());
	}

	@Test
	public void trackEndMovesOnAndStopsAfterTheLastWithRepeatOff() {
		send(service.getPlayAction(), 1);
		idle(TRACK_MS + 50);
		assertEquals("C", service.getCurrentItem().title);
		assertTrue(service.isPlaying() && service.isStreaming());
		idle(TRACK_MS + 50);
		assertTrue(service.isStopped());
		assertEquals("Stopped", states.get(states.size() - 1));
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void seekMovesThePositionAndBroadcastsIt() {
		send(service.getPlayAction(), 0);
		// Called directly; 10 ms of looper time lets the seek finish and the broadcast carry
		// exactly the requested 600.
		service.seekTo(600);
		idle(10);
		assertTrue(service.getPosition() >= 600);
		assertEquals(600, last(AudioService.BROADCAST_POSITION_CHANGED).getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0));
	}

	@Test
	public void playerErrorStopsAndBroadcastsError() {
		// Track B alone gets a MediaInfo that raises error (1, -1004) 100 ms into playback; the
		// other uris keep the provider set in setUp.
		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(TRACK_MS, 10);
		failing.scheduleErrorAtOffset(100, 1, -1004);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://radio.test/b.ogg"), failing);
		send(service.getPlayAction(), 1);
		// 200 ms covers the 10 ms prepare and the error at 100 ms.
		idle(200);
		assertTrue(service.isStopped());
		Intent error = last(AudioService.BROADCAST_ERROR);
		assertNotNull(error);
		// The broadcast carries the app's own message string rather than the player's codes.
		assertEquals(app.getString(R.string.error_playing_track), error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
	}

	@Test
	public void downloadsPlayLoadsItsPlaylistThenPlays() throws Exception {
		new Playlist.PlaylistFile(playlist).save(app, "Audio143360_playlist.json");
		service.setPlaylist(null);
		// The PendingIntent a screen hands to AudioCacheService, which sends it once the download is done.
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra(AudioService.EXTRA_TRACK_INDEX, 1).putExtra(AudioService.EXTRA_PLAYLIST_ID, "radio")
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1,
						Audio143360_PlaylistManager.createLoadIntent(app, "Audio143360_playlist.json"), 0));
		// Sending the PendingIntent only queues a service start, so the next line hands it to the
		// existing service by hand.
		PendingIntent.getService(app, 2, play, 0).send();
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		// The start the service itself queued: the playlist manager with the load intent.
		Intent load = shadowOf(app).getNextStartedService();
		// A capacity-10 map with B's uri flagged, registered under the cache name so that B counts
		// as downloaded.
		AudioCacheMap cache = new AudioCacheMap(10, null);
		cache.setFlag("http://radio.test/b.ogg", true);
		AudioCacheService.registerCache("audio_cache.dat", cache);
		try {
			Robolectric.buildService(Audio143360_PlaylistManager.class).create().withIntent(load).startCommand(0, 1);
			// At most 1000 rounds of a 5 ms sleep plus 20 ms of looper time, since the manager
			// loads on its worker thread and answers by broadcast.
			for(int i = 0; i < 1000 && !service.isPlaying(); i++) {
				Thread.sleep(5);
				idle(20);
			}
		} finally {
			// Restored in finally so that the registered map does not carry over into other tests.
			AudioCacheService.registerCache("audio_cache.dat", null);
		}
		assertEquals("radio", service.getPlaylist().id);
		assertEquals("B", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
		assertFalse("plays the downloaded file", service.isStreaming());
	}
}
