/*
 * Handles load requests one at a time on the IntentService worker thread, so reading and parsing
 * the index never blocks the caller. Listeners learn the outcome only from the local broadcast,
 * whose action suffix is the result.
 */
package com.fenmevia.quranmajeed.ameershamim;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file of the app's files folder into an AudioCacheMap, registers the map
 * with AudioCacheService under the file's name and broadcasts LOADED, FILE_NOT_FOUND or ERROR
 * with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA_FILENAME = "com.fenmevia.quranmajeed.ameershamim.extra.FILENAME";
	private static final String BROADCAST_PREFIX = "com.fenmevia.quranmajeed.ameershamim.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		// A map is registered only when the whole file parsed; on any failure nothing is
		// registered under filename.
		try {
			AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			// A missing index gets its own result and no stack trace, apart from read and parse
			// failures.
			result = "FILE_NOT_FOUND";
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			result = "ERROR";
		}

		Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying every request extra, the filename included, lets a receiver match the broadcast
		// to the request it sent.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
