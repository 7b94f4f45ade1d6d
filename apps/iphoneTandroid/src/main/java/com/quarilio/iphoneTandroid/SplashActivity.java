/*
 * Unpacks the ringtone and wallpaper archives bundled in assets onto external storage on a
 * background task while a progress bar shows, then opens StartActivity; without mounted storage it
 * shows a warning that ends the process instead. Files go under a folder named after the app
 * version, so unpacking happens once per version. The task reports to the UI through the Handler,
 * LOADING_BEGIN before the work and LOADING_END after it.
 */
package com.quarilio.iphoneTandroid;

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
	 
	private Handler handler;
	private ProgressBar pgb;
	public static final int LOADING_BEGIN=1051;
	public static final int LOADING_END=1052;
	public static final int UPDATE_PERCENT=1053;
	 
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);

		String ext = Environment.getExternalStorageState();
		// Without mounted storage nothing can be unpacked, so the dialog cannot be dismissed and
		// OK finishes the activity and exits the process.
		if (!ext.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(getString(R.string.title_warning))
					.setMessage(getString(R.string.msg_nosdcard));
			builder.setPositiveButton(getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							SplashActivity.this.finish();
							System.exit(0);
						}
					}).setCancelable(false).show();
		} else {
			pgb=(ProgressBar)findViewById(R.id.pgb);

			// Created on the main thread, so messages sent from onPreExecute and onPostExecute are
			// handled there and may touch the views.
			handler = new Handler() {
				public void handleMessage (Message msg) {
					super.handleMessage(msg);  
					switch (msg.what) {
					case LOADING_BEGIN: {    		
						pgb.setVisibility(View.VISIBLE);
						break;
					} 
					case LOADING_END: {	
						pgb.setVisibility(View.GONE);

						// The splash finishes after starting StartActivity, so Back does not
						// return to it.
						Intent intent = new Intent(SplashActivity.this, StartActivity.class);
						startActivity(intent);  
						overridePendingTransition(R.anim.anim_in,R.anim.fade_out);
						SplashActivity.this.finish(); 
						break;
					}
					} 
				}
			};
			DefUtils.buildAppPaths(getApplicationContext());
			new UnZipTask().execute();
		} 
	}
	private void unZipRes() {   
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// for check is exist
		String curVerRingPath = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;
		String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
		File fVerRing = new File(curVerRingPath);
		File fVerWall = new File(curVerWallPath);
		// decompress
		if (!(fVerRing.exists() && fVerWall.exists())) 
		{
			String strUpdate = getString(R.string.bupdate);
			// When bupdate is N, the first folder listed under each version folder is renamed to
			// the current version, so files from an earlier version are reused instead of unpacked
			// again.
			if (strUpdate.equalsIgnoreCase("N")) {
				// no update: rename the existing version folder to the current version
				File[] fSubs = fVerRing.getParentFile().listFiles(); 
				if (fSubs != null && fSubs.length > 0 && fSubs[0].isDirectory()) {
					fSubs[0].renameTo(fVerRing);
				}
				fSubs = fVerWall.getParentFile().listFiles();
				if (fSubs != null && fSubs.length > 0 && fSubs[0].isDirectory()) {
					fSubs[0].renameTo(fVerWall);
				}
			}
			// Still missing, so the whole version folder, older versions and any leftover .tmp
			// folder included, is deleted before unpacking afresh.
			if (!(fVerRing.exists() && fVerWall.exists())) {
				try {
					FileUtil.delFolder(fVerRing.getParent());
					FileUtil.delFolder(fVerWall.getParent());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Unpacking goes into folders such as version/1.2.tmp, and the renames after the
				// loop give the final names only once every archive is done, so an interrupted run
				// leaves nothing that passes the check above.
				File fTmpRing = new File(fVerRing.getPath() + ".tmp");
				File fTmpWall = new File(fVerWall.getPath() + ".tmp");
				fTmpRing.mkdirs();
				fTmpWall.mkdirs();
				//定位assets下面的所有文件和目录
				AssetManager am = getAssets();
				try {
					String[] arrZips = am.list("");
					if (arrZips != null) {
						int count = arrZips.length;
						for (int i = 0; i < count; i++) {
							String strZip = arrZips[i];
							// Only .zip files at the top of assets are unpacked; each may hold
							// both ringtones and wallpapers.
							if (strZip.endsWith(".zip")) {
								unZipFile(am, strZip, fTmpRing, fTmpWall);
							}
						}
					}
					fTmpRing.renameTo(fVerRing);
					fTmpWall.renameTo(fVerWall);
				} catch (Exception e) {
				}
			}
		} 
	}
	private class UnZipTask extends AsyncTask {

		@Override
		protected void onCancelled() {                                                                                                       
			super.onCancelled();
		}

		@Override   
		protected void onPostExecute(Object result) {
			handler.sendEmptyMessage(LOADING_END);
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {                                                                                                    
			handler.sendEmptyMessage(LOADING_BEGIN);

			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			Message msg=new Message();
			msg.what=UPDATE_PERCENT;
			msg.obj=values[0];
			super.onProgressUpdate(values);                         
		} 

		@Override
		protected Object doInBackground(Object... params) {
			unZipRes();
			return null;

		}  
	}   

	private void unZipFile(AssetManager am, String strZip, File fRingDir, File fWallDir) {
		InputStream isr = null;
		BufferedOutputStream bos = null;
		try {
			isr = am.open(strZip);
			ZipInputStream zis = new ZipInputStream(isr);
			ZipEntry zipEntry = null;
			String strOutputPath = "";
			// Each entry's stream is closed once the entry is written.
			while ((zipEntry = zis.getNextEntry()) != null) {
				// Names ending in mp3 go to the ring folder and in jpg to the wall folder; other
				// entries, directories included, are skipped. The name is appended as it stands,
				// so a folder part in it must already exist.
				if (zipEntry.getName().endsWith("mp3")) {
					strOutputPath = (fRingDir.getAbsolutePath().endsWith(File.separator) ? fRingDir.getAbsolutePath() : fRingDir.getAbsolutePath() + File.separator) 
							+ zipEntry.getName();
				} else if (zipEntry.getName().endsWith("jpg")) {
					strOutputPath = (fWallDir.getAbsolutePath().endsWith(File.separator) ? fWallDir.getAbsolutePath() : fWallDir.getAbsolutePath() + File.separator) 
							+ zipEntry.getName();
				} else {
					continue;
				}
				FileOutputStream fos = new FileOutputStream(strOutputPath);
				bos = new BufferedOutputStream(fos);
				byte[] buffer = new byte[4096];

				// read on a ZipInputStream returns -1 at the end of the current entry, not the
				// archive, so this loop copies one entry in 4096-byte chunks.
				while (true) {
					int read = zis.read(buffer);
					if (read == -1) {
						bos.flush();
						bos.close();
						bos = null;
						break;
					}        
					bos.write(buffer, 0, read);
				}
			}
		}
		catch (Exception e) {
			// a failing archive ends its extraction and removes the unfinished folders, so the next
			// launch unpacks again
			try {
				FileUtil.delFolder(fRingDir.getAbsolutePath());
				FileUtil.delFolder(fWallDir.getAbsolutePath());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		finally {
			// Closes a stream left open when an exception stopped an entry midway; after a
			// finished entry bos is null and this is skipped.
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
}
