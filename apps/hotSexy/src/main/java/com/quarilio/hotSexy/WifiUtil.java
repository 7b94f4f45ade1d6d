package com.quarilio.hotSexy;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class WifiUtil {

	private WifiManager mWiFiManager01;
	private Activity activity;

	public WifiUtil(Activity activity) {
		this.activity = activity;
		mWiFiManager01 = (WifiManager) this.activity.getSystemService(Context.WIFI_SERVICE);
	}

	/** Wi-Fi counts as connected only when it is enabled and has an IP address. */
	public boolean wifiConnect() {
		// Starts true and is cleared by either check below.
		boolean bConn = true;
		if (!mWiFiManager01.isWifiEnabled())
			bConn = false;

		// Reduces to: enabled but an IP of zero means not connected. For example, IP 0
		// while associating gives false.
		if (!(true != mWiFiManager01.isWifiEnabled() || 
			(0 != mWiFiManager01.getConnectionInfo().getIpAddress()))) 
			bConn = false;
		return bConn;
	}

	/**
	 * True if any network of any type reports CONNECTED, not only Wi-Fi.
	 */
	public static boolean isNetworkAvailable(Activity activity) {
		Context context = activity.getApplicationContext();
		// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service is treated as offline.
		if (connectivity == null) {
			return false;
		} else {
			// 获取所有网络连接的信息
			NetworkInfo[] networks = connectivity.getAllNetworkInfo();
			if (networks != null) {
				// 通过循环将网络信息逐个取出来
				for (int i = 0; i < networks.length; i++) {
					// 判断当前网络状态是否为连接状态
					if (networks[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
			return false;
		}
	}
	
	
}
