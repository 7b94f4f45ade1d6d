/*
 * Offers two connectivity checks. The instance form fetches the WifiManager once from the given
 * activity at construction and reports whether Wi-Fi is both enabled and holding an address. The
 * static form asks ConnectivityManager for every network and reports whether any one of them is
 * connected, whatever its type.
 */
package com.quarilio.favorite;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiUtil {
	private Activity activity;
	private WifiManager mWiFiManager01;
    
	public WifiUtil(Activity activity) {
        this.activity = activity;
        mWiFiManager01 = (WifiManager) this.activity.
        		getSystemService(Context.WIFI_SERVICE);
    }

	public boolean wifiConnect(){
		// The flag starts true and is cleared either when Wi-Fi is off or when the current
		// connection's IP is 0, meaning no address. For example, Wi-Fi enabled but not joined to a
		// network gives IP 0, so the result is false.
		boolean bConn = true;    //连接成功标记
        if (! mWiFiManager01.isWifiEnabled()){
        	bConn = false;
        }
        
        //获取连接的wifi信息
        if (mWiFiManager01.isWifiEnabled()){
            WifiInfo mWifiInfo01 = mWiFiManager01.getConnectionInfo();
            //通过ip地址判断wifi是否连通

            if (mWifiInfo01.getIpAddress() == 0){
            	bConn = false;
            }
        }
        return bConn;
	}

	public static boolean isNetworkAvailable(Activity activity)
    {
        Context context = activity.getApplicationContext();
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager or a null info array falls through to false.
        if (connectivity != null)
        {
            // 获取网络连接管理的对象
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
            {
                for (int i = 0; i < info.length; i++)
                {
                    // The loop returns on the first CONNECTED entry, so mobile data alone, with
                    // Wi-Fi off, still gives true.
                    if (info[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
