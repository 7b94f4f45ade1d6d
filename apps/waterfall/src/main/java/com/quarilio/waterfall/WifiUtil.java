/*
 * Network checks. An instance wraps the WifiManager obtained from the given Activity, while the
 * static method scans every network known to ConnectivityManager.
 */
package com.quarilio.waterfall;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class WifiUtil
{
	private Activity activity;
	private WifiManager mWiFiManager01;

	public WifiUtil( Activity activity )
	{
		this.activity = activity;
		mWiFiManager01 = (WifiManager) this.activity.getSystemService( Context.WIFI_SERVICE );
	}

	/**
	 * WiFi是否可连接
	 */
	public boolean wifiConnect()
	{
		// Returns true only when WiFi is enabled and the current connection has a nonzero IP
		// address. A disabled radio or an address of 0 gives false.
		boolean bConn = true;
		
		if ( !mWiFiManager01.isWifiEnabled() )
			bConn = false;
		
		if ( mWiFiManager01.isWifiEnabled() && mWiFiManager01.getConnectionInfo().getIpAddress() == 0 )
		{
			bConn = false;
		}
		
		return bConn;
	}
	
	/**
	 * Returns true as soon as any network reports CONNECTED. A missing service, a null array or no
	 * connected entry gives false.
	 */
	public static boolean isNetworkAvailable(final Activity activity){
    	 final Context context = activity.getApplicationContext();
    	 final ConnectivityManager connectivity = (ConnectivityManager)context
    	 .getSystemService(Context.CONNECTIVITY_SERVICE);
    	 if(connectivity == null){
    		 return false;
    	 }else{
    		 final NetworkInfo[] info = connectivity.getAllNetworkInfo();
    		 if(info != null){
    			 for(int i =0; i<info.length;i++){
    				 if(info[i].getState() == NetworkInfo.State.CONNECTED){
    					 return true;
    				 }
    			 }
    		 }
    	 }
    	 return false;
    }
}
