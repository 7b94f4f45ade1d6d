/*
 * Shows a splash screen and prepares resources before opening StartActivity. It first checks
 * external storage. If storage is mounted, it creates a main-thread Handler and starts UnZipTask.
 * The task unpacks the bundled zip assets into per-version ring and wallpaper folders, then
 * fetches an ad list into the shared static mAdsList. The task signals the Handler with
 * LOADING_BEGIN before its work and LOADING_END after it. LOADING_END hides the progress bar and
 * moves on to StartActivity.
 */
package com.quarilio.coolCar;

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
	public static final int LOADING_BEGIN	= 1051;
	public static final int LOADING_END		= 1052;
	public static final int UPDATE_PERCENT	= 1053;
	private ProgressBar pgb;
	
	private Handler		handler;
	
	/**
	 * Shared with other screens. readAds clears it and then fills it with every line of the ad
	 * file after the first.
	 */
	public static ArrayList<String>	mAdsList = new ArrayList<String>();
	
	public static String strAdsURL = "http://www.apphost.example/ads.txt";
	/**
	 * Stays empty until onCreate sets it to the package root plus "ads.txt", before the task that
	 * reads it starts.
	 */
	public static String strAdsPath = "";

	/** Called when the activity is created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.splash);
		
		// Without mounted storage, a non-cancellable dialog is shown and onCreate returns before
		// the handler, the paths or the task are set up. Pressing OK ends the activity and then
		// the whole process.
		if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			new AlertDialog.Builder(SplashActivity.this)
					.setIcon(R.drawable.icon)	//动态设置图标
					.setTitle(getString(R.string.title_warning))	//设置标题
					.setMessage(getString(R.string.msg_nosdcard))	//设置内容
					.setPositiveButton(getString(R.string.btn_ok),	//设置确定按钮
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									SplashActivity.this.finish();
									System.exit(0);
								}
							}).setCancelable(false).show();	//点击对话框以外的区域无效
			return;
		}
		
		pgb = (ProgressBar)findViewById(R.id.pgb);
		
		// Created in onCreate on the main thread, so the task's messages are handled there.
		// LOADING_END also finishes the splash, so Back from StartActivity does not return to it.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what) {
				case LOADING_BEGIN:
					pgb.setVisibility(View.VISIBLE);
					break;
				case LOADING_END:
					pgb.setVisibility(View.GONE);
					Intent	intent	= new Intent(SplashActivity.this, StartActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.anim_in, R.anim.fade_out);
					SplashActivity.this.finish();
					break;
				default:
					break;
				}
			}
		};
		
		DefUtils.buildAppPaths(getApplicationContext());
		strAdsPath = DefUtils.strPackageRoot + "ads.txt";
		
		UnZipTask task = new UnZipTask();
		task.execute((Object[]) null);
	}
	
	/**
	 * Returns at once when both current-version folders exist, so unpacking happens once per app
	 * version. For version "1.2", the ring folder is strRingPath + "version/1.2/".
	 */
	private void unZipRes() {
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		String curVerRingPath = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;
		String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
		File fVerRing = new File(curVerRingPath);
		File fVerWall = new File(curVerWallPath);
		if (fVerRing.exists() && fVerWall.exists()) {
			return;
		}
		
		// When bupdate is "N", the first entry of each parent "version" folder is renamed to the
		// current version if it is a directory. This reuses files from an earlier version instead
		// of unpacking again.
		if (this.getString(R.string.bupdate).equalsIgnoreCase("N")) {
			File[] fSubs = fVerRing.getParentFile().listFiles();
			if (fSubs != null && fSubs.length > 0) {
				if (fSubs[0].isDirectory()) {
					fSubs[0].renameTo(fVerRing);
				}
			}
			fSubs = fVerWall.getParentFile().listFiles();
			if (fSubs != null && fSubs.length > 0) {
				if (fSubs[0].isDirectory()) {
					fSubs[0].renameTo(fVerWall);
				}
			}
		}
		// Both whole "version" parents are deleted, older versions included. Unpacking goes into
		// ".tmp" siblings, which are renamed into place only after every zip has been handled. A
		// run that stops early leaves no final folder, so the check above fails again on the next
		// start.
		if (!(fVerRing.exists() && fVerWall.exists())) {
			try {
				FileUtil.delFolder(fVerRing.getParent());
				FileUtil.delFolder(fVerWall.getParent());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			File fTmpRing = new File(fVerRing.getPath() + ".tmp");
			File fTmpWall = new File(fVerWall.getPath() + ".tmp");
			fTmpRing.mkdirs();
			fTmpWall.mkdirs();
			
			AssetManager assetManager = getAssets();
			
			try {
				// list("") lists the root of the assets. Only names ending in ".zip" are unpacked,
				// in the order the array gives.
				String[] arrZips = assetManager.list("");
				if (arrZips != null) {
					for(int index = 0; index < arrZips.length; index++) {
						String strEntry = arrZips[index];
						if (strEntry.endsWith(".zip")) {
							unZipFile(assetManager, strEntry, fTmpRing, fTmpWall);
						}
					}
				}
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
	
	/**
	 * Sorts each entry by the end of its name: "mp3" entries go to the ring folder, "jpg" entries
	 * go to the wallpaper folder, and all others are skipped. The entry name is appended as it is
	 * to the target folder.
	 */
	private void unZipFile(AssetManager am, String strEntry, File fRing, File fWall) {
		InputStream isr = null;
		BufferedOutputStream bos = null;
		try {
			isr = am.open(strEntry);
			ZipInputStream zis = new ZipInputStream(isr);
			ZipEntry zipEntry;
			while((zipEntry = zis.getNextEntry()) != null) {
				String strTarget;
				if (zipEntry.getName().endsWith("mp3")) {
					// A separator is added only when the path lacks one, so the joined path has
					// exactly one.
					strTarget = fRing.getAbsolutePath().endsWith(File.separator)? fRing.getAbsolutePath():
						fRing.getAbsolutePath() + File.separator;
				} else if (zipEntry.getName().endsWith("jpg")) {
					strTarget = fWall.getAbsolutePath().endsWith(File.separator)? fWall.getAbsolutePath():
						fWall.getAbsolutePath() + File.separator;
				} else {
					continue;
				}
				strTarget += zipEntry.getName();
				
				FileOutputStream fos = new FileOutputStream(strTarget);
				bos = new BufferedOutputStream(fos);
				int iRead = 0;
				// zis.read returns -1 at the end of the current entry, not of the whole zip, so
				// this loop copies one entry in 4096-byte chunks.
				byte[] buffer = new byte[4096];
				while ((iRead = zis.read(buffer)) != -1) {
					bos.write(buffer, 0, iRead);
				}
				bos.flush();
				// Each entry's stream is closed inside the loop. The finally block closes the last
				// one again, along with the asset stream.
				bos.close();
			}
		} catch (Exception e) {
			// Any failure deletes both target folders whole, including files from earlier zips.
			// The exception is not rethrown, so unZipRes goes on to the next zip.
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
	 * Does nothing when no network is connected. Downloads only when the destination file is
	 * missing, so an existing ad file is reused. Download.run is called directly, so it runs on
	 * the caller's thread, here the task's worker thread.
	 */
	public void getWebFile(String strURL, String strDestFile) {
		Boolean bConn = WifiUtil.isNetworkAvailable(this);
		if (bConn) {
			if (!FileUtil.fileExist(strDestFile)) {
				Download dload = new Download(0, strURL, strDestFile);
				dload.run();
			}
			
			//获取广告列表
			{
				// The existence check uses strAdsPath while readAds gets strDestFile. From the
				// task these are the same path.
				if (FileUtil.fileExist(strAdsPath)) {
					Log.v("SplashActivity", "strDestFile exist" + strDestFile);
					readAds(strDestFile);
				}
				Log.v("SplashActivity", "mAdsList.size() = " + mAdsList.size());
			}			
			
		}
	}
	
	// The first line of the file is skipped; every following line is an ad entry.
		private void readAds(String strConfigPath) {
			String		strText		= null;
			String		encoding	= "utf-8";
			StringBuffer tempStr = new StringBuffer("");
			// Clearing first makes each read replace the list rather than add to it.
			mAdsList.clear();
			BufferedReader br = null;
			try {
				InputStreamReader	isr;
				int iCount = 0;
				FileInputStream fs = new FileInputStream(strConfigPath);

				isr = ((encoding.equals("")) ? new InputStreamReader(fs) : new InputStreamReader(fs, encoding));
				br = new BufferedReader(isr);

				while ((strText = br.readLine()) != null) {
					// iCount is 0 only for the first line. For example, a three-line file yields
					// two ad entries.
					if (iCount > 0) {
						addAds(strText);					
					}
					++iCount;
				}
			} catch (IOException e) {

			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	
	private void addAds(String strSite) {
		mAdsList.add(strSite);
		
		// The "A" markers around the value show any leading or trailing spaces in the log.
		Log.v("SplashActivity", "strSite = A" + strSite + "A");
	}
	
	/**
	 * onPreExecute and onPostExecute run on the main thread and only post handler messages.
	 * doInBackground does the unpacking and downloading off that thread.
	 */
	private class UnZipTask extends AsyncTask {
		@Override
		protected void onPreExecute() {
			handler.sendEmptyMessage(SplashActivity.LOADING_BEGIN);
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Unpacking comes before the ad fetch. LOADING_END is sent only after both finish, so
			// StartActivity opens with the resources in place.
			unZipRes();
			getWebFile(strAdsURL, strAdsPath);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			handler.sendEmptyMessage(SplashActivity.LOADING_END);
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			Message msg = new Message();
			msg.what = SplashActivity.UPDATE_PERCENT;
			msg.obj = values[0];
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
}
