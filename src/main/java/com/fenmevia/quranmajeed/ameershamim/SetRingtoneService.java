package com.fenmevia.quranmajeed.ameershamim;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * clip from the playlist's folder, a file on the device or in the download cache, or its URL) is copied into
 * the public Ringtones, Notifications or Alarms folder, added to MediaStore as that kind of sound and
 * made the default of its type. Answers with a RINGTONE_SET local broadcast, or ERROR with a message.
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
    private static final int TIMEOUT_MILLIS = 30000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        try {
            String name = item != null ? Uri.parse(item.url).getLastPathSegment() : null;

            if (name == null || name.length() == 0) throw new IOException(getString(R.string.unable_to_determine_filename));

            File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));

            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException(getString(R.string.error_external_storage_not_available));

            File file = new File(directory, name);

            copy(openAudio(item, folder), file);

            Uri uri = addToMediaStore(item, file, type);

            if (uri == null) throw new IOException(getString(R.string.unable_to_set_no_external_storage, getString(getTypeName(type))));

            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();

            Intent error = new Intent(BROADCAST_ERROR);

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

            if (folder != null && folder.equals("") == false) path = folder + "/" + path;

            return getAssets().open(path);
        }

        if (item.isDownloaded()) return new FileInputStream(item.url.startsWith("file:") ? Uri.parse(item.url).getPath() : item.url);

        AudioCacheMap cache = AudioCacheService.cacheMapFor(CACHE_FILENAME);

        if (cache != null && cache.isCached(item.url) && cache.hasFile(item.url) && new File(cache.getFilePath(item.url)).exists()) return new FileInputStream(cache.getFilePath(item.url));

        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();

        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);

        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();

            throw new IOException(getString(R.string.error_message, connection.getResponseCode() + " " + item.url));
        }

        return connection.getInputStream();
    }

    /** A copy that fails part way leaves no file behind. */
    private static void copy(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);

        try {
            byte[] buffer = new byte[8192];
            int count;

            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
        } catch (IOException e) {
            out.close();
            file.delete();

            throw e;
        } finally {
            in.close();
            out.close();
        }
    }

    /** Updates the entry of the same file if there is one, so setting a track twice leaves one entry. */
    private Uri addToMediaStore(AudioItem item, File file, int type) {
        String path = file.getAbsolutePath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();

        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.Media.ARTIST, item.artist);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + "=?", new String[] {path}, null);

        if (cursor != null) try {
            if (cursor.moveToFirst()) {
                Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));

                getContentResolver().update(uri, values, null, null);

                return uri;
            }
        } finally {
            cursor.close();
        }

        return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static int getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.notification_sound;
            case RingtoneManager.TYPE_ALARM:
                return R.string.alarm_sound;
            default:
                return R.string.ringtone;
        }
    }
}
