package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in app storage and tells SAVED or
 * ERROR by local broadcast, with FILENAME. Started as a foreground service, it shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String PREFIX = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.";
	static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = ((map != null) && write(this, filename, map)) ? "SAVED" : "ERROR";
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheSaver.broadcast." + result).putExtras(intent));
	}

	/** Writes the map to the app-storage file; false if that fails. */
	static boolean write(Context context, String filename, AudioCacheMap map) {
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, MODE_PRIVATE)));
			try {
				map.write(out);
			}
			finally {
				out.close();
			}
			return true;
		}
		catch (IOException e) {
			return false;
		}
	}

	/** The notification of the cache's foreground workers, on AudioCacheService's channel. */
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build();
	}
}
