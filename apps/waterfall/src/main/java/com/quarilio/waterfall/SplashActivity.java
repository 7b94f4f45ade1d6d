/*
 * Splash screen that first requires mounted external storage. It then fills the ringtone and
 * wallpaper folders from bundled zip assets and loads an ads list before opening StartActivity.
 * onCreate builds the app paths through DefUtils and starts UnZipTask, whose background step runs
 * unZipRes and then getWebFile. The Handler, on the main thread, shows the progress bar on
 * LOADING_BEGIN. On LOADING_END it hides the bar, opens StartActivity and closes the splash.
 * Unpacked content is stored under a per-version folder, so the unpack is skipped when both
 * folders for the current app version already exist.
 */
package com.quarilio.waterfall;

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
	private ProgressBar pgb;
	private Handler handler;

	public static final int LOADING_BEGIN = 1051;
	public static final int LOADING_END = 1052;
	public static final int UPDATE_PERCENT = 1053;

	/**
	 * Filled by readAds, which clears it first, and read elsewhere as a static.
	 */
	public static ArrayList<String> mAdsList = new ArrayList<String>();
	/**
	 * Remote location of the ads list, fetched only when no local copy exists at strAdsPath.
	 */
	public static String strAdsURL = "http://www.adserver.example/ads.txt";
	/**
	 * Set in onCreate to ads.txt under DefUtils.strPackageRoot, which must already be built at
	 * that point.
	 */
	public static String strAdsPath = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		// Without mounted storage the task is never started. The non-cancelable dialog is the only
		// way out, and it ends the process.
		if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this)
					.setIcon(R.drawable.icon).setTitle(getString(R.string.title_warning))
					.setMessage(getString(R.string.msg_nosdcard));
			builder.setPositiveButton(getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SplashActivity.this.finish();
							System.exit(0);
						}
					}).setCancelable(false).show();
		} else {
			pgb = (ProgressBar) findViewById(R.id.pgb);
			// Created on the main thread, so messages sent from the task callbacks are handled
			// there and may touch views and start activities.
			handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case LOADING_END:
						pgb.setVisibility(View.GONE);

						Intent intent = new Intent();
						intent.setClass(SplashActivity.this, StartActivity.class);
						startActivity(intent);

						overridePendingTransition(R.anim.anim_in, R.anim.fade_out);
						// Finishing here keeps the splash out of the back stack, so Back from
						// StartActivity does not return to it.
						SplashActivity.this.finish();

						break;
					case LOADING_BEGIN:
						pgb.setVisibility(View.VISIBLE);
						break;

					default:
						break;
					}
				}

			};
			
			// Make strPackageRoot & ADS_Path
			DefUtils.buildAppPaths(getApplicationContext());
			// Must run after buildAppPaths, since strPackageRoot is read here.
			strAdsPath = DefUtils.strPackageRoot + "ads.txt";
			new UnZipTask().execute();
		}
	}

	/**
	 * Wraps the unpack and the ads fetch in LOADING_BEGIN before and LOADING_END after.
	 * StartActivity therefore opens only once both background steps have returned.
	 */
	private class UnZipTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected void onPreExecute() {
			handler.sendEmptyMessage(LOADING_BEGIN);
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Order matters: the local assets are unpacked first, then the network fetch runs, and
			// it is skipped when offline.
			unZipRes();
			getWebFile(strAdsURL, strAdsPath);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			handler.sendEmptyMessage(LOADING_END);
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			Message msg = new Message();
			msg.what = UPDATE_PERCENT;
			msg.obj = values[0];
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	/**
	 * Works on folders named version/<appVersion>/ under the ring and wallpaper roots; for version
	 * 1.2 the ring folder is strRingPath + "version/1.2/". If either is missing and the bupdate
	 * resource is N, whichever entry listFiles returns first in each version directory is renamed
	 * to the current version, if it is a directory. If one is still missing after that, both
	 * version directories are deleted and rebuilt from the zip assets.
	 */
	private void unZipRes() {
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		String curVerRingPath = DefUtils.strRingPath + "version" + File.separator + strVersion
				+ File.separator;
		String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + strVersion
				+ File.separator;

		File fVerRing = new File(curVerRingPath);
		File fVerWall = new File(curVerWallPath);
		/* if both version folders exist, then just do nothing */
		if (!fVerRing.exists() || !fVerWall.exists()) {
			/* if bupdate is "N", just rename the existing folder */
			if (getString(R.string.bupdate).equalsIgnoreCase("N")) {
				File[] fSubs;
				
				// The parent is the version directory. listFiles returns null when that directory
				// does not exist, which the null check handles.
				fSubs = fVerRing.getParentFile().listFiles();
				if (fSubs != null && fSubs.length > 0 && fSubs[0].isDirectory()) {
					fSubs[0].renameTo(fVerRing);
				}

				fSubs = fVerWall.getParentFile().listFiles();
				if (fSubs != null && fSubs.length > 0 && fSubs[0].isDirectory()) {
					fSubs[0].renameTo(fVerWall);
				}

			}
			// Reached whenever at least one folder is still absent. Wiping both parents also
			// removes folders left by other versions.
			if (!(fVerRing.exists() && fVerWall.exists())) {
				/* delete old version folder */
				try {
					FileUtil.delFolder(fVerRing.getParent());
					FileUtil.delFolder(fVerWall.getParent());

				} catch (Exception e) {
					e.printStackTrace();
				}

				/* create temporary folders; they get the version names after the last zip */
				File fTmpRing = new File(fVerRing.getPath() + ".tmp");
				File fTmpWall = new File(fVerWall.getPath() + ".tmp");
				fTmpRing.mkdirs();
				fTmpWall.mkdirs();

				/* get assets zip files, and unzip them */
				AssetManager am = getAssets();

				try {
					// Only top-level asset names ending in ".zip" are unpacked; a failure while
					// listing removes the unfinished folders, so the next start unpacks again.
					String arrZips[] = am.list("");

					if (arrZips != null) {
						for (int index = 0; index < arrZips.length; index++) {
							String strEntry = arrZips[index];
							if (strEntry.endsWith(".zip")) {
								unZipFile(am, strEntry, fTmpRing, fTmpWall);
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
	}

	/**
	 * Streams one zip asset and routes its entries by name: entries ending in mp3 go to fRing,
	 * those ending in jpg go to fWall, and all others are skipped. The entry name is appended to
	 * the folder path as is, so "a.mp3" lands at fRing + "/a.mp3". On any exception both target
	 * folders are deleted, which also discards files written there from earlier zips.
	 */
	private void unZipFile(AssetManager am, String strEntry, File fRing, File fWall) {
		InputStream is = null;
		ZipInputStream zis = null;
		BufferedOutputStream bos = null;

		try {

			is = am.open(strEntry);
			zis = new ZipInputStream(is);
			ZipEntry entry;
			String strTarget;
			while ((entry = zis.getNextEntry()) != null) {
				if (entry.getName().endsWith("mp3")) {
					// A separator is added only when the path lacks one, so /x/1.2.tmp and
					// /x/1.2.tmp/ both become /x/1.2.tmp/ plus the entry name.
					strTarget = (fRing.getAbsolutePath().endsWith(File.separator) ? fRing
							.getAbsolutePath() : fRing.getAbsolutePath() + File.separator)
							+ entry.getName();

				} else if (entry.getName().endsWith("jpg")) {
					strTarget = (fWall.getAbsolutePath().endsWith(File.separator) ? fWall
							.getAbsolutePath() : fWall.getAbsolutePath() + File.separator)
							+ entry.getName();
				} else {
					continue;
				}

				FileOutputStream fos = new FileOutputStream(strTarget);
				// Each entry's stream is closed once the entry is written.
				bos = new BufferedOutputStream(fos);
				int count;
				byte[] buffer = new byte[4096];
				// read returns -1 at the end of the current entry, not the whole archive, so this
				// loop copies exactly one entry.
				while ((count = zis.read(buffer)) != -1) {
					bos.write(buffer, 0, count);
				}
				bos.flush();
				bos.close();
				bos = null;
			}

		} catch (Exception ex) {
			try {
				FileUtil.delFolder(fRing.getAbsolutePath());
				FileUtil.delFolder(fWall.getAbsolutePath());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} finally {
			if (null != bos) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Does nothing without a connected network. Otherwise it downloads to strDestFile only when no
	 * file is already there, so an existing copy is kept and reused. It then loads the file's
	 * lines into mAdsList. dload.run() is called directly on the calling thread, here the
	 * AsyncTask worker.
	 */
	public void getWebFile(String strURL, String strDestFile) {
		Boolean bConn = WifiUtil.isNetworkAvailable(this);
		if (bConn) {
			if (!FileUtil.fileExist(strDestFile)) {
				Download dload = new Download(0, strURL, strDestFile);

				dload.run();
			}
			if (FileUtil.fileExist(strAdsPath)) {
				Log.v("SplashActivity", "strDestFile exist" + strDestFile);
				readAds(strDestFile);
			}
			Log.v("SplashActivity", "mAdsList.size() = " + mAdsList.size());
		}
	}

	/**
	 * Decodes the file as UTF-8 and adds every line after the first to mAdsList; a three-line file
	 * gives two entries. The list is cleared first, so a read that fails partway leaves it empty
	 * or partly filled, and the IOException is dropped.
	 */
	private void readAds(String strConfigPath) {
		String encoding = "utf-8";
		StringBuffer stringBuffer = new StringBuffer("");
		int iCount = 0;

		mAdsList.clear();
		FileInputStream fileStream = null;
		try {
			InputStreamReader isr;
			fileStream = new FileInputStream(strConfigPath);

			if (encoding.equals(""))
				isr = new InputStreamReader(fileStream);
			else
				isr = new InputStreamReader(fileStream, encoding);

			BufferedReader br = new BufferedReader(isr);
			String data;

			// skip the first line
			while ((data = br.readLine()) != null) {
				if (iCount > 0) {
					addAds(data);
				}
				iCount++;
			}
		} catch (IOException e) {

		} finally {
			if (fileStream != null) {
				try {
					fileStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void addAds(String strSite) {
		mAdsList.add(strSite);
		Log.v("SplashActivity", "strSite = A" + strSite + "A");
	}
}
