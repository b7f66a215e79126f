/*
 * Deletes each given path on a background thread and reports one combined result to the listener
 * on the main thread; an AsyncTask instance runs only once, so each batch of deletions needs a new
 * task.
 */
package com.fenmevia.quranmajeed.ameershamim;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether every one was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteResultListener {
		void onResult(boolean success);
	}

	private final DeleteResultListener listener;

	public FileDeleteTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Every path is tried, even after a failure, so one missing file doesn't stop the rest; a
		// call with no paths reports true.
		boolean success = true;
		for (String path : paths) {
			if (!new File(path).delete()) {
				success = false;
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		listener.onResult(success);
	}
}
