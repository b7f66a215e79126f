/*
 * Keeps the audio cache for the current playlist file: a map from source URI to cache entry, with
 * status, path, progress and pinned state. It persists and restores that map through separate
 * saver, loader and updater services, and downloads files through a downloader service. Those
 * services report back by local broadcast to four inner receivers registered in onCreate. The
 * receivers update the current map, the pendingDownloads set and the activeDownloads counter, then
 * re-broadcast this service's own actions to clients. The state they share is the current map
 * (also published in a static registry by filename), four filename guards and two timestamps. A
 * save happens only when a status change is newer than the last completed save.
 */
package com.fenmevia.quranmajeed.ameershamim;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.fenmevia.quranmajeed.ameershamim.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements PlaylistLoader through getStatus and getSize, which read the current map like the
 * other accessors here.
 */
public class AudioCacheService extends Service implements PlaylistLoader {
	/**
	 * Static registry of cache maps by playlist filename, so a map outlives this instance and the
	 * saver and loader intents need only a filename. It stays null until registerCache first runs,
	 * and a ConcurrentHashMap is used because it is reachable from outside the main thread.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Stamped by statusCallback and by the loader receiver; compared with lastSaveTime in
	 * hasPendingChanges.
	 */
	private long lastChangeTime;
	/**
	 * Stamped only when the saver reports SAVED for the file in savingFilename.
	 */
	private long lastSaveTime;

	/**
	 * Filename the current map belongs to. The empty start value means no file is selected yet,
	 * which selectFile treats specially.
	 */
	private String currentFilename = "";
	/**
	 * A filename to load once the running save ends. loadFile and the saver receiver reset it to
	 * "".
	 */
	private String queuedFilename = "";
	/**
	 * Set while a save of that file runs, so startSaver will not start a second saver for the same
	 * name. Cleared on SAVED, CANCELLED or ERROR.
	 */
	private String savingFilename;
	/**
	 * Same guard as savingFilename, for loadFile. The loader receiver clears it on each non-merge
	 * outcome.
	 */
	private String loadingFilename;

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * One count per started download. Each terminal event for a tracked download lowers it, and it
	 * is clamped at zero, where the foreground notification is removed.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	LocalBroadcastManager localBroadcastManager;

	/**
	 * URIs whose download was started or reported as running. It is null rather than empty: it is
	 * created on first add and set back to null when its last entry is removed.
	 */
	private Set<String> pendingDownloads;

	/**
	 * ArraySet keeps one entry per URI, so marking an already pending URI again changes nothing.
	 */
	private void markPending(String path) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(path);
	}

	/**
	 * Null-safe on both the set and the argument, so callers never need to check pendingDownloads
	 * first.
	 */
	final boolean isPending(String path) {
		return pendingDownloads != null && path != null && pendingDownloads.contains(path);
	}

	/**
	 * Every download posts under the same notification id, so concurrent downloads share one
	 * notification while activeDownloads counts them.
	 */
	private void showForeground(Notification notification) {
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Built once and reused, so progress updates change the same builder. Channel id "audio_cache"
	 * matches the channel created in onCreate on API 26+.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * First constructor argument for every AudioCacheMap created in this class.
	 */
	static final int DEFAULT_CACHE_SIZE = 1024;
	static int defaultCacheSize() {
		return DEFAULT_CACHE_SIZE;
	}

	/**
	 * Turns AudioCacheMap delete results into DELETED or ERROR broadcasts. It is attached to each
	 * map that becomes current.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public final void onDeleted(String fromUri, String toPath, boolean success) {
			if(success) {
				broadcastDeleted(fromUri, toPath);
			} else {
				broadcastError(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};

	/**
	 * The initial map has no statusListener; onCreate attaches statusCallback before the service
	 * is used.
	 */
	private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);

	/**
	 * Records the time of the change first, so hasPendingChanges turns true and the next
	 * saveIfChanged persists it. It then broadcasts the change and forwards it to statusListener
	 * if one is set.
	 */
	private PlaylistLoader.StatusListener statusCallback = new PlaylistLoader.StatusListener() {
		@Override
		public final void onStatusChanged(String filename, CacheItemStatus newStatus) {
			lastChangeTime = System.currentTimeMillis();

			broadcastStatusChange(filename, newStatus);

			if (statusListener != null) {
				statusListener.onStatusChanged(filename, newStatus);
			}
		}
	};

	private StatusListener statusListener;

	/**
	 * Each accessor below returns a fixed fallback when cache is null, which is the case after
	 * onDestroy: NONE here, -1 for size, "" for strings, false for booleans, 0 for progress and
	 * CacheItem.empty() for items.
	 */
	@Override
	public final CacheItemStatus getStatus(String fromUri) {
		if (cache != null) {
			return cache.getStatus(fromUri);
		}

		return CacheItemStatus.NONE;
	}

	public final void setStatus(String fromUri, CacheItemStatus status) {
		if (cache != null) {
			cache.setStatus(fromUri, status);
		}
	}

	public final boolean isCached(String fromUri) {
		if (cache != null) {
			return cache.isCached(fromUri);
		}

		return false;
	}

	@Override
	public final int getSize(String fromUri) {
		if (cache != null) {
			return cache.getSize(fromUri);
		}

		return -1;
	}

	public final String getFilePath(String fromUri) {
		if (cache != null) {
			return cache.getFilePath(fromUri);
		}

		return "";
	}

	public final CacheItem getItem(String fromUri) {
		if (cache != null) {
			return cache.getItem(fromUri);
		}

		return CacheItem.empty();
	}

	public final String getDisplayName(String fromUri) {
		if (cache != null) {
			return cache.getDisplayName(fromUri);
		}

		return "";
	}

	public final String getCacheDirectory() {
		if (cache != null) {
			return cache.getDirectory();
		}

		return "";
	}

	public final void setCached(String fromUri, boolean isCached) {
		if (cache != null) {
			cache.setCached(fromUri, isCached);
		}
	}

	public final boolean hasFile(String fromUri) {
		if (cache != null) {
			return cache.hasFile(fromUri);
		}

		return false;
	}

	public final void setProgress(String fromUri, int progress) {
		if (cache != null) {
			cache.setProgress(fromUri, progress);
		}
	}

	public final void setProgress(String fromUri, int progress, CacheItemStatus status) {
		if (cache != null) {
			cache.setProgress(fromUri, progress, status);
		}
	}

	/**
	 * Reads the same progress value that setProgress and enqueueAt write.
	 */
	public final int getSavedProgress(String fromUri) {
		if (cache != null) {
			return cache.getProgress(fromUri);
		}

		return 0;
	}

	/**
	 * Sets the position the track starts from when it is next played. Rewinding passes 0.
	 */
	public final void enqueueAt(String fromUri, int position) {
		if (cache != null) {
			cache.setProgress(fromUri, position);
		}
	}

	public final String getCachePath(String key) {
		if (cache != null) {
			return cache.getCachePath(key);
		}

		return "";
	}

	public final void setPinned(String fromUri, boolean pinned) {
		if (cache != null) {
			cache.setPinned(fromUri, pinned);
		}
	}

	/**
	 * Drops the entry. A cached file is deleted, and the outcome is broadcast by deleteCallback.
	 */
	public final void removeFromCache(String fromUri) {
		if (cache != null) {
			cache.remove(fromUri);
		}
	}

	/**
	 * Convenience form: never overwrites and passes no autoplay PendingIntent.
	 */
	public final boolean download(String fromUri, boolean autoplay) {
		return download(fromUri, false, autoplay, null);
	}

	/**
	 * Returns true when the URI is already pending, its file is already on disk, or a download was
	 * started. Returns false for a null or empty URI, a null cache, or no network.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// Checked first, so a repeated request neither starts a second downloader nor counts twice
		// in activeDownloads.
		if (isPending(fromUri)) {
			return true;
		}

		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// Reuse requires both an entry flagged with a file and that file existing on disk. If
			// the file is missing, control falls through and the URI is downloaded again.
			if (!overwrite && cache.hasFile(fromUri)) {
				String filePath = cache.getFilePath(fromUri);
				File file = new File(filePath);
				if (file.exists()) {
					cache.setStatus(fromUri, CacheItemStatus.READY);
					broadcastAlreadyInCache(fromUri, filePath);
					return true;
				}
			}

			if (NetworkState.isAvailable()) {
				// Status goes to QUEUED before the downloader starts. The cache directory is
				// created if absent, and the mkdirs result is not checked.
				cache.setStatus(fromUri, CacheItemStatus.QUEUED);
				File cacheDir = new File(cache.getDirectory());
				cacheDir.mkdirs();

				// The temp path is stored on the entry before EXTRA_TO_PATH is read back through
				// getFilePath, so that order must be kept.
				String tempFile = cache.getTempPath(fromUri);
				cache.setPath(fromUri, tempFile);

				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
				downloadIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
				downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);

				// Tags the request with the current playlist filename. The downloader receiver
				// compares it with currentFilename to decide whether the result belongs to this
				// map or must be forwarded to the updater.
				downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
				downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

				if (autoplayIntent != null) {
					downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				}

				downloadIntent.putExtra(EXTRA_OVERWRITE, false);

				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

				// Foreground starts, and the counter rises, before the downloader service is
				// started. The URI is marked pending afterwards, matching the one decrement made
				// on DOWNLOADED, CANCELLED or ERROR.
				showForeground(getNotificationBuilder().setContentText("").build());
				startService(downloadIntent);

				markPending(fromUri);
				return true;
			}
		}

		return false;
	}

	/**
	 * Acts only on QUEUED or DOWNLOADING entries. The result arrives later as the downloader's
	 * CANCELLED broadcast, which adjusts status and counters.
	 */
	public final void cancel(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			CacheItemStatus status = cache.getStatus(fromUri);
			if (status == CacheItemStatus.QUEUED || status == CacheItemStatus.DOWNLOADING) {
				Intent cancelIntent = new Intent(FILE_DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
				cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
				startService(cancelIntent);
			}
		}
	}

	/**
	 * Returns true whenever the entry reports a file, even if its path is empty or the delete
	 * later fails. Deletion runs asynchronously in FileDeleteTask, and its outcome is broadcast
	 * from the callback.
	 */
	public final boolean delete(final String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			if (cache.hasFile(fromUri)) {
				final String path = cache.getFilePath(fromUri);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if (file.exists()) {
						FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
							@Override
							public final void onResult(boolean success) {
								if (success) {
									// A successful delete keeps the entry but marks it uncached
									// with status READY, so it can be downloaded again.
									cache.setCached(fromUri, false);
									cache.setStatus(fromUri, CacheItemStatus.READY);
									broadcastDeleted(fromUri, path);
								} else {
									broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
								}
							}
						});

						deleteTask.execute(path);
					} else {
						// File already gone: the entry is reset at once and nothing is broadcast.
						cache.setCached(fromUri, false);
						cache.setStatus(fromUri, CacheItemStatus.READY);
					}
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so it reaches only
	 * receivers in this app whose filters include that category. Each one needs
	 * localBroadcastManager, which onCreate sets.
	 */
	final void broadcastStatusChange(String filename, CacheItemStatus status) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ACTION_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ACTION_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ACTION_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ACTION_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries both the failing URI or file and a readable message.
	 */
	final void broadcastError(String file, String errorMessage) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, file);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent when no message is available: EXTRA_FILE is "" and EXTRA_ERROR_MESSAGE is absent.
	 */
	final void broadcastError() {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");

		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ACTION_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * With a live instance the check-and-save runs directly. Otherwise the service is started with
	 * SAVE_CACHE and ONLY_IF_CHANGED, and onStartCommand falls back to currentFilename because no
	 * filename extra is sent.
	 */
	static void requestSave(Context context, AudioCacheService service) {
		if (service != null) {
			service.saveIfChanged();
		} else {
			Intent intent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
			intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);

			context.startService(intent);
		}
	}

	private void saveIfChanged() {
		if (hasPendingChanges()) {
			startSaver(currentFilename, cache);
		}
	}

	/**
	 * Null or empty filenames are ignored. A null map removes the filename's entry instead of
	 * storing null, which ConcurrentHashMap would reject.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if(filename != null && filename.length() > 0) {
			if(cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}

			if(cache != null) {
				cacheMaps.put(filename, cache);
			} else {
				cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for an empty name, an empty registry or an unregistered filename.
	 */
	public static AudioCacheMap cacheMapFor(String filename) {
		if(filename != null && filename.length() > 0) {
			if (cacheMaps != null) {
				return cacheMaps.get(filename);
			}
		}

		return null;
	}

	private void saveFile(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * Publishes the map under its filename before saving. The saver intent carries only the
	 * filename, so the registry is where the map is found.
	 */
	private void saveCurrentFile() {
		registerCache(currentFilename, cache);
		saveFile(currentFilename);
	}

	/**
	 * Ignores a request for the file already loading. Starting the loader sets loadingFilename,
	 * and a pending queued request for the same file is dropped because it is now in progress.
	 */
	final void loadFile(String filename) {
		if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);

			intent.putExtra(EXTRA_FILENAME, filename);
			loadingFilename = filename;

			startService(intent);

			if(filename.equals(queuedFilename)) {
				queuedFilename = "";
			}
		}
	}

	/**
	 * For example, a change stamped at 1000 after a save stamped at 900 gives true. A SAVED
	 * received at 1200 makes it false until the next change.
	 */
	private boolean hasPendingChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Reads the flag from the PREFERENCES_NAME store under "notfound_" plus the filename; "a.json"
	 * maps to key "notfound_a.json". Missing keys and empty names give false.
	 */
	private static boolean isNotFound(Context context, String filename) {
		boolean result = false;

		if(filename != null && filename.length() > 0) {
			final String NOTFOUND_PREFIX = "notfound_";

			SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			if (preferences != null) {
				result = preferences.getBoolean(NOTFOUND_PREFIX + filename, false);
			}
		}

		return result;
	}

	/**
	 * Writes the same key isNotFound reads. apply() stores it asynchronously, and nothing in this
	 * class clears it, so mergeAndDelete skips that filename from then on.
	 */
	private static void markNotFound(Context context, String filename) {
		if(filename != null && filename.length() > 0) {
			final String NOTFOUND_PREFIX = "notfound_";
			SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean(NOTFOUND_PREFIX + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Skips empty names, a null map, and the file already being saved. The map is registered so
	 * the saver can find it by name. ContextCompat.startForegroundService uses
	 * startForegroundService on API 26+, where the started service must call startForeground soon
	 * after.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if(filename != null && filename.length() > 0 && cache != null) {
			if(!filename.equals(savingFilename)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);

				AudioCacheService.registerCache(filename, cache);

				intent.putExtra(EXTRA_FILENAME, filename);
				savingFilename = filename;
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Handles the downloader's five broadcasts. A result counts only when it is tagged with the
	 * current filename or its URI is cached in the current map; otherwise it is ignored, except
	 * that DOWNLOADED is still forwarded to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			final boolean isCurrentFile = filename != null && filename.equals(currentFilename);

			if (FILE_DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cache.isCached(fromUri)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cache.setStatus(fromUri, CacheItemStatus.DOWNLOADING);

						// Marks the URI pending here too, so a running download is tracked even if
						// download() in this instance did not add it.
						markPending(fromUri);
						broadcastDownloading(fromUri, toPath);
					}
				}
			}

			if (FILE_DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cache.isCached(fromUri)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cache.setCached(fromUri, true);
						cache.setStatus(fromUri, CacheItemStatus.DOWNLOADED);

						// The autoplay PendingIntent fires only when the request asked for
						// autoplay. A cancelled PendingIntent is ignored.
						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// Computed before the URI is removed, so it reflects whether this download
						// was tracked when the broadcast arrived.
						boolean wasPending = isCurrentFile || isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

						// With two downloads the count is 2. The first DOWNLOADED brings it to 1
						// and the notification stays; the second brings it to 0, which triggers a
						// save of pending changes and removes the notification.
						if (wasPending) {
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;

								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// Downloads for another cache file are recorded by the updater service
					if (!isCurrentFile) {
						String filePath = intent.getStringExtra(EXTRA_TO_PATH);
						if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && filePath != null && !filePath.isEmpty()) {
							// Copies every extra from the downloader result, then overrides the
							// filename, key and path. The updater can then record the file in the
							// other playlist's cache and pass on autoplay data.
							Intent updateIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updateIntent.putExtras(intent.getExtras());
							}

							updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
							updateIntent.putExtra(EXTRA_KEY, fromUri);
							updateIntent.putExtra(EXTRA_PATH, filePath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}

			// Updates only the notification; the map's status and progress stay unchanged here.
			if (FILE_DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cache.isCached(fromUri)) {
						long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
						long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						String shortName = "";

						if (toPath != null) {
							shortName = toPath;

							// Cuts the path after its last '/', or after its last '\\' if there is
							// no '/'. For example "/data/cache/audio/001.mp3" gives "001.mp3", and
							// a path with neither separator stays whole.
							int idx = shortName.lastIndexOf('/');
							if (idx < 0) {
								idx = shortName.lastIndexOf('\\');
							}

							if (idx >= 0) {
								shortName = shortName.substring(idx + 1);
							}
						}

						Notification notification = getNotificationBuilder()
							.setContentText(shortName)
							.setProgress((int)total, (int)progress, false)
							.build();

						// Uses the id passed to startForeground, so the foreground notification is
						// replaced in place rather than a second one posted.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			// Sets status CANCELLED, then untracks the URI with the same decrement, save and
			// stopForeground steps as a completed download.
			if (FILE_DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cache.isCached(fromUri)) {
						cache.setStatus(fromUri, CacheItemStatus.CANCELLED);

						if (isCurrentFile || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;

								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}

			// Sends the downloader's message when it has one, otherwise the message-less error.
			// Either way, the download is untracked like a cancellation.
			if (FILE_DOWNLOADER_BROADCAST_ERROR.equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentFile || cache.isCached(fromUri)) {
						cache.setStatus(fromUri, CacheItemStatus.ERROR);
						String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if(errorMessage != null && errorMessage.length() > 0) {
							broadcastError(fromUri, errorMessage);
						} else {
							broadcastError();
						}

						if (isCurrentFile || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;

								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles loader results. A merge load folds this map into another file's map; a normal load
	 * finishes switching to the current file. Results for a file no longer being loaded or current
	 * are dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (LOADER_BROADCAST_LOADED.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
					if (mergeAndDelete) {
						// Merge the current cache into the loaded one and drop the loaded file
						if (filename.length() > 0 && !filename.equals(currentFilename)) {
							AudioCacheMap oldCache = AudioCacheService.cacheMapFor(filename);
							if (oldCache != null) {
								oldCache.deleteCallback = deleteCallback;
								oldCache.statusListener = statusCallback;

								// The identity check stops a map being merged into itself.
								if (oldCache != cache && cache != null) {
									oldCache.mergeFrom(cache);
								}
								cache = oldCache;
								// Registered under currentFilename, so the next save writes the
								// merged entries to the current file rather than to the file being
								// removed.
								registerCache(currentFilename, cache);

								File oldCacheFile = getFileStreamPath(filename);
								final String oldCachePath = oldCacheFile.getAbsolutePath();

								if (oldCacheFile.exists()) {
									// The delete outcome is ignored; the file is also flagged not
									// found below.
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
										@Override
										public final void onResult(boolean success) {

										}
									});

									deleteTask.execute(oldCachePath);
								}

								// Flagging the file keeps later mergeAndDelete calls from trying
								// to load it again.
								markNotFound(AudioCacheService.this, filename);

								// The old filename's registry entry is dropped, so cacheMapFor no
								// longer returns the merged map under that name.
								if (filename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(filename);
								}

								// Bumping the change time makes hasPendingChanges true, so the
								// merged result is saved at the next saveIfChanged.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					} else {
						// Only acted on if the file is still current. setCurrentFile looks the
						// name up in the registry, and if a map is found there it absorbs the
						// current map and becomes current.
						if (filename.equals(currentFilename)) {
							setCurrentFile(filename, true);
							if (filename.equals(queuedFilename)) {
								queuedFilename = "";
							}

							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(filename);
							loadingFilename = "";
						}
					}
				}
			}

			if (LOADER_BROADCAST_CANCELLED.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}

			// During a merge a missing file is only flagged, so it is never tried again. A normal
			// load reports a generic error if the file is still the one loading.
			if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if(mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}

			// Errors from a merge load are dropped silently; only a normal load still in progress
			// reports them.
			if (LOADER_BROADCAST_ERROR.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Without a registered map, a fresh empty map becomes current and a load starts, and the
	 * LOADED broadcast later calls this again. With one, that map gets this service's callbacks so
	 * its events reach here, optionally absorbs the outgoing map, and replaces it.
	 */
	private void setCurrentFile(String filename, boolean mergeCache) {
		AudioCacheMap oldCache = AudioCacheService.cacheMapFor(filename);

		if(oldCache == null) {
			cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
			cache.statusListener = statusCallback;

			registerCache(filename, cache);

			loadFile(filename);
		} else {
			oldCache.deleteCallback = deleteCallback;
			oldCache.statusListener = statusCallback;

			if (mergeCache && cache != null && oldCache != cache) {
				oldCache.mergeFrom(cache);
			}
			cache = oldCache;
		}

		currentFilename = filename;
	}

	/**
	 * The filename must not be null. Selecting the current file does nothing. The first selection
	 * carries the unsaved map into the new file through a merge. A later switch saves the old file
	 * first, then switches without merging.
	 */
	public final void selectFile(String filename) {
		if(filename.length() > 0) {
			if(cache != null) {
				if(filename.equals(currentFilename)) return;

				if(currentFilename == null || currentFilename.length() <= 0) {
					setCurrentFile(filename, true);
					return;
				} else {
					saveCurrentFile();
				}
			}

			setCurrentFile(filename, false);
		}
	}

	/**
	 * Skipped for files flagged not found and for the current file. The loader reports back with
	 * EXTRA_MERGE_AND_DELETE set, which picks the merge branch in the loader receiver.
	 */
	public final void mergeAndDelete(String filename) {
		if(filename.length() > 0) {
			if (!AudioCacheService.isNotFound(AudioCacheService.this, filename) && !filename.equals(currentFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);

				intent.putExtra(EXTRA_FILENAME, filename);
				intent.putExtra(EXTRA_MERGE_AND_DELETE, true);

				startService(intent);
			}
		}
	}

	final void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ACTION_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError(String error) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, error);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Acts only on the file in savingFilename. Each of the three outcomes clears that guard and
	 * starts any queued load, so a load waits for the save that was running.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (SAVER_BROADCAST_SAVED.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.equals(savingFilename)) {
					// The receipt time becomes lastSaveTime, so hasPendingChanges stays false
					// until statusCallback or a merge stamps a newer change.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);

					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}

			if (SAVER_BROADCAST_CANCELLED.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);

					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}

			if (SAVER_BROADCAST_ERROR.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";

					if (queuedFilename != null && queuedFilename.length() > 0) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results of the SET_DOWNLOADED requests forwarded for other playlist files. A URI
	 * still pending here was not cached in the current map, so its DOWNLOADED step skipped the
	 * decrement; the isPending check makes that decrement happen once, here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (UPDATER_BROADCAST_SAVED.equals(action)) {
				final String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					final String filePath = intent.getStringExtra(EXTRA_PATH);

					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// A pending URI is broadcast as downloaded before the counter drops; the
						// else branch broadcasts it without touching the counter.
						broadcastDownloaded(key, filePath);

						--activeDownloads;

						if (activeDownloads <= 0) {
							activeDownloads = 0;

							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, filePath);
					}
				}
			}

			// Cancellation and error from the updater only untrack a pending URI. No client
			// broadcast is sent for them here.
			if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
				final String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;

						saveIfChanged();
						stopForeground(true);
					}
				}
			}

			if (UPDATER_BROADCAST_ERROR.equals(action)) {
				final String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;

						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	final void broadcastSaved(String filename) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ACTION_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder that wraps this instance.
		return new AudioServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind for later binds instead of onBind.
		return true;
	}

	/**
	 * localBroadcastManager is set first because the broadcasts and receiver registrations below
	 * need it. The static audio directory is set before download() reads getDirectory.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkState.init(this);
		AudioCacheMap.setDirectory(new File(getCacheDir(), "audio").getPath());
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Notification channels exist only on API 26+
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			final String channelId = "audio_cache";
			final int importance = NotificationManager.IMPORTANCE_LOW;
			final NotificationChannel channel = new NotificationChannel(channelId, name, importance);
			// Kept off the lock screen, with no badge, lights or vibration; IMPORTANCE_LOW also
			// suppresses sound.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// Replaces a missing map or the shared EMPTY_CACHE sentinel with a fresh one, then
		// attaches statusCallback so changes are timestamped and broadcast.
		if(cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
			cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
		}
		cache.statusListener = statusCallback;

		// Each receiver is created and registered once, guarded by its null field. onDestroy
		// unregisters it and nulls the field again.
		if(downloaderReceiver == null) {
			IntentFilter downloaderIntentFilter = new IntentFilter(FILE_DOWNLOADER_BROADCAST_DOWNLOADED);
			downloaderIntentFilter.addAction(FILE_DOWNLOADER_BROADCAST_DOWNLOADING);
			downloaderIntentFilter.addAction(FILE_DOWNLOADER_BROADCAST_PROGRESS);
			downloaderIntentFilter.addAction(FILE_DOWNLOADER_BROADCAST_CANCELLED);
			downloaderIntentFilter.addAction(FILE_DOWNLOADER_BROADCAST_ERROR);
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
		}

		if (saverReceiver == null) {
			IntentFilter saverIntentFilter = new IntentFilter(SAVER_BROADCAST_SAVED);
			saverIntentFilter.addAction(SAVER_BROADCAST_CANCELLED);
			saverIntentFilter.addAction(SAVER_BROADCAST_ERROR);
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
			// The guard filenames reset along with their receivers, so stale values cannot block a
			// save or load.
			savingFilename = "";
		}

		if (loaderReceiver == null) {
			IntentFilter loaderIntentFilter = new IntentFilter(LOADER_BROADCAST_LOADED);
			loaderIntentFilter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
			loaderIntentFilter.addAction(LOADER_BROADCAST_CANCELLED);
			loaderIntentFilter.addAction(LOADER_BROADCAST_ERROR);
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
			loadingFilename = "";
		}

		if(updaterReceiver == null) {
			IntentFilter updaterIntentFilter = new IntentFilter(UPDATER_BROADCAST_SAVED);
			updaterIntentFilter.addAction(UPDATER_BROADCAST_CANCELLED);
			updaterIntentFilter.addAction(UPDATER_BROADCAST_ERROR);
			updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so late broadcasts never reach the map after it is
		// released below.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);

			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);

			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);

			loaderReceiver = null;
			loadingFilename = "";
		}

		if(updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);

			updaterReceiver = null;
		}

		// Runs before cache is nulled, since the saver is handed this map. Its completion
		// broadcast is no longer received here.
		saveIfChanged();

		// The callbacks are detached because the map can live on in the static registry and must
		// stop calling into a destroyed service.
		if(cache != null) {
			cache.statusListener = null;
			cache.deleteCallback = null;
		}

		cache = null;

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each action is tested in turn. START and SET_ITEM do nothing; the others delegate to the
		// public methods.
		final String action = intent.getAction();

		if (action.equals(ACTION_START)) {
			// nothing to do for this action
		}

		if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty or absent filename falls back to currentFilename. If both are empty,
			// startSaver ignores the request.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}

			final boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			// Without ONLY_IF_CHANGED the save is unconditional; with it, the save needs a change
			// newer than the last save.
			if (!onlyIfChanged || hasPendingChanges()) {
				saveFile(filename);
			}
		}

		if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}

			loadFile(filename);
		}

		if (action.equals(ACTION_SET_ITEM)) {
			// nothing to do for this action
		}

		if (action.equals(ACTION_DOWNLOAD)) {
			final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

			download(fromUri, overwrite, autoplay, autoplayIntent);
		}

		if (action.equals(ACTION_DELETE)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

			delete(fromUri);
		}

		// START_NOT_STICKY: the system does not restart the service after killing it, so
		// onStartCommand is never called with a null intent on restart.
		return START_NOT_STICKY;
	}

	/**
	 * Intent extra keys shared with clients and with the downloader, saver, loader and updater
	 * services; each side must use the same strings.
	 */
	private static final String EXTRA_PREFIX = "com.fenmevia.quranmajeed.ameershamim.extra.";
	public static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
	public static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
	public static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";
	public static final String EXTRA_ONLY_IF_CHANGED = EXTRA_PREFIX + "ONLY_IF_CHANGED";
	public static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";
	private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = EXTRA_PREFIX + "KEY";
	private static final String EXTRA_PATH = EXTRA_PREFIX + "PATH";
	private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_MERGE_AND_DELETE = EXTRA_PREFIX + "MERGE_AND_DELETE";
	private static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";

	public static final String BROADCAST_ACTION_PREFIX = "com.fenmevia.quranmajeed.ameershamim.AudioCache.broadcast.";
	public static final String BROADCAST_ACTION_STATUS_CHANGE = BROADCAST_ACTION_PREFIX + "STATUS_CHANGE";
	public static final String BROADCAST_ACTION_DOWNLOADING = BROADCAST_ACTION_PREFIX + "DOWNLOADING";
	public static final String BROADCAST_ACTION_DOWNLOADED = BROADCAST_ACTION_PREFIX + "DOWNLOADED";
	public static final String BROADCAST_ACTION_DELETED = BROADCAST_ACTION_PREFIX + "DELETED";
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	public static final String BROADCAST_ACTION_SAVED = BROADCAST_ACTION_PREFIX + "SAVED";
	public static final String BROADCAST_ACTION_CANCELLED = BROADCAST_ACTION_PREFIX + "CANCELLED";
	public static final String BROADCAST_ACTION_LOADED = BROADCAST_ACTION_PREFIX + "LOADED";
	public static final String BROADCAST_ACTION_ALREADY_IN_CACHE = BROADCAST_ACTION_PREFIX + "ALREADY_IN_CACHE";

	private static final String ACTION_PREFIX = "com.fenmevia.quranmajeed.ameershamim.AudioCache.action.";
	public static final String ACTION_START = ACTION_PREFIX + "START";
	public static final String ACTION_SAVE_CACHE = ACTION_PREFIX + "SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = ACTION_PREFIX + "LOAD_CACHE";
	public static final String ACTION_SET_ITEM = ACTION_PREFIX + "SET_ITEM";
	public static final String ACTION_DOWNLOAD = ACTION_PREFIX + "DOWNLOAD";
	public static final String ACTION_DELETE = ACTION_PREFIX + "DELETE";

	/**
	 * The IntentFilters in onCreate match only the exact action strings the other services
	 * broadcast, so these must stay equal to theirs.
	 */
	private static final String FILE_DOWNLOADER_ACTION_CANCEL = "com.fenmevia.quranmajeed.ameershamim.FileDownloader.action.CANCEL";
	private static final String FILE_DOWNLOADER_BROADCAST_PREFIX = "com.fenmevia.quranmajeed.ameershamim.FileDownloader.broadcast.";
	private static final String FILE_DOWNLOADER_BROADCAST_DOWNLOADED = FILE_DOWNLOADER_BROADCAST_PREFIX + "DOWNLOADED";
	private static final String FILE_DOWNLOADER_BROADCAST_DOWNLOADING = FILE_DOWNLOADER_BROADCAST_PREFIX + "DOWNLOADING";
	private static final String FILE_DOWNLOADER_BROADCAST_PROGRESS = FILE_DOWNLOADER_BROADCAST_PREFIX + "PROGRESS";
	private static final String FILE_DOWNLOADER_BROADCAST_CANCELLED = FILE_DOWNLOADER_BROADCAST_PREFIX + "CANCELLED";
	private static final String FILE_DOWNLOADER_BROADCAST_ERROR = FILE_DOWNLOADER_BROADCAST_PREFIX + "ERROR";

	private static final String SAVER_BROADCAST_PREFIX = "com.fenmevia.quranmajeed.ameershamim.AudioCacheSaver.broadcast.";
	private static final String SAVER_BROADCAST_SAVED = SAVER_BROADCAST_PREFIX + "SAVED";
	private static final String SAVER_BROADCAST_CANCELLED = SAVER_BROADCAST_PREFIX + "CANCELLED";
	private static final String SAVER_BROADCAST_ERROR = SAVER_BROADCAST_PREFIX + "ERROR";

	private static final String LOADER_BROADCAST_PREFIX = "com.fenmevia.quranmajeed.ameershamim.AudioCacheLoader.broadcast.";
	private static final String LOADER_BROADCAST_LOADED = LOADER_BROADCAST_PREFIX + "LOADED";
	private static final String LOADER_BROADCAST_FILE_NOT_FOUND = LOADER_BROADCAST_PREFIX + "FILE_NOT_FOUND";
	private static final String LOADER_BROADCAST_CANCELLED = LOADER_BROADCAST_PREFIX + "CANCELLED";
	private static final String LOADER_BROADCAST_ERROR = LOADER_BROADCAST_PREFIX + "ERROR";

	private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.fenmevia.quranmajeed.ameershamim.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String UPDATER_BROADCAST_PREFIX = "com.fenmevia.quranmajeed.ameershamim.AudioCacheUpdater.broadcast.";
	private static final String UPDATER_BROADCAST_SAVED = UPDATER_BROADCAST_PREFIX + "SAVED";
	private static final String UPDATER_BROADCAST_CANCELLED = UPDATER_BROADCAST_PREFIX + "CANCELLED";
	private static final String UPDATER_BROADCAST_ERROR = UPDATER_BROADCAST_PREFIX + "ERROR";

	/**
	 * Name of the SharedPreferences store that holds the "notfound_" flags.
	 */
	public static final String PREFERENCES_NAME = "AudioCacheService";
}
