/*
 * Downloads one URL to a file for each queued intent on the IntentService worker thread, and
 * reports each stage as a local broadcast (downloading, progress, downloaded, error, cancelled)
 * that carries the request's extras plus the source URL. onHandleIntent reads the request;
 * downloadFile resolves the target path, holds a Wi‑Fi lock and hands the transfer to
 * HttpDownloader with a ProgressReporter. Cancel intents are intercepted in onStartCommand on the
 * main thread, which sets the volatile cancelled flags that onHandleIntent and the reporter check.
 * localBroadcastManager is set in onCreate, so every broadcast depends on onCreate having run
 * first.
 */
package com.fenmevia.quranmajeed.ameershamim;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Set by a matching cancel or by onDestroy and never reset, so once true it stays true for
	 * this service instance; volatile because the main thread writes it and the worker thread
	 * reads it.
	 */
	private volatile boolean cancelled;
	/**
	 * URL of the request last started by onHandleIntent; cancel intents are matched against it.
	 */
	private volatile String sourceUrl;

    /**
     * Timestamp extra of the request last started, 0 when the sender gave none; see the check in
     * onStartCommand.
     */
    private volatile long timestamp;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Reporter of the current download, replaced for each request; onStartCommand and onDestroy
     * flag it so the transfer can stop.
     */
    ProgressReporter progressReporter;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		sourceUrl = intent.getStringExtra("com.fenmevia.quranmajeed.ameershamim.extra.FROM_URI");


        timestamp = intent.getLongExtra("com.fenmevia.quranmajeed.ameershamim.extra.TIMESTAMP", 0);

        String toPath = intent.getStringExtra("com.fenmevia.quranmajeed.ameershamim.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.fenmevia.quranmajeed.ameershamim.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes =  intent.getStringArrayListExtra("com.fenmevia.quranmajeed.ameershamim.extra.UNACCEPTABLE_MIME_TYPES");
		// Without this extra, an existing file is downloaded again and overwritten.
		boolean overwrite = intent.getBooleanExtra("com.fenmevia.quranmajeed.ameershamim.extra.OVERWRITE", true);

        // A missing URL or target path ends the request with an error broadcast and no download.
        if (sourceUrl == null || toPath == null) {
            sendErrorBroadcast(sourceUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(sourceUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation is checked before the result, so a request cancelled mid-download reports
        // only cancellation even if a file came back; a null file without cancellation means
        // downloadFile already sent an error.
        if (cancelled) {
            sendCancelledBroadcast(sourceUrl, intent);
            return;
        }
        if (file != null) {
            sendDownloadedBroadcast(sourceUrl, file.getAbsolutePath(), intent);
        }
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
        // Flags the running download to stop when the service is torn down.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel requests are handled here on the main thread because the worker is busy with
            // the current download and would only reach the cancel intent after it finished.
            if (action != null && action.equals("com.fenmevia.quranmajeed.ameershamim.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.fenmevia.quranmajeed.ameershamim.extra.FROM_URI");
                long intentTimestamp = intent.getLongExtra("com.fenmevia.quranmajeed.ameershamim.extra.TIMESTAMP", 0);
                // A timestamp of 0 on either side matches anything; otherwise the cancel applies
                // only if it is not older than the running request. Example: with a running stamp
                // of 1000, a cancel stamped 900 is ignored, while one stamped 1000 or 1200
                // cancels.
                boolean timestampOk = (intentTimestamp == 0 || timestamp == 0 || intentTimestamp >= timestamp);
                // A cancel without FROM_URI stops whatever is running, and an empty FROM_URI never
                // matches; otherwise the URL must equal the current one.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUrl) && timestampOk)) {
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    sendCancelledBroadcast(sourceUrl, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancel ones included, is still passed to IntentService, which queues it
        // for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Posts an intent with the error message to local broadcasts.
     * @param sourceUrl The source URL of the file
     * @param errorMessage The message describing the error
     */
    private void sendErrorBroadcast(String sourceUrl, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.fenmevia.quranmajeed.ameershamim.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            // Copies the request's extras so receivers can tell which request the broadcast
            // belongs to; FROM_URI is then written over the copied value.
            intent.putExtras(sourceIntent);
        }
        intent.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.FROM_URI", sourceUrl);
        intent.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Posts an intent with the save path to local broadcasts.
     * @param sourceUrl The source URL of the file
     * @param savePath The save path of the file
     */
    private void sendDownloadedBroadcast(String sourceUrl, String savePath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.fenmevia.quranmajeed.ameershamim.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.FROM_URI", sourceUrl);
        intent.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.TO_PATH", savePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Posts a cancellation notice to local broadcasts.
     * @param sourceUrl The source URL of the file
     */
    private void sendCancelledBroadcast(String sourceUrl, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.fenmevia.quranmajeed.ameershamim.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent);
        }
        intent.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.FROM_URI", sourceUrl);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
	 * Download routine.
	 * @return the downloaded file, or null if the download failed
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
		File outputFile = null;
		if (fromUri != null && toPath != null) {
			outputFile = new File(toPath);
			// A directory target gets a file name guessed from the URL; if none can be guessed, an
			// IllegalArgumentException is thrown, which the IOException handler below does not
			// catch.
			if (outputFile.isDirectory()) {
				String guessedFilename = URLUtil.guessFileName(fromUri, null, null);
				if (guessedFilename == null) {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
				outputFile = new File(outputFile, guessedFilename);
			}
			
			// With overwrite off, an existing file counts as done: it is returned without network
			// access and without a downloading broadcast, so onHandleIntent reports it as
			// downloaded.
			if (!overwrite && outputFile.exists()) {
				return outputFile;
			}

            // Keeps Wi‑Fi awake for the length of the transfer.
            final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees it however
                    // many times it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException uoe) {
                        uoe.printStackTrace();
                    }
                }

                String savePath = outputFile.getAbsolutePath();
                sendDownloadingBroadcast(fromUri, savePath, sourceIntent);

                // The reporter gets its own copy of the request intent and is stored in the field
                // so that a cancel can reach it during the transfer.
                progressReporter = new ProgressReporter(fromUri, new Intent(sourceIntent));
                HttpDownloader.download(fromUri, outputFile, acceptHeader, unacceptableMimeTypes, progressReporter);
            } catch (IOException e) {
                e.printStackTrace();
                sendErrorBroadcast(fromUri, e.getMessage(), sourceIntent);
                outputFile = null;
            } finally {
                // Released on every exit path, including exceptions not caught here.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
		}
		return outputFile;
	}

    private void sendDownloadingBroadcast(String sourceUrl, String savePath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.fenmevia.quranmajeed.ameershamim.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.FROM_URI", sourceUrl);
        intent.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.TO_PATH", savePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final class ProgressReporter implements HttpDownloader.ProgressListener {
        private Intent sourceIntent;
        private long totalBytes;
        private String sourceUrl;
        volatile boolean cancelled;

        ProgressReporter(String url, Intent intent) {
            this.sourceUrl = url;
            this.sourceIntent = intent;
        }

        // Bytes between progress updates: 5% of the total, at least 2 MiB.
        @Override
        public final int getUpdateIntervalBytes() {
            // Example: a total of 100,000,000 bytes gives 5,000,000, above the 2,097,152 floor;
            // 10,000,000 gives 500,000, so the 2 MiB floor is used, as it is while totalBytes is
            // still 0.
            return Math.max((int) (totalBytes * 0.05D), 2097152);
        }

        @Override
        public final void onTotalBytes(long totalBytes) {
            // Kept for the interval calculation and for every progress broadcast.
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long bytes) {
            // No progress broadcast is sent after cancellation; the flag itself is returned to the
            // downloader on each call.
            if (!this.cancelled) {
                sendProgressBroadcast(this.sourceUrl, bytes, this.totalBytes, this.sourceIntent);
            }
            return this.cancelled;
        }
    }

    /**
     * Posts the download progress to local broadcasts.
     * @param sourceUrl The source URL of the file
     * @param progressBytes The number of bytes downloaded so far
     * @param totalBytes The total number of bytes to be downloaded
     */
    private void sendProgressBroadcast(String sourceUrl, long progressBytes, long totalBytes, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.fenmevia.quranmajeed.ameershamim.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.FROM_URI", sourceUrl);
        intent.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.fenmevia.quranmajeed.ameershamim.extra.TOTAL_BYTES", totalBytes);
        localBroadcastManager.sendBroadcast(intent);
    }

}
