package com.quarilio.popularWP;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Wraps the WifiManager of the given activity for connection checks.
 */
public class WifiUtil {
	private Activity activity;

	// WiFi wifiManager
	private WifiManager mWiFiManager01;

	public WifiUtil(Activity activity) {
		this.activity = activity;
		mWiFiManager01 = (WifiManager) this.activity
				.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * True only when WiFi is on and the current connection reports a non-zero IP address. WiFi
	 * that is on but has no address yet counts as not connected.
	 */
	public boolean wifiConnect() {
		boolean bConn = true;

		if (!mWiFiManager01.isWifiEnabled()) {
			bConn = false;
		}

		if (mWiFiManager01.isWifiEnabled()) {
			WifiInfo info = mWiFiManager01.getConnectionInfo();
			if (info.getIpAddress() == 0) {
				bConn = false;
			}
		}

		return bConn;
	}

	/**
	 * True if any network type, not just WiFi, is in the CONNECTED state. A missing service or
	 * info list yields false.
	 */
	public static boolean isNetworkAvailable(Activity activity) {
		// Check for network connections
		Context context = activity.getApplicationContext();
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			// get network info from all possible locations
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				// check if connected
				for (int i = 0; i < info.length; i++)
					if (info[i].getState() == NetworkInfo.State.CONNECTED)
						return true;
			}
		}

		return false;
	}

}
