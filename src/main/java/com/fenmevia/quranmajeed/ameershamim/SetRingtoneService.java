/*
 * Handles each request on IntentService's worker thread. It names the file from the track URL's
 * last path segment, fills the MediaStore columns and opens the audio through openAudio. It then
 * writes the file with saveThroughMediaStore from Android 10 (API 29) on, or with saveToFolder
 * before that, and makes the resulting content URI the default of the chosen type. Both save paths
 * use findEntry to update an existing MediaStore row instead of adding another, and copy to move
 * the bytes. Any IOException or RuntimeException ends in an ERROR broadcast.
 */
package com.fenmevia.quranmajeed.ameershamim;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound. The track's audio (a bundled
 * clip from the playlist's folder, a file on the device or in the download cache, or its URL) is
 * copied into the public Ringtones, Notifications or Alarms folder, added to MediaStore as that kind
 * of sound and made the default of its type. Answers with a RINGTONE_SET local broadcast, or ERROR
 * with a message.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.fenmevia.quranmajeed.ameershamim.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.fenmevia.quranmajeed.ameershamim.SetRingtoneService.AUDIO_FOLDER";
    /** A RingtoneManager type: TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = "com.fenmevia.quranmajeed.ameershamim.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = "com.fenmevia.quranmajeed.ameershamim.SetRingtoneService.ERROR_MESSAGE";
    public static final String BROADCAST_RINGTONE_SET = "com.fenmevia.quranmajeed.ameershamim.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.fenmevia.quranmajeed.ameershamim.SetRingtoneService.ERROR";

    /** The cache index of the audio screen, where downloaded tracks are found. */
    private static final String CACHE_FILENAME = "Audio306093_cache.dat";
    /**
     * 30 seconds, applied both to connecting and to each read when the track is fetched from its
     * URL.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A request without a type sets a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        try {
            // A null item or a URL with no last segment gives a null name and fails on the next
            // line; a URL ending in /a/track.mp3 gives track.mp3. The check also guarantees item
            // is non-null below.
            String name = item != null ? Uri.parse(item.url).getLastPathSegment() : null;

            if (name == null || name.length() == 0) throw new IOException(getString(R.string.unable_to_determine_filename));

            ContentValues values = new ContentValues();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.encode(name)));

            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(MediaStore.Audio.Media.ARTIST, item.artist);
            // A known type sets exactly one of the three flags; any other value sets none of them,
            // yet getDirectoryType still saves it under Ringtones.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

            InputStream in = openAudio(item, folder);
            Uri uri;

            try {
                // Both save paths receive the same values, and each adds its own location columns
                // before writing the MediaStore row.
                uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? saveThroughMediaStore(in, name, getDirectoryType(type), values) : saveToFolder(in, name, getDirectoryType(type), values);
            } finally {
                // The input is closed here because copy closes only its output stream.
                in.close();
            }

            // The default is set to the content URI returned by the save path, not to a file path.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();

            Intent error = new Intent(BROADCAST_ERROR);

            // Some exceptions have no message; toString then gives at least the exception's class
            // name.
            error.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());

            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
    }

    /**
     * The bundled clip, a file on the device, the cached file of a downloaded track, else the
     * track's URL.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String path = item.url;

            // A null or empty folder leaves the asset path as the bare URL; with folder a and URL
            // b.mp3 the asset a/b.mp3 is opened.
            if (folder != null && folder.equals("") == false) path = folder + "/" + path;

            return getAssets().open(path);
        }

        // A file: URI is turned into its path; any other URL of a downloaded item is used as a
        // plain path.
        if (item.isDownloaded()) return new FileInputStream(item.url.startsWith("file:") ? Uri.parse(item.url).getPath() : item.url);

        AudioCacheMap cache = AudioCacheService.cacheMapFor(CACHE_FILENAME);

        // All four checks must pass, so a cache entry whose file has been deleted falls through to
        // the network.
        if (cache != null && cache.isCached(item.url) && cache.hasFile(item.url) && new File(cache.getFilePath(item.url)).exists()) return new FileInputStream(cache.getFilePath(item.url));

        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();

        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);

        // Any status other than 200, such as 404 or 206, is treated as an error.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();

            throw new IOException(getString(R.string.error_message, connection.getResponseCode() + " " + item.url));
        }

        // The connection stays open; the caller's close of this stream ends the transfer.
        return connection.getInputStream();
    }

    /**
     * Android 10 on: MediaStore makes the file in the public folder given as its relative path and
     * the copy is written through it. An entry of the same name in that folder is reused.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private Uri saveThroughMediaStore(InputStream in, String name, String directory, ContentValues values) throws IOException {
        // RELATIVE_PATH takes the folder with a trailing slash, for example Ringtones/.
        String relativePath = directory + "/";

        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);

        // Matching on folder and name lets the same track set a second time reuse its entry
        // instead of MediaStore adding a renamed copy.
        Uri uri = findEntry(MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?", relativePath, name);

        if (uri != null) getContentResolver().update(uri, values, null, null);
        else
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

        if (uri == null) throw new IOException(getString(R.string.error_external_storage_not_available));

        try {
            // Mode wt truncates, so a longer old file behind a reused entry leaves no trailing
            // bytes after the new content.
            copy(in, getContentResolver().openOutputStream(uri, "wt"));
        } catch (IOException e) {
            // A failed copy deletes the entry, even one found and reused above, so no half-written
            // sound stays listed.
            getContentResolver().delete(uri, null, null);

            throw e;
        }

        return uri;
    }

    /** Before Android 10: the file is written into the public folder, then added by its path. */
    private Uri saveToFolder(InputStream in, String name, String directory, ContentValues values) throws IOException {
        File folder = Environment.getExternalStoragePublicDirectory(directory);

        // An existing folder is used as it is; otherwise mkdirs must succeed.
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException(getString(R.string.error_external_storage_not_available));

        File file = new File(folder, name);

        try {
            // A file of the same name in the folder is overwritten.
            copy(in, new FileOutputStream(file));
        } catch (IOException e) {
            // The partial file is removed; the MediaStore row is written only after a complete
            // copy.
            file.delete();

            throw e;
        }

        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // Read after copy has closed the output, so the length is the full written size.
        values.put(MediaStore.MediaColumns.SIZE, file.length());

        Uri uri = findEntry(MediaStore.MediaColumns.DATA + "=?", file.getAbsolutePath());

        if (uri != null) getContentResolver().update(uri, values, null, null);
        else
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);

        if (uri == null) throw new IOException(getString(R.string.error_external_storage_not_available));

        return uri;
    }

    /** The audio entry that the selection matches, or null. */
    private Uri findEntry(String selection, String... selectionArgs) {
        // Only _ID is fetched; if several rows match, the first one is used.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.MediaColumns._ID}, selection, selectionArgs, null);

        if (cursor == null) return null;

        try {
            return cursor.moveToFirst() ? ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)) : null;
        } finally {
            cursor.close();
        }
    }

    /** Closes out, not in. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Reads in 8 KB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[8192];
            int count;

            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
        } finally {
            // The output is closed even when a read or write fails, so the caller can delete the
            // target afterwards.
            out.close();
        }
    }

    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                // Any other type, including TYPE_RINGTONE and unknown values, goes to the
                // Ringtones folder.
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
