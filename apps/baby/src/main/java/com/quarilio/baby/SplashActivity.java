/*
 * Runs at launch. If external storage is not mounted, it shows a dialog whose only way out ends
 * the process. Otherwise it builds the app paths, and an AsyncTask extracts the mp3 and jpg
 * entries of the asset zip files into per-version ring and wallpaper folders. The task posts
 * LOADING_BEGIN and LOADING_END to a Handler on the main thread, which shows the progress bar and
 * then starts StartActivity and finishes the splash. Extraction happens only when either folder
 * for the current app version is missing.
 */
package com.quarilio.baby;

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
	private ProgressBar pgb;
	public final static int LOADING_BEGIN = 1051;
	public final static int LOADING_END = 1052;
	public final static int UPDATE_PERCENT = 1053;
	private Handler handler; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
        if (!Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) {
			AlertDialog.Builder aLog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(getString(R.string.title_warning))
					.setMessage(getString(R.string.msg_nosdcard));
			aLog.setPositiveButton(getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, 
								int whichButton) {
							SplashActivity.this.finish();
							System.exit(0);
						}});
			// Not cancelable, so the back key cannot dismiss it and the OK button is the only
			// exit.
			aLog.setCancelable(false).show();
		}else {
			pgb = (ProgressBar)findViewById(R.id.pgb);
			
			// Created only in this branch, together with pgb, which the handler uses; the task
			// below is its only sender.
			handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					
					switch(msg.what) {
					case LOADING_BEGIN:
						pgb.setVisibility(View.VISIBLE);
						break;
					case LOADING_END:
						pgb.setVisibility(View.GONE);
						
						Intent intent = new Intent(SplashActivity.this, StartActivity.class);
						startActivity(intent);
						SplashActivity.this.overridePendingTransition(R.anim.anim_in,R.anim.fade_out);
						SplashActivity.this.finish();
						break;
					}
				}
				
			};
			
			// Runs before the task starts, because unZipRes builds its folders from
			// DefUtils.strRingPath and strWallPath.
			DefUtils.buildAppPaths(getApplicationContext());
			
			UnZipTask unzipTask = new UnZipTask();
			unzipTask.execute();
		}
	}
	
	/**
	 * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker, so the
	 * begin and end messages bracket the whole extraction.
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
	
	private void unZipRes() {
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// For version "1.2" this gives strRingPath + "version/1.2/", and the parent "version"
		// folder holds one folder per extracted version.
		String curVerRingPath = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;
		String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
		
		File fVerRing = new File(curVerRingPath);
		File fVerWall = new File(curVerWallPath);
		
		if(!fVerRing.exists() || !fVerWall.exists()) {
			
			if(getString(R.string.bupdate).equalsIgnoreCase("N")) {
				// Reuse the previously extracted version folder under the new version name
				File[] files = fVerRing.getParentFile().listFiles();
				if(files!=null&&files.length>0&&files[0].isDirectory())
					files[0].renameTo(fVerRing);
				
				files = fVerWall.getParentFile().listFiles();
				if(files!=null&&files.length>0&&files[0].isDirectory())
					files[0].renameTo(fVerWall);
			}
			// Checked again because the renames above can already supply both folders, in which
			// case nothing is extracted.
			if(!fVerRing.exists() || !fVerWall.exists()) {
				try {
					// When no earlier folder was reused, every version folder is wiped and all
					// .zip files found at the asset root are re-extracted.
					FileUtil.delFolder(fVerRing.getParent());
					FileUtil.delFolder(fVerWall.getParent());
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Extraction writes into "1.2.tmp" style siblings and renames them only after
				// every zip has been handled, so a version folder never shows up half filled.
				File fTmpRing = new File(fVerRing.getPath() + ".tmp");
				File fTmpWall = new File(fVerWall.getPath() + ".tmp");
				fTmpRing.mkdirs();
				fTmpWall.mkdirs();
				
				AssetManager mgr = getAssets();
				try {
					// Lists the asset root only; zip files in asset subfolders are not found.
					String files[] = mgr.list("");
					if(files!=null) {
						for(int i=0; i<files.length; i++) {
							String strEntry = files[i];
							if(strEntry.endsWith(".zip"))
								unZipFile(mgr, strEntry, fTmpRing, fTmpWall);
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
	 * Streams one asset zip. Entries whose names end in "mp3" go to dirRing and those ending in
	 * "jpg" go to dirWall; all others are skipped. For example, "a.mp3" with dirRing
	 * "/r/version/1.2.tmp" is written to "/r/version/1.2.tmp/a.mp3".
	 */
	private void unZipFile(AssetManager mgr, String strEntry, File dirRing, File dirWall) {
		BufferedOutputStream bos = null;
		FileOutputStream fos = null;
		InputStream inputStream = null;
		
		ZipInputStream zipInputStream = null;
		try {
			inputStream = mgr.open(strEntry);
			zipInputStream = new ZipInputStream(inputStream);
			
			ZipEntry zipEntry = null;
			while((zipEntry = zipInputStream.getNextEntry()) != null) {
				String strOutPath = "";
				if(zipEntry.getName().endsWith("mp3")) {
					// Adds a separator only when the path lacks one, so the entry name is joined
					// without doubling it.
					strOutPath = (dirRing.getAbsolutePath().endsWith(File.separator)?
							dirRing.getAbsolutePath():dirRing.getAbsolutePath()
							+File.separator) + zipEntry.getName();
				}else if(zipEntry.getName().endsWith("jpg")) {
					strOutPath = (dirWall.getAbsolutePath().endsWith(File.separator)?
							dirWall.getAbsolutePath():dirWall.getAbsolutePath()
							+File.separator) + zipEntry.getName();
				}else
					continue;
				// Any failure ends the whole zip, and the unfinished folders are removed so the next
				// launch extracts again.
				fos = new FileOutputStream(strOutPath);
				bos = new BufferedOutputStream(fos);
				int bufs = 0;
				byte[] buffer = new byte[4096];
				// read returns -1 at the end of the current entry, not the whole zip, so this loop
				// copies exactly one entry.
				while((bufs = zipInputStream.read(buffer)) != -1) {
					bos.write(buffer, 0, bufs);
				}
				bos.flush();
				// Each entry's output is closed before the next entry opens a new stream in the
				// same variables.
				bos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				// These are the .tmp folders passed in by unZipRes, so on any error the partial
				// output of every zip processed so far is removed.
				FileUtil.delFolder(dirRing.getAbsolutePath());
				FileUtil.delFolder(dirWall.getAbsolutePath());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}finally {
			if(bos!=null) {
				try {
					bos.close();
				} catch (IOException e) 
				{e.printStackTrace();}
			}
			// Closes the asset stream that the ZipInputStream reads from.
			if(inputStream!=null) {
				try {
					inputStream.close();
				} catch (IOException e) 
				{e.printStackTrace();}
			}
		}
	}
}
