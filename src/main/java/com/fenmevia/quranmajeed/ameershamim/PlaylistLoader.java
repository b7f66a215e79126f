/*
 * Declares the lookups a playlist screen makes about each track's cached copy by its URI, with a
 * callback for status changes of a cached entry.
 */
package com.fenmevia.quranmajeed.ameershamim;

import com.fenmevia.quranmajeed.ameershamim.CacheItem.CacheItemStatus;

/**
 * What a playlist screen asks about the cached copies of its tracks, keyed by track URI.
 */
public interface PlaylistLoader {
	CacheItemStatus getStatus(String fromUri);

	/**
	 * The cached file's size in bytes, or -1 when it is not known.
	 */
	int getSize(String fromUri);

	interface StatusListener {
		/**
		 * Called when the entry of the track filename changed; newStatus is its status now.
		 */
		void onStatusChanged(String filename, CacheItemStatus newStatus);
	}
}
