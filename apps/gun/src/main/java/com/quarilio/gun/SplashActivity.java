/*
 * Shows a splash screen while unpacking ringtone and wallpaper files from the app's bundled zip
 * assets into version-named folders, and loading ad lines from a downloaded text file. onCreate
 * exits if external storage is not mounted. Otherwise it builds paths through DefUtils and starts
 * UnZipTask, whose background work calls unZipRes and then getWebFile. The task's start and end
 * post messages to a UI-thread handler, which shows the progress bar and finally opens
 * StartActivity and closes this screen. The ad lines are kept in the static mAdsList, which
 * outlives this activity.
 */
package com.quarilio.gun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.quarilio.utils.DefUtils;
import com.quarilio.utils.Download;
import com.quarilio.utils.FileUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SplashActivity extends Activity {
	private Handler handler;
	private ProgressBar pgb;

	public static final int LOADING_BEGIN=0x41b;
	public static final int LOADING_END=0x41c;
	public static final int UPDATE_PERCENT=0x41d;
	
	public static ArrayList<String> mAdsList=new ArrayList<String>();
	public static String strAdsURL="http://www.adsource.example/ads.txt";
	/**
	 * Set in onCreate to ads.txt under the package root, after DefUtils.buildAppPaths has run.
	 */
	public static String strAdsPath="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		// All later work writes under storage paths, so without mounted media the app shows a
		// dialog that cannot be cancelled and exits on OK.
		if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(getString(R.string.title_warning))
					.setMessage(getString(R.string.msg_nosdcard));
			builder.setPositiveButton(getString(R.string.btn_ok),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							finish();
							System.exit(0);
						}
					})
					.setCancelable(false)
					.show();
		} else {
			pgb = (ProgressBar) findViewById(R.id.pgb);
			
			// Created on the UI thread, so the task's messages are handled there and may touch
			// views and start activities.
			handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);					
					switch(msg.what){
					case LOADING_BEGIN:					
						pgb.setVisibility(View.VISIBLE);
						break;
					case LOADING_END:
						pgb.setVisibility(View.GONE);
						Intent mainIntent = new Intent(SplashActivity.this, StartActivity.class);
						SplashActivity.this.startActivity(mainIntent);
						SplashActivity.this.overridePendingTransition(R.anim.anim_in, R.anim.fade_out);
						SplashActivity.this.finish();
						break;
					}
				}
			};
			
			// Must run before strAdsPath is built and before the task reads DefUtils' path fields.
			DefUtils.buildAppPaths(getApplicationContext());
			strAdsPath=DefUtils.strPackageRoot+"ads.txt";
			new UnZipTask().execute();
		}
	}

	/**
	 * Makes sure the folders ring/version/<versionName>/ and wall/version/<versionName>/ exist. If
	 * either is missing and bupdate is N, the first subfolder under each version directory is
	 * renamed to the current version. If one is still missing, both version directories are wiped
	 * and the zips are unpacked into .tmp siblings. For version 1.2, fVerRing.getPath() ends in
	 * version/1.2, so the temporary folder is version/1.2.tmp.
	 */
	private void unZipRes() {
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		String curVerRingPath = DefUtils.strRingPath + "version"+ File.separator + strVersion + File.separator;
		String curVerWallPath = DefUtils.strWallPath + "version"+ File.separator + strVersion + File.separator;
		File fVerRing = new File(curVerRingPath);
		File fVerWall = new File(curVerWallPath);
		if (!fVerRing.exists() || !fVerWall.exists()) {		
			if (getString(R.string.bupdate).equalsIgnoreCase("N")) {				
				// No update: reuse the previous version folder under the new version name
				File[] fSubs = fVerRing.getParentFile().listFiles();
				if (fSubs != null && fSubs.length > 0 && fSubs[0].isDirectory()) {
					// listFiles gives no fixed order, so when there are several old folders,
					// whichever is listed first is taken.
					fSubs[0].renameTo(fVerRing);
				}				
				fSubs = fVerWall.getParentFile().listFiles();
				if (fSubs != null && fSubs.length > 0 && fSubs[0].isDirectory()) {
					fSubs[0].renameTo(fVerWall);
				}
			}
			if (!(fVerRing.exists() && fVerWall.exists())) {
				try {
					// Deleting the parent removes every older version folder, and any leftover
					// .tmp folder, along with the half-finished one.
					FileUtil.delFolder(fVerRing.getParent());
					FileUtil.delFolder(fVerWall.getParent());
				} catch (Exception e) {
					e.printStackTrace();
				}					
				File fTmpRing = new File(fVerRing.getPath() + ".tmp");
				File fTmpWall = new File(fVerWall.getPath() + ".tmp");
				fTmpRing.mkdirs();
				fTmpWall.mkdirs();					
				AssetManager assetManager = getAssets();
				
				try {
					// Only top-level asset names ending in ".zip" are extracted; listing errors
					// remove the unfinished folders, so the next start unpacks again.
					String[] arrZips = assetManager.list("");
					if (arrZips != null) {							
						for (int index = 0; index < arrZips.length; index++) {
							String strEntry = arrZips[index];
							if (strEntry.endsWith(".zip")){
								unZipFile(assetManager, strEntry, fTmpRing, fTmpWall);
							}
						}
					}
					// These renames come last, so an interrupted run leaves only a .tmp folder,
					// which the next start deletes with its parent.
					fTmpRing.renameTo(fVerRing);
					fTmpWall.renameTo(fVerWall);
				} catch (Exception e) {
					try {
						FileUtil.delFolder(fTmpRing.getAbsolutePath());
						FileUtil.delFolder(fTmpWall.getAbsolutePath());
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Copies each entry whose name ends in mp3 into fRing and each ending in jpg into fWall, under
	 * the entry's own name; other entries are skipped. On any failure both target folders are
	 * deleted, so unZipRes's rename has nothing to move and the next start unpacks again.
	 */
	private void unZipFile(AssetManager am, String strEntry, File fRing,
			File fWall) {
		InputStream isr = null;
		BufferedOutputStream bos = null;
		try {
			isr = am.open(strEntry);
			ZipInputStream zis = new ZipInputStream(isr);
			ZipEntry zipEntry = null;
			while ((zipEntry = zis.getNextEntry()) != null) {
				String strTarget;
				if (zipEntry.getName().endsWith("mp3")) {
					// Entry song.mp3 with fRing at .../version/1.2.tmp gives
					// .../version/1.2.tmp/song.mp3; a separator is added only when the path lacks
					// one.
					strTarget = (fRing.getAbsolutePath().endsWith(
							java.io.File.separator) ? fRing.getAbsolutePath()
							: fRing.getAbsolutePath() + java.io.File.separator)
							+ zipEntry.getName();
				} else if (zipEntry.getName().endsWith("jpg")) {
					strTarget = (fWall.getAbsolutePath().endsWith(
							java.io.File.separator) ? fWall.getAbsolutePath()
							: fWall.getAbsolutePath() + java.io.File.separator)
							+ zipEntry.getName();
				} else {
					continue;
				}
				
				// Each entry's stream is closed once the entry is written.
				FileOutputStream fos = new FileOutputStream(strTarget);
				bos = new BufferedOutputStream(fos);
				byte[] buffer = new byte[4 * 1024];
				int read = 0;
				// A ZipInputStream returns -1 at the end of the current entry, not the whole
				// archive, so this loop copies exactly one file.
				while ((read = zis.read(buffer)) != -1) {
					bos.write(buffer, 0, read);
				}
				bos.flush();
				bos.close();
				bos = null;
			}
		} catch (Exception e) {
			try {
				FileUtil.delFolder(fRing.getAbsolutePath());
				FileUtil.delFolder(fWall.getAbsolutePath());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} finally {		
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		
			if (isr != null) {
				try {
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Runs on the task's background thread. When a network is available it downloads strURL to
	 * strDestFile only if that file is absent, calling Download.run directly on this thread. It
	 * then reads strDestFile into mAdsList if the file at strAdsPath exists.
	 */
	public void getWebFile(String strURL,String strDestFile){
		Boolean bConn=WifiUtil.isNetworkAvailable(SplashActivity.this);
		if (bConn){
			if (!FileUtil.fileExist(strDestFile)){
				Download dload=new Download(0, strURL, strDestFile);
				dload.run();					
			}
			
			if (FileUtil.fileExist(strAdsPath)){
				Log.v("SplashActivity", "strDestFile exist"+strDestFile);
				readAds(strDestFile);
			}
			Log.v("SplashActivity", "mAdsList.size() = "+mAdsList.size());
		}
	}
	
	/**
	 * Clears mAdsList first; an IOException ends the read, leaving the list with whatever lines
	 * were already added.
	 */
	private void readAds(String strConfigPath) {
		String encoding="utf-8";		
		StringBuffer sbTxt=new StringBuffer("");
		
		mAdsList.clear();
		FileInputStream fs = null;
		try {
			int iCount=0;
			fs =new FileInputStream(strConfigPath);
			InputStreamReader isr;
			if(encoding.equals("")) {
				isr=new InputStreamReader(fs);
			}
			else {
				isr=new InputStreamReader(fs,encoding);
			}

			BufferedReader br=new BufferedReader(isr);
			String data="";
			// The first line is skipped; each following line is one ad entry
			while((data=br.readLine())!=null) {
				if (iCount>0) addAds(data);
				iCount++;
			}		
		}catch(IOException e) {
			
		} finally {
			if (fs != null) {
				try {
					fs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void addAds(String strSite){
		mAdsList.add(strSite);		
		Log.v("SplashActivity", "strSite = A"+strSite+"A");
	}
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread around doInBackground, so StartActivity
	 * opens only after both the unpacking and the ad download have finished.
	 */
	private class UnZipTask extends AsyncTask {
		@Override
		protected void onPreExecute() {
			SplashActivity.this.handler.sendEmptyMessage(LOADING_BEGIN);
			super.onPreExecute();
		}
		@Override
		protected Object doInBackground(Object... params) {
			unZipRes();
			getWebFile(strAdsURL, strAdsPath);
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			SplashActivity.this.handler.sendEmptyMessage(LOADING_END);
			super.onPostExecute(result);
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {			
			Message msg=new Message();
			msg.what=UPDATE_PERCENT;
			msg.obj=values[0];
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
}
