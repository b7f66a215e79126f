/*
 * Runs off the main thread through LoadTask, using MediaMetadataRetriever only to check that a
 * clip packed in the app's assets can be read.
 */
package com.fenmevia.quranmajeed.ameershamim;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Opens a bundled clip with MediaMetadataRetriever. Answers TrackMetadata.empty() when the clip can
 * be read, null when it can't. The descriptor is closed when done.
 */
public class AssetMetadataTask extends LoadTask<AssetFileDescriptor> {

    public AssetMetadataTask(AudioItem.Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // The start offset and length restrict the retriever to the clip's own bytes within
            // the file that the descriptor points into.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());

            // No tag is read; success alone yields the empty metadata.
            return TrackMetadata.empty();
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on both outcomes, so the retriever and the descriptor are freed even when
            // setDataSource throws.
            try {
                retriever.release();
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
