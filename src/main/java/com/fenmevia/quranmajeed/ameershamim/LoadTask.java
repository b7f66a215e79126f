/*
 * Base for background metadata loads: a subclass supplies doInBackground, and onPostExecute hands
 * its result, possibly null, to the callback given at construction.
 */
package com.fenmevia.quranmajeed.ameershamim;

import android.os.AsyncTask;

/**
 * Reads a track's metadata in the background and hands the result to its callback on the main
 * thread. The screen keeps the running task so it can cancel it; a cancelled task answers nothing.
 */
public abstract class LoadTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    private final AudioItem.Callback callback;

    protected LoadTask(AudioItem.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        // A null callback is allowed; the result is then dropped.
        if (callback != null) callback.onMetadataResult(result);
    }
}
