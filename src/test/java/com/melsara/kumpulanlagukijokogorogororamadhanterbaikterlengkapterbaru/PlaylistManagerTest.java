/*
 * Runs the same three tests against each screen's playlist manager, an IntentService per screen,
 * driving it through start commands and reading back its local broadcasts. Per screen, the
 * constructor derives the action and broadcast prefix, the playlist file name and the manager
 * class. It also finds by reflection the static setter and getter for that manager's playlist,
 * whose names differ between screens. Work runs on the IntentService's worker looper, so next
 * polls the main looper until a broadcast arrives, and tearDown drains both loopers before
 * unregistering.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each PlaylistManager's actions as a screen sends them, and the broadcasts that answer. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Package name without its trailing dot; class names, per-screen prefixes and extra keys are
	 * all built from it.
	 */
	static final String PACKAGE = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers() {
		// Each row gives the screen name, then the names of the static setter and getter for that
		// manager's playlist.
		return Arrays.asList(new Object[][] {
				{"Audio143349", "setCurrentPlaylist", "getCurrentPlaylist"},
				{"Audio143356", "setCurrentPlaylist", "getCurrentPlaylist"},
				{"Audio143359", "setLoadedPlaylist", "getLoadedPlaylist"},
				{"Audio143360", "setCurrentPlaylist", "getCurrentPlaylist"},
				{"Audio143361", "setLoadedPlaylist", "getLoadedPlaylist"},
				{"Audio143362", "setPlaylist", "getPlaylist"},
				{"Audio143363", "setCurrentPlaylist", "getCurrentPlaylist"},
				{"Audio143364", "setCurrentPlaylist", "getCurrentPlaylist"}});
	}

	private final String screen;
	private final String prefix;
	private final String filename;
	private final Method setPlaylist;
	private final Method getPlaylist;
	private final Class<? extends IntentService> managerClass;
	private final List<Intent> received = new ArrayList<Intent>();
	private Application context;
	private ServiceController<? extends IntentService> manager;
	private BroadcastReceiver receiver;
	private int startId;

	public PlaylistManagerTest(String screen, String setter, String getter) throws Exception {
		this.screen = screen;
		// Actions and broadcasts for this screen are this prefix, then action. or broadcast., then
		// the name.
		prefix = PACKAGE + "." + screen + ".PlaylistManager.";
		filename = screen + "_playlist.json";
		// Construction fails here if a screen has no manager class or the class is not an
		// IntentService.
		managerClass = Class.forName(PACKAGE + "." + screen + "_PlaylistManager").asSubclass(IntentService.class);
		setPlaylist = managerClass.getDeclaredMethod(setter, Playlist.class);
		getPlaylist = managerClass.getDeclaredMethod(getter);
		// The accessors may be non-public, so access is forced before they are invoked.
		setPlaylist.setAccessible(true);
		getPlaylist.setAccessible(true);
	}

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// All five answers are registered, so an unexpected one still arrives and fails the action
		// check in next.
		for(String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(prefix + "broadcast." + broadcast);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		};
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		manager = Robolectric.buildService(managerClass).create();
	}

	/** Lets the manager's worker finish, so that no late broadcast reaches the next test. */
	@After
	public void tearDown() {
		finishWork();
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	/** Lets the manager's worker finish and its broadcasts arrive. */
	private void finishWork() {
		// IntentService keeps its worker looper in mServiceLooper; idling it runs the queued work,
		// and idling the main looper afterwards delivers the broadcasts that work sent.
		Looper worker = ReflectionHelpers.getField(manager.get(), "mServiceLooper");
		shadowOf(worker).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String storedStatus() {
		// The preferences file is named by the prefix without its trailing dot; STATUS holds the
		// status the manager last stored.
		return context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).getString("STATUS", null);
	}

	static String extra(String name) {
		// Extra keys share one package-wide prefix, not the per-screen one.
		return PACKAGE + ".PlaylistManager.extra." + name;
	}

	private void start(Intent intent) {
		manager.withIntent(intent).startCommand(0, ++startId);
	}

	private Intent action(String name) {
		// Every action carries the screen's playlist file name.
		return new Intent(prefix + "action." + name, null, context, managerClass).putExtra(extra("FILENAME"), filename);
	}

	private Intent load(long maxAgeMillis) {
		// The tests pass either 86400000 ms, one day, or 0.
		return action("LOAD").putExtra(extra("MAX_AGE_MILLISECS"), maxAgeMillis);
	}

	/** The screen's placeholder, then EXPAND with the track arrays, as a screen sends it. */
	private Intent expand() throws Exception {
		// A placeholder whose id is screen/playlist is installed through the static setter before
		// EXPAND; the test later expects EXPANDED to report that id.
		Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(context);
		placeholder.id = screen + "/playlist";
		setPlaylist.invoke(null, placeholder.build());
		// Every screen is expanded with the Audio143356 arrays, so the expected size of 4 and the
		// uri at index 1 hold for all managers.
		return action("EXPAND").putExtra(extra("FILES_RES_ID"), R.array.Audio143356_track_files)
				.putExtra(extra("TITLES_RES_ID"), R.array.Audio143356_track_titles)
				.putExtra(extra("DESCRIPTIONS_RES_ID"), R.array.Audio143356_track_descriptions)
				.putExtra(extra("TRACK_TYPES_RES_ID"), R.array.Audio143356_track_types)
				.putExtra(extra("SAVE_AFTER_EXPANDING"), true);
	}

	/** Waits for the manager's worker to answer with this broadcast. */
	private Intent next(String broadcast) throws InterruptedException {
		// At most 1000 rounds of 5 ms, draining the main looper each time, until something
		// arrives; only the oldest broadcast is taken and its action must match.
		for(int i = 0; i < 1000 && received.isEmpty(); i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("no " + broadcast, !received.isEmpty());
		Intent intent = received.remove(0);
		assertEquals(prefix + "broadcast." + broadcast, intent.getAction());
		return intent;
	}

	private void writeFile(String text) throws Exception {
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void loadsMissingThenExpandsSavesAndLoadsFresh() throws Exception {
		start(load(86400000L));
		assertEquals("NOT_FOUND", next("PLAYLIST_NOT_LOADED").getStringExtra(extra("STATUS")));

		start(expand());
		assertEquals(screen + "/playlist", next("PLAYLIST_EXPANDED").getStringExtra(extra("PLAYLIST_ID")));
		assertEquals(filename, next("PLAYLIST_SAVED").getStringExtra(extra("FILENAME")));
		assertEquals("SAVED", storedStatus());
		Playlist expanded = (Playlist) getPlaylist.invoke(null);
		assertEquals(4, expanded.size());
		assertEquals("audio/chime.ogg", expanded.getUriAt(1));

		start(load(86400000L));
		assertEquals(screen + "/playlist", next("PLAYLIST_LOADED").getStringExtra(extra("PLAYLIST_ID")));
		Playlist loaded = (Playlist) getPlaylist.invoke(null);
		assertNotSame(expanded, loaded);
		assertEquals(4, loaded.size());
		assertTrue(loaded.getItem(3).trackType.isLiveStream());
		assertEquals(expanded.getItem(2).title, loaded.getItem(2).title);
		assertEquals(expanded.getItem(2).description, loaded.getItem(2).description);

		start(action("SAVE"));
		next("PLAYLIST_SAVED");
	}

	@Test
	public void loadsAStaleFileOnlyWithoutAMaxAgeAndAnUnreadableOneNot() throws Exception {
		writeFile("{\"timestampMillis\":1000,\"id\":\"" + screen + "/playlist\",\"tracks\":[]}");
		start(load(86400000L));
		assertEquals("STALE", next("PLAYLIST_NOT_LOADED").getStringExtra(extra("STATUS")));
		Method createLoadIntent = managerClass.getDeclaredMethod("createLoadIntent", Context.class, String.class);
		createLoadIntent.setAccessible(true);
		start((Intent) createLoadIntent.invoke(null, context, filename));
		next("PLAYLIST_LOADED");

		writeFile("not a playlist");
		start(load(86400000L));
		assertEquals("ERROR_LOADING", next("PLAYLIST_NOT_LOADED").getStringExtra(extra("STATUS")));
	}

	@Test
	public void cancelEndsTheWorkQueuedAfterIt() throws Exception {
		start(action("CANCEL"));
		start(load(0L));
		assertEquals("CANCELLED_LOADING", next("ERROR").getStringExtra(extra("STATUS")));
		start(expand());
		assertEquals("CANCELLED_EXPANDING", next("ERROR").getStringExtra(extra("STATUS")));
		finishWork();
		// Nothing else arrives once the worker is drained.
		assertEquals("[]", received.toString());
		assertEquals("CANCELLED_EXPANDING", storedStatus());
	}
}
