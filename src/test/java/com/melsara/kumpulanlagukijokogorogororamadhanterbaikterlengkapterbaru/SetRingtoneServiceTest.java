/*
 * Runs SetRingtoneService against a local HTTP server serving a short song and a MediaStore
 * provider that records inserted rows, and reads the outcome from the local broadcast the service
 * sends back. serveAndListen starts the server, registers a receiver for RINGTONE_SET and ERROR,
 * and installs the provider before each test; stop takes the server and receiver down after it.
 * run starts the service with an item, folder and type, then polls the main looper until a
 * broadcast is heard and returns the first action received.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.AudioItem.TrackType;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	/**
	 * What the server returns for /song.mp3; the saved copy must equal it byte for byte.
	 */
	private static final byte[] SONG = "ID3 a short song".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the provider's insert; the ringtone test reads a default's row back from it and
	 * the error test requires it empty.
	 */
	private final List<ContentValues> mediaRows = new ArrayList<>();
	/**
	 * Actions of the broadcasts heard; run clears it before each start and waits on it.
	 */
	private final List<String> results = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			results.add(intent.getAction());
		}
	};
	private HttpServer server;

	@Before
	public void serveAndListen() throws Exception {
		// Port 0 takes a free port, read back in each test through getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only this path has a handler; the missing.mp3 request in the error test gets the
		// server's not-found answer.
		server.createContext("/song.mp3", exchange -> {
			exchange.sendResponseHeaders(200, SONG.length);
			exchange.getResponseBody().write(SONG);
			exchange.close();
		});
		server.start();
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		// The filter lists the default category too, so broadcasts that carry it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// MediaStore's audio table: a row's id is its place in mediaRows, from 1.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider()
		{
			@Override
			public boolean onCreate() {
				return true;
			}

			@Override
			public Uri insert(Uri uri, ContentValues values) {
				mediaRows.add(values);
				// The second insert, for example, returns id 2, which maps back to mediaRows index
				// 1.
				return ContentUris.withAppendedId(uri, mediaRows.size());
			}

			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
				// The remaining operations find and change nothing.
				return null;
			}

			@Override
			public String getType(Uri uri) {
				return null;
			}

			@Override
			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			@Override
			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
	}

	@After
	public void stop() {
		// Stops at once and unregisters, so a later test's receiver isn't registered twice.
		server.stop(0);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	@Test
	public void eachTypeBecomesTheDefaultAsACopyOfTheTrackInItsFolder() throws Exception {
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM };
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
		// For each type the default must point to a new row flagged for that type, whose file is
		// song.mp3 in the matching public folder with exactly the served bytes.
		for (int i = 0; i < types.length; i++) {
			assertEquals(SetRingtoneService.RINGTONE_SET, run(new AudioItem("Song", "", url, TrackType.FILE), null, types[i]));
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			ContentValues row = mediaRows.get((int) ContentUris.parseId(sound) - 1);
			assertTrue(row.getAsBoolean(flags[i]));
			File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
			assertEquals(new File(Environment.getExternalStoragePublicDirectory(folders[i]), "song.mp3"), copy);
			assertArrayEquals(SONG, Files.readAllBytes(copy.toPath()));
		}
	}

	@Test
	public void aTrackThatCannotBeOpenedIsAnErrorAndChangesNoDefault() throws Exception {
		String missing = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.mp3";
		// A remote file the server doesn't have and an asset absent from its folder both end in
		// ERROR; afterwards neither default is set and nothing was inserted.
		assertEquals(SetRingtoneService.ERROR, run(new AudioItem("Gone", "", missing, TrackType.FILE), "", RingtoneManager.TYPE_RINGTONE));
		assertEquals(SetRingtoneService.ERROR, run(new AudioItem("Gone", "", "gone.mp3", TrackType.ASSET), "music", RingtoneManager.TYPE_ALARM));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		assertTrue(mediaRows.isEmpty());
	}

	/** Starts the service as the screens do and answers the action of the broadcast it sends back. */
	private String run(AudioItem item, String folder, int type) throws InterruptedException {
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.AUDIO_ITEM, item)
				.putExtra(SetRingtoneService.AUDIO_FOLDER, folder)
				.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
		results.clear();
		// Created and given start id 1; the outcome broadcast may come only later, so it is
		// awaited below.
		ServiceController<SetRingtoneService> service = Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
		// Allows ten seconds of wall time, idling the main looper every 20 ms so the local
		// broadcast reaches the receiver.
		long end = System.currentTimeMillis() + 10000;
		while (results.isEmpty()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Destroyed only once a broadcast is heard; the first action received is the outcome.
		service.destroy();
		return results.get(0);
	}
}
