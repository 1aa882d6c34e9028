/*
 * Exercises AudioCacheService and AudioCacheMap under Robolectric against a loopback HttpServer
 * that serves a fixed byte array on two paths, one at once and one held until a latch opens. Tests
 * reach the service either by binding it (bind) or through start commands (start). They then poll
 * with await, which on every pass replays any service starts the app queued, through
 * runStartedServices, and drains the main looper so local broadcasts arrive. The services map
 * holds one controller per service class, so binding and later starts hit the same instance, and
 * stop destroys them all. SAVED and ERROR broadcasts collect in broadcasts for the tests to
 * inspect.
 */
package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Package name with its trailing dot, prefixed to every action, broadcast and extra name built
	 * in these tests.
	 */
	private static final String P = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.";
	/**
	 * Body returned by both server paths; the first test compares the saved file against exactly
	 * these bytes.
	 */
	private static final byte[] SONG = "ID3 a short song".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by service class name, so bind, start and runStartedServices share one controller per
	 * class; the first test removes the entry to get a fresh service.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Filled on the main looper by receiver; only the SAVED and ERROR actions match the filter
	 * registered in serveAndListen.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Holds the /slow.mp3 handler until a test counts it down; stop counts it down too, so a
	 * handler still waiting can return.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private HttpServer server;
	/**
	 * Incremented for every startCommand, in both start and runStartedServices, so each start gets
	 * a distinct id.
	 */
	private int startId;

	@Before
	public void serveAndListen() throws Exception {
		// Port 0 lets the system choose a free port; url reads the real one back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", exchange -> {
			exchange.sendResponseHeaders(200, SONG.length);
			exchange.getResponseBody().write(SONG);
			exchange.close();
		});
		// Answers only after release opens, which keeps a download under way long enough for
		// cancelStopsTheDownload to cancel it.
		server.createContext("/slow.mp3", exchange -> {
			try {
				release.await();
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.sendResponseHeaders(200, SONG.length);
			exchange.getResponseBody().write(SONG);
			exchange.close();
		});
		// A cached pool lets the slow handler block on its latch without holding up other
		// requests, as it would on the server's default dispatching thread.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.ERROR");
		filter.addAction(P + "AudioCache.broadcast.SAVED");
		// Broadcasts that carry CATEGORY_DEFAULT match only if the filter lists that category as
		// well.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Registers the cache name with no map object, the same form AudioServiceTest restores
		// after supplying a map of its own.
		AudioCacheService.registerCache("audio_cache.dat", null);
	}

	@After
	public void stop() {
		// Opens the latch before server.stop(0), so a slow handler still waiting can finish its
		// response.
		release.countDown();
		server.stop(0);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// Destroys every controller still held, whether bind, start or runStartedServices created
		// it.
		for (ServiceController<? extends Service> service : services.values())
			service.destroy();
	}

	@Test
	public void downloadKeepsTheFileAndSavesTheMapThatANewServiceLoads() throws Exception {
		AudioCacheService cache = bind();
		cache.selectCache("audio_cache.dat");
		String uri = url("/song.mp3");
		assertTrue(cache.requestDownload(uri));
		await(() -> received("SAVED"));
		CacheItem item = cache.getItem(uri);
		assertEquals(CacheStatus.DOWNLOADED, item.status);
		assertTrue(item.flagged);
		assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getItemFilePath(item.filePath)).toPath()));

		// Removing the entry makes bind build a fresh service instead of reusing the destroyed
		// one.
		services.remove(AudioCacheService.class.getName()).destroy();
		AudioCacheService.registerCache("audio_cache.dat", null);
		AudioCacheService next = bind();
		next.selectCache("audio_cache.dat");
		// Polled rather than asserted at once, so the new service may read the saved map back
		// after binding.
		await(() -> next.isCached(uri));
		assertEquals(CacheStatus.DOWNLOADED, next.getItem(uri).status);
		// A cached file is handed on at once, with no download notification.
		assertTrue(next.download(uri, false, false, null));
		assertNull(shadowOf(next).getLastForegroundNotification());
	}

	@Test
	public void downloadAndAutoplaySendsThePendingIntent() {
		PendingIntent play = PendingIntent.getActivity(app, RequestIds.next(), new Intent(P + "audio.action.PLAY", null, app, MainActivity.class), 0);
		start(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra(P + "extra.FROM_URI", url("/song.mp3")).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
		// peek leaves the intent queued so that the next line can take it.
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(P + "audio.action.PLAY", shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void cancelStopsTheDownload() {
		AudioCacheService cache = bind();
		String uri = url("/slow.mp3");
		cache.download(uri, false, false, null);
		// Runs whatever service start the download queued, so cancelDownload acts on work already
		// begun.
		runStartedServices();
		cache.cancelDownload(uri);
		runStartedServices();
		// Lets the held response go out only after the cancel; the test then waits for CANCELLED
		// and checks that neither the final nor the temp file is left.
		release.countDown();
		await(() -> cache.getItem(uri).status == CacheStatus.CANCELLED);
		assertFalse(new File(cache.getFilePath(uri)).exists());
		assertFalse(new File(cache.getTempPath(uri)).exists());
	}

	@Test
	public void aFailedDownloadTellsTheErrorWithItsUri() {
		AudioCacheService cache = bind();
		String uri = url("/missing.mp3");
		cache.requestDownload(uri);
		await(() -> received("ERROR"));
		assertEquals(uri, broadcasts.get(0).getStringExtra(P + "extra.FILE"));
		assertTrue(broadcasts.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").startsWith("404"));
		assertEquals(CacheStatus.ERROR, cache.getItem(uri).status);
	}

	@Test
	public void deleteRemovesTheFileAndTheFlag() {
		String uri = url("/song.mp3");
		AudioCacheService cache = start(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri));
		await(() -> cache.isCached(uri));
		start(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri));
		await(() -> !cache.isCached(uri));
		assertFalse(new File(cache.getFilePath(uri)).exists());
		assertEquals(CacheStatus.READY, cache.getItem(uri).status);
	}

	@Test
	public void theMapDropsItsLeastRecentlyUsedRecordAndItsFile() throws Exception {
		List<String> removed = new ArrayList<>();
		AudioCacheMap map = new AudioCacheMap(2, (fromUri, path, success) -> removed.add(fromUri + " " + success));
		// Set before getFilePath, so the file created next lies under the app's files directory.
		AudioCacheMap.setDirectory(app.getFilesDir().getPath());
		map.setFlag("http://host/a.mp3", true);
		File oldest = new File(map.getFilePath("http://host/a.mp3"));
		// The file has to exist for its deletion on eviction to be seen.
		assertTrue(oldest.createNewFile());
		map.setFlag("http://host/b.mp3", true);
		map.setFlag("http://host/c.mp3", true);
		assertFalse(map.isTracked("http://host/a.mp3"));
		assertTrue(map.isTracked("http://host/b.mp3") && map.isTracked("http://host/c.mp3"));
		assertFalse(oldest.exists());
		assertEquals(List.of("http://host/a.mp3 true"), removed);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * True once any collected broadcast has the prefix, AudioCache.broadcast. and the given name
	 * as its action; extras are not checked.
	 */
	private boolean received(String name) {
		for (Intent intent : broadcasts)
			if (intent.getAction().equals(P + "AudioCache.broadcast." + name))
				return true;
		return false;
	}

	/** The cache service, bound as the screens bind it. */
	private AudioCacheService bind() {
		// create() only, with no start command; the controller is stored so later start calls and
		// stop reach this same instance.
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		services.put(AudioCacheService.class.getName(), controller);
		// onBind's result is cast to ServiceBinder, and its serviceReference is read and cast back
		// to the service.
		return (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceReference.get();
	}

	/**
	 * Binds first when no controller exists yet, so the first start also goes through create(),
	 * then delivers the intent as a start command with a fresh id.
	 */
	private AudioCacheService start(Intent intent) {
		if (!services.containsKey(AudioCacheService.class.getName()))
			bind();
		services.get(AudioCacheService.class.getName()).withIntent(intent).startCommand(0, ++startId);
		return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
	}

	/** The host's part: runs each service that the app started, one instance per class. */
	@SuppressWarnings("unchecked")
	private void runStartedServices() {
		Intent intent;
		// Loops until the app's queue of started services is empty, since a service run here may
		// start others.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
			// Only the first start of a class builds and creates a controller; later starts go to
			// that same instance.
			if (service == null) {
				try {
					service = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
				}
				catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
				services.put(name, service);
			}
			service.withIntent(intent).startCommand(0, ++startId);
		}
		// Drains the main looper afterwards, so broadcasts and work posted by these starts run
		// before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void await(BooleanSupplier done) {
		// Ten-second limit; each pass replays started services, tests the condition, then sleeps
		// 20 ms so background download threads can progress.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			runStartedServices();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(20);
			}
			catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
