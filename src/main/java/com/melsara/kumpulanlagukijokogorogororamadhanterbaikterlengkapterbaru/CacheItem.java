package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

/**
 * One record of the audio cache: the state of a remote file, whether its download is kept on disk (flagged),
 * its file name in the cache folder and the saved playback position.
 */
public class CacheItem
{
	public enum CacheStatus
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheStatus status = CacheStatus.NONE;
	public boolean flagged;
	public String filePath = "";
	public int progress;
	public String tempPath = "";

	public static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.status = status;
		item.flagged = flagged;
		item.filePath = filePath;
		item.progress = progress;
		item.tempPath = tempPath;
		return item;
	}
}
