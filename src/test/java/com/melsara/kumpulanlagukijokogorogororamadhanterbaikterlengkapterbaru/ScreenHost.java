package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import radio.RadioServer;

/**
 * The host's part when a screen runs here (AppHost and the screen tests): the radio stand-in on
 * 127.0.0.1:8000, media info for every MediaPlayer source, and the system's part in the services the
 * screen starts and binds: AudioService is bound and runs its commands, each PlaylistManager does its
 * work; the other services' intents are kept.
 */
final class ScreenHost
{
	/** The length the media info gives every track. */
	static final int DURATION_MS = 60000;
	/** A radio stand-in serves on 127.0.0.1:8000. */
	private static boolean radioReady;

	final Application app = RuntimeEnvironment.getApplication();
	final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
	/** The actions sent to the PlaylistManagers, in order. */
	final List<String> managerActions = new ArrayList<String>();
	/** The intents of the other services the screen started (SetRingtoneService, AudioCacheService). */
	final List<Intent> otherServices = new ArrayList<Intent>();
	private final Map<String, ServiceController<? extends Service>> managers = new HashMap<String, ServiceController<? extends Service>>();
	private int startId;

	ScreenHost() throws Exception {
		// A new app per run: the receivers of an earlier run's screens don't hear this one's broadcasts.
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
		startRadio();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
	}

	/**
	 * Starts the radio stand-in on 127.0.0.1:8000, where the playlists' remote tracks are. While another
	 * run holds the port it waits a little; then a radio answering there (serving the same files) is used.
	 */
	static synchronized void startRadio() throws Exception {
		for(int tries = 0; !radioReady; tries++) {
			try {
				File files = new File("stubs/radio/files");
				new RadioServer(8000, files, new File(files, "stand-in-radio.wav"), 32);
				radioReady = true;
			} catch(BindException e) {
				if(tries < 40) {
					Thread.sleep(500);
					continue;
				}
				new URL("http://127.0.0.1:8000/files/more.m3u").openStream().close();
				radioReady = true;
			}
		}
	}

	/** A server on 127.0.0.1 that answers every request with 404 and counts them: a stream with no 7.html. */
	static HttpServer no7Html(AtomicInteger asked) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			asked.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Opens the screen as the home screen does when a user picks it, with these extras, and settles. */
	ActivityController<? extends Activity> open(String screen, Intent extras) throws Exception {
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		ListView list = (ListView) ((ViewGroup) home.get().findViewById(android.R.id.content)).getChildAt(0);
		Intent intent = null;
		for(int i = 0; i < list.getCount() && intent == null; i++) {
			list.performItemClick(null, i, i);
			Intent started = shadowOf(home.get()).getNextStartedActivity();
			if(started.getComponent().getClassName().endsWith("." + screen))
				intent = started.putExtras(extras);
		}
		if(intent == null)
			throw new IllegalArgumentException("no screen " + screen + " on the home screen");
		ActivityController<? extends Activity> shown = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		settle();
		return shown;
	}

	/** Runs the main thread, and each service the screen starts, until nothing is left to do. */
	void settle() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for(Intent started; (started = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			String name = started.getComponent().getClassName();
			if(name.equals(AudioService.class.getName())) {
				audio.withIntent(started).startCommand(0, ++startId);
			} else if(name.endsWith("_PlaylistManager")) {
				managerActions.add(started.getAction().substring(started.getAction().lastIndexOf('.') + 1));
				ServiceController<? extends Service> manager = managers.get(name);
				if(manager == null)
					managers.put(name, manager = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
				manager.withIntent(started).startCommand(0, ++startId);
				Field looper = IntentService.class.getDeclaredField("mServiceLooper");
				looper.setAccessible(true);
				shadowOf((Looper) looper.get(manager.get())).idle();
			} else {
				otherServices.add(started);
			}
		}
	}
}
