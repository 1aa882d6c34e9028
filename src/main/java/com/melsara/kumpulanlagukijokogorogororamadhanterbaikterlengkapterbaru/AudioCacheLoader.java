package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache-map file FILENAME from app storage into a new AudioCacheMap, registers it with
 * AudioCacheService under that name and tells LOADED, FILE_NOT_FOUND or ERROR by local broadcast, with the
 * request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
	private static final String PREFIX = "com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		String result = "LOADED";
		try {
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			read(this, filename, map);
			AudioCacheService.registerCache(filename, map);
		}
		catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		}
		catch (IOException | RuntimeException e) {
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheLoader.broadcast." + result).putExtras(intent));
	}

	/** Adds the records of the app-storage file to the map; a missing file throws FileNotFoundException. */
	static void read(Context context, String filename, AudioCacheMap map) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			map.read(in);
		}
		finally {
			in.close();
		}
	}
}
