/*
 * Gives two connectivity checks. wifiConnect asks the WifiManager looked up in the constructor
 * whether Wi-Fi is on and has an address. The static isNetworkAvailable needs no instance and
 * scans every network ConnectivityManager reports for one that is connected, Wi-Fi or mobile.
 */
package com.quarilio.sexy;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class WifiUtil 
{
	  private Activity activity;  	
	  private WifiManager mWiFiManager01;   // 定义一个WifiManager对象


	  public WifiUtil(Activity act)
	  {
		  this.activity = act;
	      // The manager is looked up once from the given activity and reused by every wifiConnect
	      // call.
	      mWiFiManager01 = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);	  	
	  }
	  
		// Wifi連線測試
		public boolean wifiConnect() {
			// The result starts true and either check can clear it. An IP address of 0 means none
			// has been assigned yet, even while Wi-Fi is on.
			boolean bConn = true;
			// 如果wifi網路卡未開啟
			if (mWiFiManager01.isWifiEnabled() == false) {
				// 連線測試失敗
				bConn = false;
			}
			// 如果wifi網路卡已開啟
			if (mWiFiManager01.isWifiEnabled() == true) {
				// 如果未連接上wifi網路
				if (mWiFiManager01.getConnectionInfo().getIpAddress() == 0)
					// 連線測試失敗
					bConn = false;
			}
			return bConn;
		}
		
	// 檢查網路狀態(wifi+UMTS網路)
	public static boolean isNetworkAvailable(Activity act) {
		boolean bNetwork = false;
		// 取得網路狀態服務
		ConnectivityManager connectivity = (ConnectivityManager) act
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		// 如果成功取得網路狀態服務
		if (connectivity != null) {
			// 讀取連線資訊
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			// 如果資訊不是空的
			if (info != null) {
				// The loop stops at the first connected entry. A null manager, a null array or an
				// empty array leaves the result false.
				for (int i = 0; i < info.length; i++) {
					// 如果手機已經連上網路
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						bNetwork = true;
						break;
					}
				}
			}
		}

		return bNetwork;
	}
	  
}
