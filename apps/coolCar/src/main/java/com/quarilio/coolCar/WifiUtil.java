/*
 * Two connectivity checks. wifiConnect reports whether WiFi is on and has been given an address.
 * isNetworkAvailable reports whether any network at all is connected.
 */
package com.quarilio.coolCar;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class WifiUtil {
	private WifiManager mWiFiManager01;
	private Activity activity;
	public WifiUtil(Activity activity){
		this.activity = activity;
		mWiFiManager01 = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);		
	}
	/**
	 * Returns false when WiFi is off, or when it is on but the IP address is still 0. Otherwise it
	 * returns true.
	 */
	public boolean wifiConnect() {
		boolean bConn=true;
		if (!mWiFiManager01.isWifiEnabled()){
			bConn=false;
		}
		if (mWiFiManager01.isWifiEnabled()) {
			// an address of 0 means none has been assigned; others may be negative as ints
			if (mWiFiManager01.getConnectionInfo().getIpAddress() == 0) {
				bConn=false;
			}
		}
		return bConn;
	}
	public static boolean isNetworkAvailable(Activity context) {
		Context mContext = context.getApplicationContext();
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		} else {
			// Any kind of network counts, and the first connected one returns true. A null array,
			// or one with nothing connected, gives false.
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
}
