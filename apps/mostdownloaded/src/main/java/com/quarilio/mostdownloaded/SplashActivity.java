/*
 * Shows a splash screen, checks that external storage is mounted, then unpacks the zips bundled in
 * assets into per-version ring and wallpaper folders before opening StartActivity. The Handler
 * built in onCreate carries begin and end signals from UnZipTask to the UI thread. unZipRes
 * decides whether an unpack is needed, and unZipFile extracts one archive. Without mounted
 * storage, a dialog ends the app instead, and nothing is unpacked.
 */
package com.quarilio.mostdownloaded;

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
import android.view.View;
import android.widget.ProgressBar;

import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SplashActivity extends Activity {
	/**
	 * Values for Message.what, read by the handler's switch; UPDATE_PERCENT has no case there.
	 */
	public static final int LOADING_BEGIN = 1051;
	public static final int LOADING_END = 1052;
	public static final int UPDATE_PERCENT = 1053;
	private Handler handler;
	private ProgressBar pgb;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.splash);
        if (!Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.icon);
			builder.setTitle(getString(R.string.title_warning));
			builder.setMessage(getString(R.string.msg_nosdcard));
			builder.setPositiveButton(getString(R.string.btn_ok),
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							SplashActivity.this.finish();
							System.exit(0);
						}
					}).setCancelable(false).show();
		} else {
		    pgb = (ProgressBar)findViewById(R.id.pgb);
			// Created on the main thread, so both cases run on the UI thread. It must exist before
			// UnZipTask starts, because onPreExecute sends to it at once.
			handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch(msg.what) {
					case LOADING_BEGIN:
						pgb.setVisibility(View.VISIBLE);
						break;
					case LOADING_END:
						pgb.setVisibility(View.GONE);
						// Opens the next screen only after unZipRes returns, and finishes the
						// splash so Back does not return to it.
						Intent intent = new Intent(SplashActivity.this,StartActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.anim_in,R.anim.fade_out);
						SplashActivity.this.finish();
						break;
					}
				}
			};
			// Runs before the task is started, so it finishes before unZipRes reads
			// DefUtils.strRingPath and strWallPath on the worker thread.
			DefUtils.buildAppPaths(getApplicationContext());
			UnZipTask unit = new UnZipTask();
			unit.execute();
		}

	}
	
	private void unZipRes() {
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// With an app version of 2.0, this is strRingPath followed by version/2.0/. Each install
		// version gets its own folder under version.
		String curVerRingPath = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;
		String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
		
		File fVerRing = new File(curVerRingPath);
		File fVerWall = new File(curVerWallPath);
		
		// Both folders must exist for the unpack to be skipped. If only one is present, the whole
		// unpack is redone.
		if(fVerRing.exists() && fVerWall.exists()) {
			//alReady
		} else {
			// Only the first entry the parent listing returns is renamed, whatever version it came
			// from.
			if(getString(R.string.bupdate).equalsIgnoreCase("N")) {
				// reuse the existing resource folder under the current version name
				File files[] = fVerRing.getParentFile().listFiles();
				if(files != null && files.length > 0 && files[0].isDirectory()) {
					files[0].renameTo(fVerRing);
				}
				files = fVerWall.getParentFile().listFiles();
				if(files != null && files.length > 0 && files[0].isDirectory()) {
					files[0].renameTo(fVerWall);
				}
			}
			// Checked again because the renames above may have produced both folders, and then no
			// unpack is needed.
			if (!(fVerRing.exists() && fVerWall.exists())) {
				// replace old resources with the zips bundled in assets
				try {
					// Deletes the whole version folder, so every older version's resources are
					// removed before the new unpack.
					FileUtil.delFolder(fVerRing.getParent());
					FileUtil.delFolder(fVerWall.getParent());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				// The File path drops the trailing separator, so version/2.0/ becomes the sibling
				// version/2.0.tmp. Unpacking there and renaming at the end means a half-written
				// set never sits under the version name.
				File fTmpRing = new File(fVerRing.getPath() + ".tmp");
				File fTmpWall = new File(fVerWall.getPath() + ".tmp");
				fTmpRing.mkdirs();
				fTmpWall.mkdirs();
				AssetManager assetManager = getAssets();
				try {
					String[] arrZips = assetManager.list("");
					
					if (arrZips != null) {
						for (int i = 0; i < arrZips.length; i++) {
							String strEntry = arrZips[i];
							if (strEntry.endsWith(".zip")) {
								unZipFile(assetManager, strEntry, fTmpRing, fTmpWall);
							}
						}
					}
					// If unZipFile failed, it has already deleted the .tmp folders. These renames
					// then fail, the version folders stay missing, and the next launch unpacks
					// again.
					fTmpRing.renameTo(fVerRing);
					fTmpWall.renameTo(fVerWall);
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Copies every mp3 entry into fRing and every jpg entry into fWall, keeping the entry name as
	 * the relative path. Other entries are skipped. Any exception stops the rest of the archive
	 * and removes both target folders, so the unpack is redone on the next launch.
	 */
	private void unZipFile(AssetManager assetManager, String strEntry, File fRing, File fWall) {
		InputStream inputStream = null;
		BufferedOutputStream bos= null;
		try {
			inputStream = assetManager.open(strEntry);
			ZipInputStream zis = new ZipInputStream(inputStream);
			ZipEntry zipEntry = null;
			while ((zipEntry = zis.getNextEntry()) != null) {
				String strTarget = null;
				if (zipEntry.getName().endsWith("mp3")) {
					// For example, fRing at /x/2.0.tmp and entry a.mp3 give /x/2.0.tmp/a.mp3. The
					// suffix test is case-sensitive and has no dot, so A.MP3 is skipped.
					strTarget = (fRing.getAbsolutePath().endsWith(File.separator) ? fRing.getAbsolutePath() : (fRing.getAbsolutePath() + File.separator)) +zipEntry.getName();
				} else if (zipEntry.getName().endsWith("jpg")) {
					strTarget = (fWall.getAbsolutePath().endsWith(File.separator)?fWall.getAbsolutePath():(fWall.getAbsolutePath()+File.separator)) + zipEntry.getName();
				} else {
					continue;
				}
				FileOutputStream fos = new FileOutputStream(strTarget);
				bos = new BufferedOutputStream(fos);
				byte[] buffer = new byte[4096];
				int length = 0;
				// read returns -1 at the end of the current entry, not the whole archive, so each
				// file gets only its own entry's bytes.
				while ((length = zis.read(buffer)) != -1) {
					bos.write(buffer, 0, length);
				}
				bos.flush();
				bos.close();
				// Cleared so the finally block does not close this stream a second time.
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
			if(bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread; only doInBackground runs on a worker
	 * thread, where the file work happens.
	 */
	private class UnZipTask extends AsyncTask {

		@Override
		protected void onPreExecute() {
			handler.sendEmptyMessage(LOADING_BEGIN);
			super.onPreExecute();
		}
	
		@Override
		protected Object doInBackground(Object... params) {
			unZipRes();
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// Sent whether or not the unpack succeeded, so the app always moves on to
			// StartActivity.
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
}
