/*
 * Writes a registered cache map to disk on the IntentService worker thread, one request at a time,
 * while a sync notification is shown. Results come back only as local broadcasts whose action
 * suffix is the outcome.
 */
package com.fenmevia.quranmajeed.ameershamim;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered with AudioCacheService under a filename to that cache index
 * file of the app's files folder, and broadcasts SAVED, CANCELLED (no map registered) or ERROR
 * with the filename. It is started as a foreground service, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA_FILENAME = "com.fenmevia.quranmajeed.ameershamim.extra.FILENAME";
	private static final String BROADCAST_PREFIX = "com.fenmevia.quranmajeed.ameershamim.AudioCacheSaver.broadcast.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The channel is the one AudioCacheService creates before it starts this service.
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(getString(R.string.app_name))
				.build());

		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// Only a map already registered with AudioCacheService can be saved; when there is none,
		// the result stays CANCELLED and nothing is written.
		AudioCacheMap cache = AudioCacheService.cacheMapFor(filename);
		String result = "CANCELLED";
		if (cache != null) {
			try {
				cache.write(this, filename);
				result = "SAVED";
			} catch (IOException | JSONException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}

		Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Unlike AudioCacheLoader, this carries back only the filename, not the whole request.
		broadcast.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

		// true also removes the notification once this request is done.
		stopForeground(true);
	}
}
