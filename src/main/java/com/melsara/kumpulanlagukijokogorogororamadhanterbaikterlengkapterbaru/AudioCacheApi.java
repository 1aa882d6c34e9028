package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

/**
 * What the audio cache offers its clients; AudioCacheService implements it.
 */
public interface AudioCacheApi
{
	/** Told each time a cache record changes, with the record's status. */
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.CacheStatus status);
	}
}
