/*
 * Checks on a background thread that the first URL passed to execute can be opened as media, and
 * answers through LoadTask's callback; the retriever is released whether or not opening succeeds.
 */
package com.fenmevia.quranmajeed.ameershamim;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Opens a remote track by its URL with MediaMetadataRetriever. Answers TrackMetadata.empty() when
 * the media can be read, null when it can't.
 */
public class MetadataTask extends LoadTask<String> {

    public MetadataTask(AudioItem.Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // The header map is empty; a call without any parameter throws
            // ArrayIndexOutOfBoundsException here, which the catch below also turns into null.
            retriever.setDataSource(params[0], new HashMap<String, String>());

            return TrackMetadata.empty();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
