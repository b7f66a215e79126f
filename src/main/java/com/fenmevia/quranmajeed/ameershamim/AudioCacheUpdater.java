/*
 * Handles each request in turn on the IntentService worker thread. The target map is the
 * registered one if there is one, else the one read from the file, else a fresh empty map when the
 * file does not exist, so the first download recorded for a file creates that file. The entry is
 * updated and then the whole map is written back. Any read or write failure leaves the broadcast
 * as ERROR.
 */
package com.fenmevia.quranmajeed.ameershamim;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.fenmevia.quranmajeed.ameershamim.CacheItem.CacheItemStatus;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache index file other than AudioCacheService's current one:
 * SET_DOWNLOADED marks the entry KEY cached at PATH in the map registered under
 * AUDIO_CACHE_FILENAME, or else in the map read from that file, and writes the file. It broadcasts
 * SAVED or ERROR with the request's extras, PATH then being the cached file's path. It is started
 * as a foreground service, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String EXTRA_PREFIX = "com.fenmevia.quranmajeed.ameershamim.extra.";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = EXTRA_PREFIX + "KEY";
	private static final String EXTRA_PATH = EXTRA_PREFIX + "PATH";
	private static final String BROADCAST_PREFIX = "com.fenmevia.quranmajeed.ameershamim.AudioCacheUpdater.broadcast.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The channel is the one AudioCacheService creates before it starts this service.
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(getString(R.string.app_name))
				.build());

		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		// The broadcast starts as ERROR and becomes SAVED only after the write succeeds, so any
		// exception below is reported as ERROR.
		Intent broadcast = new Intent(BROADCAST_PREFIX + "ERROR");
		broadcast.putExtras(intent);
		try {
			AudioCacheMap cache = AudioCacheService.cacheMapFor(filename);
			if (cache == null) {
				try {
					cache = AudioCacheMap.read(this, filename);
				} catch (FileNotFoundException e) {
					// A missing index is not an error: a new map of the default capacity is
					// started and written below.
					cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			// setPath must come before setCached, which moves the file at this path to the cache
			// path and measures its size.
			cache.setPath(key, intent.getStringExtra(EXTRA_PATH));
			cache.setCached(key, true);
			// Only a registered map can have a statusListener; a map read or created here has
			// none, so no listener is told of this change.
			cache.setStatus(key, CacheItemStatus.DOWNLOADED);
			cache.write(this, filename);

			broadcast.setAction(BROADCAST_PREFIX + "SAVED");
			// Replaces the request's PATH with wherever setCached left the file, which differs
			// from the request's PATH when the rename succeeded.
			broadcast.putExtra(EXTRA_PATH, cache.getFilePath(key));
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}

		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

		stopForeground(true);
	}
}
