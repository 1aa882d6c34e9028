package com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru;

import com.melsara.kumpulanlagukijokogorogororamadhanterbaikterlengkapterbaru.CacheItem.CacheStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's records by URI, at most maxEntries of them: past that the least recently used record goes,
 * its file is deleted and the removal listener told. Writing a URI's record makes it tracked; every change of a
 * record is told to the status listener. The files lie in one folder, set once by AudioCacheService.
 */
public class AudioCacheMap
{
	public interface RemovalListener
	{
		void onRemoved(String fromUri, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	private static String directory = "";

	public AudioCacheApi.StatusListener statusListener;
	public RemovalListener removalListener;
	private final int maxEntries;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			if (size() <= maxEntries)
				return false;
			File file = new File(directory, eldest.getValue().filePath);
			if ((eldest.getValue().filePath.length() > 0) && file.exists()) {
				boolean deleted = file.delete();
				if (removalListener != null)
					removalListener.onRemoved(eldest.getKey(), file.getPath(), deleted);
			}
			return true;
		}
	};

	public AudioCacheMap(int maxEntries, RemovalListener removalListener) {
		this.maxEntries = maxEntries;
		this.removalListener = removalListener;
	}

	static void setDirectory(String path) {
		directory = path;
	}

	public String getDirectory() {
		return directory;
	}

	public synchronized boolean isTracked(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return (item != null) && item.flagged;
	}

	/** A copy of the record, or an empty one for an untracked URI. */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item.copy() : CacheItem.empty();
	}

	public synchronized CacheStatus getStatus(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item.status : CacheStatus.NONE;
	}

	public synchronized void setStatus(String key, CacheStatus status) {
		CacheItem item = record(key);
		item.status = status;
		changed(key, item);
	}

	public synchronized void setProgressStatus(String key, int progress, CacheStatus status) {
		CacheItem item = record(key);
		item.progress = progress;
		item.status = status;
		changed(key, item);
	}

	public synchronized void setProgress(String key, int progress) {
		CacheItem item = record(key);
		item.progress = progress;
		changed(key, item);
	}

	public synchronized void setFlag(String key, boolean flagged) {
		CacheItem item = record(key);
		item.flagged = flagged;
		changed(key, item);
	}

	/** The absolute path of the URI's file in the cache folder. */
	public synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		return new File(directory, (item != null) ? item.filePath : fileName(key)).getPath();
	}

	public String createTempPath(String key) {
		return getFilePath(key) + ".part";
	}

	public synchronized void setTempPath(String key, String path) {
		record(key).tempPath = path;
	}

	public synchronized String getTempPath(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item.tempPath : "";
	}

	/** Takes in every record of the other map; where both hold a URI, the other's record wins. */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> newer;
		synchronized (other) {
			newer = new LinkedHashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : newer.entrySet())
				items.put(entry.getKey(), entry.getValue().copy());
		}
	}

	/** Writes the records, least recently used first, in the form read back by read. */
	synchronized void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.status.name());
			out.writeBoolean(item.flagged);
			out.writeUTF(item.filePath);
			out.writeInt(item.progress);
		}
	}

	synchronized void read(DataInputStream in) throws IOException {
		for (int count = in.readInt(); count > 0; count--) {
			String key = in.readUTF();
			CacheItem item = new CacheItem();
			item.status = CacheStatus.valueOf(in.readUTF());
			item.flagged = in.readBoolean();
			item.filePath = in.readUTF();
			item.progress = in.readInt();
			items.put(key, item);
		}
	}

	private CacheItem record(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			item.filePath = fileName(key);
			items.put(key, item);
		}
		return item;
	}

	private void changed(String key, CacheItem item) {
		if (statusListener != null)
			statusListener.onStatusChanged(key, item.status);
	}

	/** A file name of its own for each URI that keeps the URI's last segment, for example "5f3a9c_song.mp3". */
	private static String fileName(String key) {
		return Integer.toHexString(key.hashCode()) + "_" + key.substring(key.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
	}
}
