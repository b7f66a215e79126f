/*
 * Answers questions about the active network through one static ConnectivityManager, which init
 * stores. Each query asks again for the active network, so answers follow changes. init must run
 * before the first query, as both queries use the stored manager.
 */
package com.fenmevia.quranmajeed.ameershamim;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network connection. AudioCacheService calls init when it is created, before any
 * screen or task that uses the cache asks.
 */
public final class NetworkState {
	private static ConnectivityManager connectivityManager;

	private NetworkState() {
	}

	static void init(Context context) {
		// The application context is used, so the static field holds no activity.
		connectivityManager = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static boolean isAvailable() {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected() {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// Only Wi-Fi counts; an active mobile connection answers false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
