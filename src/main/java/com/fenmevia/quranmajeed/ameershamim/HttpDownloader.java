/*
 * Sends one GET request and streams the body into a file, checking the status code and the content
 * type before the file is opened. The listener first gets the total size, then a report after each
 * interval and a final one, and any report may stop the copy. A stop or an exception deletes the
 * partial file, and the outer finally disconnects in every case.
 */
package com.fenmevia.quranmajeed.ameershamim;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file with HttpURLConnection.
 */
public final class HttpDownloader {
	public interface ProgressListener {
		/**
		 * Bytes to read between two onProgress calls.
		 */
		int getUpdateIntervalBytes();

		/**
		 * The response's Content-Length, or 0 when the server gives none.
		 */
		void onTotalBytes(long totalBytes);

		/**
		 * Called every getUpdateIntervalBytes bytes and once at the end.
		 * @return true to stop the download
		 */
		boolean onProgress(long bytes);
	}

	private HttpDownloader() {
	}

	/**
	 * A response whose content type is one of unacceptableMimeTypes, or an HTTP error, ends in an
	 * IOException. A stopped or failed download leaves no file behind.
	 */
	public static void download(String fromUrl, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)new URL(fromUrl).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}

			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
			}

			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// Parameters after the type are dropped, so "text/html; charset=UTF-8" is looked
				// up as "text/html"; the lookup is an exact, case-sensitive match.
				String mimeType = contentType.split(";")[0].trim();
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType);
				}
			}

			// getContentLength answers -1 when the length is unknown, and the max turns that into
			// the 0 the listener contract promises.
			long totalBytes = Math.max(connection.getContentLength(), 0);
			listener.onTotalBytes(totalBytes);

			boolean stopped = false;
			boolean complete = false;
			try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(toFile)) {
				byte[] buffer = new byte[8192];
				long bytes = 0;
				// The next report comes one interval after the last reported count: with an
				// interval of 65536 and full 8192-byte reads, reports fall at 65536, then at
				// 131072.
				long nextUpdate = listener.getUpdateIntervalBytes();
				for (int count; !stopped && (count = input.read(buffer)) != -1; ) {
					output.write(buffer, 0, count);
					bytes += count;
					if (bytes >= nextUpdate) {
						stopped = listener.onProgress(bytes);
						nextUpdate = bytes + listener.getUpdateIntervalBytes();
					}
				}
				// This report covers the bytes read since the last interval and can still stop the
				// download, which then deletes the file.
				if (!stopped) {
					stopped = listener.onProgress(bytes);
				}
				// complete stays false when an exception leaves the block, so the finally below
				// deletes the file on a stop and on a failure alike.
				complete = !stopped;
			} finally {
				if (!complete) {
					toFile.delete();
				}
			}
		} finally {
			connection.disconnect();
		}
	}
}
