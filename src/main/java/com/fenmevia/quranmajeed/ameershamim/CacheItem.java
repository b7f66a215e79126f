/*
 * Each CacheItem round-trips through JSON. toJson writes every field under its own name, and
 * fromJson reads them back, requiring only key and falling back to the field defaults for the
 * rest. The status enum pairs each state with a string resource for display.
 */
package com.fenmevia.quranmajeed.ameershamim;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of an AudioCacheMap: the download state of one remote track and its saved listening
 * position.
 */
public class CacheItem {
	/**
	 * A label id of 0 means no text: getLabel returns "" for NONE and READY.
	 */
	public enum CacheItemStatus {
		NONE(0),
		READY(0),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error),
		STREAMING(R.string.status_streaming),
		PLAYING(R.string.status_playing),
		PAUSED(R.string.status_paused),
		STOPPED(R.string.status_stopped);

		private final int labelResId;

		CacheItemStatus(int labelResId) {
			this.labelResId = labelResId;
		}

		/**
		 * The text shown for this status. NONE and READY have none and give "".
		 */
		public String getLabel(Context context) {
			return labelResId != 0 ? context.getString(labelResId) : "";
		}
	}

	private static final CacheItem EMPTY = new CacheItem("");

	/**
	 * The name of the track's file in the cache directory.
	 */
	public String key;
	/**
	 * Where the file is: the temp path while downloading, the cache path once cached.
	 */
	public String path = "";
	public String displayName = "";
	public boolean cached;
	/**
	 * A pinned file is kept when the cache is full.
	 */
	public boolean pinned;
	public CacheItemStatus status = CacheItemStatus.NONE;
	/**
	 * The saved listening position in milliseconds.
	 */
	public int progress;
	/**
	 * The cached file's size in bytes, -1 while unknown.
	 */
	public int size = -1;

	CacheItem(String key) {
		this.key = key;
	}

	/**
	 * The shared item returned for unknown tracks; it must not be changed.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}

	/**
	 * Every field is written, including status as its enum name, so fromJson can restore the item
	 * exactly.
	 */
	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("key", key);
		json.put("path", path);
		json.put("displayName", displayName);
		json.put("cached", cached);
		json.put("pinned", pinned);
		json.put("status", status.name());
		json.put("progress", progress);
		json.put("size", size);
		return json;
	}

	static CacheItem fromJson(JSONObject json) throws JSONException {
		// getString throws JSONException when key is missing. Every other field is optional.
		CacheItem item = new CacheItem(json.getString("key"));
		// optString gives "" and optInt gives 0 when a field is absent, matching the field
		// defaults. Only size gets -1 explicitly.
		item.path = json.optString("path");
		item.displayName = json.optString("displayName");
		item.cached = json.optBoolean("cached");
		item.pinned = json.optBoolean("pinned");
		// A status name that no constant has makes valueOf throw IllegalArgumentException, which
		// is not a JSONException.
		item.status = CacheItemStatus.valueOf(json.optString("status", CacheItemStatus.NONE.name()));
		item.progress = json.optInt("progress");
		item.size = json.optInt("size", -1);
		return item;
	}
}
