/*
 * Reports whether a network is connected, asking the connectivity service through the application
 * context.
 */
package com.quarilio.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	/** True if a network is connected; needs the ACCESS_NETWORK_STATE permission. */
	public static boolean isNetworkAvailable(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service counts as no network.
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
