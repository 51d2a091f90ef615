/*
 * Answers connectivity queries from a statically held context, so isConnected reports offline
 * until setContext has run.
 */
package com.SydaZo.music;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device is online. AudioCacheService hands it the application context once.
 */
public final class NetworkChecker
{
	private static Context context;

	private NetworkChecker() {}

	static void setContext(Context applicationContext)
	{
		context = applicationContext;
	}

	public static boolean isConnected()
	{
		if (context == null)
			return false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and no active network both give false, so only a network
		// that reports itself connected counts as online.
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
