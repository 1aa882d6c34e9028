package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.CacheItem.CacheStatus;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks the download KEY as DOWNLOADED and kept in the cache-map file AUDIO_CACHE_FILENAME (the
 * registered map, else the file's records), saves that file and tells SAVED or ERROR by local broadcast, with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String PREFIX = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(AudioCacheSaver.NOTIFICATION_ID + 1, AudioCacheSaver.notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(PREFIX + "extra.KEY");
		String result = "ERROR";
		AudioCacheMap map = AudioCacheService.getCache(filename);
		try {
			if (map == null) {
				map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				try {
					AudioCacheLoader.read(this, filename, map);
				}
				catch (FileNotFoundException e) {
					// a new cache-map file
				}
			}
			map.setFlag(key, true);
			map.setStatus(key, CacheStatus.DOWNLOADED);
			if (AudioCacheSaver.write(this, filename, map))
				result = "SAVED";
		}
		catch (IOException | RuntimeException e) {
			// the file could not be read: ERROR
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result).putExtras(intent));
	}
}
