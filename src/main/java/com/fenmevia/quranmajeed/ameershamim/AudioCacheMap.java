/*
 * Tracks cached downloads by track URI. obtain creates an entry on first use, keyed by the URI's
 * hash and guessed file name. The setters update that entry and report changes to statusListener,
 * and setCached moves a finished download into place. The LinkedHashMap in access order keeps the
 * least recently used entries first, which trim relies on. toJson and read convert the map to and
 * from a JSON index holding an items array, and write stores that index in the files folder.
 */
package com.fenmevia.quranmajeed.ameershamim;

import android.content.Context;
import android.webkit.URLUtil;

import com.fenmevia.quranmajeed.ameershamim.CacheItem.CacheItemStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache index file, keyed by track URI, least recently used first. When
 * it holds more than its capacity, the least recently used entry that is not pinned is dropped
 * and its file deleted. Every method is synchronized: the cache index services read and write the
 * map on their worker threads.
 */
public class AudioCacheMap {
	/**
	 * With capacity 0, trim drops each unpinned entry as soon as obtain adds it.
	 */
	public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

	/**
	 * The folder of the cached files, shared by every map; AudioCacheService sets it.
	 */
	private static String directory = "";

	public interface DeleteCallback {
		/**
		 * Reports a cached file deleted because its entry left the map.
		 */
		void onDeleted(String fromUri, String toPath, boolean success);
	}

	/**
	 * Null for maps built by read, so deletions from those maps are reported to no one.
	 */
	DeleteCallback deleteCallback;
	/**
	 * Told the new status whenever status, progress, pin or cached flag changes; when null,
	 * nothing is notified.
	 */
	PlaylistLoader.StatusListener statusListener;

	private final int capacity;
	/**
	 * With accessOrder true, every get moves its entry to the end, including the read-only getters
	 * that go through getItem, so plain lookups count as use.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
		this.capacity = capacity;
		this.deleteCallback = deleteCallback;
	}

	static void setDirectory(String path) {
		directory = path;
	}

	public String getDirectory() {
		return directory;
	}

	/**
	 * The path of the cached file named key in the cache directory.
	 */
	public String getCachePath(String key) {
		return new File(directory, key).getPath();
	}

	/**
	 * The path a download of fromUri is written to; setCached moves it to the cache path.
	 */
	public synchronized String getTempPath(String fromUri) {
		// The part file sits beside the final file: key k gives directory/k.part. Once setPath
		// records that path, setCached renames it to directory/k.
		return getCachePath(obtain(fromUri).key) + ".part";
	}

	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// An unknown URI is not added; the getters below answer from CacheItem.empty() instead.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItemStatus getStatus(String fromUri) {
		return getItem(fromUri).status;
	}

	public synchronized boolean isCached(String fromUri) {
		return getItem(fromUri).cached;
	}

	public synchronized int getSize(String fromUri) {
		return getItem(fromUri).size;
	}

	public synchronized String getFilePath(String fromUri) {
		return getItem(fromUri).path;
	}

	public synchronized boolean hasFile(String fromUri) {
		return getItem(fromUri).path.length() > 0;
	}

	public synchronized String getDisplayName(String fromUri) {
		return getItem(fromUri).displayName;
	}

	public synchronized int getProgress(String fromUri) {
		return getItem(fromUri).progress;
	}

	public synchronized void setStatus(String fromUri, CacheItemStatus status) {
		CacheItem item = obtain(fromUri);
		// Equal values are ignored, so the listener hears only real changes.
		if (item.status != status) {
			item.status = status;
			changed(fromUri, item);
		}
	}

	public synchronized void setProgress(String fromUri, int progress) {
		// Passes the current status back in, so the listener is told only when the progress itself
		// changed.
		setProgress(fromUri, progress, obtain(fromUri).status);
	}

	public synchronized void setProgress(String fromUri, int progress, CacheItemStatus status) {
		CacheItem item = obtain(fromUri);
		if (item.progress != progress || item.status != status) {
			item.progress = progress;
			item.status = status;
			changed(fromUri, item);
		}
	}

	public synchronized void setPath(String fromUri, String path) {
		// No listener call: the path is used only by setCached and by file deletion.
		obtain(fromUri).path = path;
	}

	public synchronized void setPinned(String fromUri, boolean pinned) {
		CacheItem item = obtain(fromUri);
		if (item.pinned != pinned) {
			item.pinned = pinned;
			changed(fromUri, item);
		}
	}

	/**
	 * Marking an entry cached moves its downloaded file from the temp path to the cache path and
	 * records the file's size.
	 */
	public synchronized void setCached(String fromUri, boolean cached) {
		CacheItem item = obtain(fromUri);
		if (cached) {
			// The rename happens only when the paths differ and renameTo succeeds; otherwise the
			// file and item.path stay as they are.
			File file = new File(item.path);
			File cacheFile = new File(getCachePath(item.key));
			if (!file.equals(cacheFile) && file.renameTo(cacheFile)) {
				file = cacheFile;
				item.path = cacheFile.getPath();
			}
			// The size is measured wherever the file ends up and is stored as an int; unmarking
			// cached leaves the size and the file untouched.
			item.size = (int)file.length();
		}
		if (item.cached != cached) {
			item.cached = cached;
			changed(fromUri, item);
		}
	}

	/**
	 * Drops the entry and deletes its file, reporting through the delete callback.
	 */
	public synchronized void remove(String fromUri) {
		// Removal ignores the pinned flag.
		CacheItem item = items.remove(fromUri);
		if (item != null) {
			deleteFile(fromUri, item);
		}
	}

	/**
	 * Copies every entry of other into this map; other's entries replace those under the same URI.
	 */
	public synchronized void mergeFrom(AudioCacheMap other) {
		// other's lock is held while iterating, so its worker threads cannot change it mid-copy;
		// afterwards both maps hold the same CacheItem objects.
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				// A put on an existing key also counts as access and moves that entry to the end.
				items.put(entry.getKey(), entry.getValue());
			}
		}
		// A merge can push the map past capacity, so least recently used unpinned entries are
		// dropped here and their files deleted.
		trim();
	}

	private CacheItem obtain(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			String name = URLUtil.guessFileName(fromUri, null, null);
			// The key is the URI's hash in hex plus the guessed file name, so two URIs ending in
			// the same file name get different files in the shared directory.
			item = new CacheItem(Integer.toHexString(fromUri.hashCode()) + "_" + name);
			item.displayName = name;
			items.put(fromUri, item);
			// The new entry is last, so trim drops older unpinned entries first.
			trim();
		}
		return item;
	}

	private void changed(String fromUri, CacheItem item) {
		if (statusListener != null) {
			statusListener.onStatusChanged(fromUri, item.status);
		}
	}

	/**
	 * Example: capacity 2 holding A (pinned), B and C, oldest first. Size 3 exceeds 2, so A is
	 * skipped and B is removed and its file deleted; size is then 2 and the loop stops. If every
	 * entry is pinned, the map stays over capacity.
	 */
	private void trim() {
		Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
		while (items.size() > capacity && iterator.hasNext()) {
			Map.Entry<String, CacheItem> entry = iterator.next();
			if (!entry.getValue().pinned) {
				iterator.remove();
				deleteFile(entry.getKey(), entry.getValue());
			}
		}
	}

	private void deleteFile(final String fromUri, CacheItem item) {
		final String path = item.path;
		// Only a cached entry whose file still exists is deleted. The delete runs as a
		// FileDeleteTask, and path and fromUri are captured so the callback can report them after
		// the entry is gone.
		if (item.cached && new File(path).exists()) {
			new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
				@Override
				public void onResult(boolean success) {
					if (deleteCallback != null) {
						deleteCallback.onDeleted(fromUri, path, success);
					}
				}
			}).execute(path);
		}
	}

	synchronized JSONObject toJson() throws JSONException {
		JSONArray array = new JSONArray();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			// Each item's URI is stored as its url field, and the array keeps access order, so
			// read rebuilds the same least-recently-used order.
			array.put(entry.getValue().toJson().put("url", entry.getKey()));
		}
		return new JSONObject().put("items", array);
	}

	/**
	 * Reads the cache index file filename of the app's files folder.
	 * @throws FileNotFoundException when there is no such file
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
		StringBuilder text = new StringBuilder();
		// getFileStreamPath resolves filename inside the app's files folder; when the file is
		// absent, FileInputStream throws the FileNotFoundException that callers handle apart from
		// other errors.
		try (Reader reader = new InputStreamReader(new FileInputStream(context.getFileStreamPath(filename)), "UTF-8")) {
			char[] buffer = new char[8192];
			for (int count; (count = reader.read(buffer)) != -1; ) {
				text.append(buffer, 0, count);
			}
		}

		JSONArray array = new JSONObject(text.toString()).getJSONArray("items");
		// Entries go straight into items, skipping obtain and trim, so a loaded map can hold more
		// than defaultCacheSize until its next insertion or merge.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			map.items.put(json.getString("url"), CacheItem.fromJson(json));
		}
		return map;
	}

	void write(Context context, String filename) throws IOException, JSONException {
		String text = toJson().toString();
		// Replaces the whole file with the current map.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(context.getFileStreamPath(filename)), "UTF-8")) {
			writer.write(text);
		}
	}
}
