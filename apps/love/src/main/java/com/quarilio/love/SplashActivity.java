/*
 * Splash screen that, when external storage is mounted, unpacks zip archives bundled as assets
 * into per-version ring and wallpaper folders and then opens StartActivity. onCreate either shows
 * a blocking dialog that exits the process, or builds the app paths and starts UnZipTask. The task
 * posts LOADING_BEGIN to the main-thread handler, runs unZipRes in the background, then posts
 * LOADING_END. On that message the handler hides the progress bar, starts StartActivity and
 * finishes this screen.
 */
package com.quarilio.love;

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
	/**
	 * Message codes read by the handler's switch: LOADING_BEGIN shows the progress bar and
	 * LOADING_END leaves for StartActivity.
	 */
	public static final int LOADING_BEGIN = 0x41b;
	public static final int LOADING_END = 0x41c;
	public static final int UPDATE_PERCENT = 0x41d;
	private Handler handler;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
		String extroStorageState = Environment.getExternalStorageState();
		// Without mounted external storage, only a non-cancelable dialog is shown. Its button
		// finishes the activity and exits the process, so no unpacking starts.
		if (!extroStorageState.equalsIgnoreCase(android.os.Environment.MEDIA_MOUNTED)) {
			AlertDialog.Builder build = new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon).setTitle(getString(R.string.title_warning))
			.setMessage(getString(R.string.msg_nosdcard));
			build.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {	
					finish();
					System.exit(0);
				}
			}).setCancelable(false).show();
		}
		else {
			pgb = (ProgressBar) this.findViewById(R.id.pgb);
			// Created in onCreate, so it is bound to the main thread's looper and its view changes
			// run there. It must exist before UnZipTask.onPreExecute posts to it.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch(msg.what) {
					case SplashActivity.LOADING_BEGIN:
						pgb.setVisibility(View.VISIBLE);
						break;
					case SplashActivity.LOADING_END: {
						pgb.setVisibility(View.GONE);
						Intent intent = new Intent(SplashActivity.this, StartActivity.class);
						SplashActivity.this.startActivity(intent);
						SplashActivity.this.overridePendingTransition(R.anim.anim_in, R.anim.fade_out);
						SplashActivity.this.finish();
						break;}
					}
				}
			};
			
			// Runs before the task starts, because unZipRes builds its folders from
			// DefUtils.strRingPath and strWallPath.
			DefUtils.buildAppPaths(getApplicationContext());
			UnZipTask unZip = new UnZipTask();
			unZip.execute();
		}
		
	}
	
	private void unZipRes() {
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// With version 1.2, the ring folder is strRingPath + "version/1.2/". A different app
		// version gets a new folder name, so the resources unpack again.
		String curVerRingPath = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;
		String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
		
		File fVerRing = new File(curVerRingPath);
		File fVerWall = new File(curVerWallPath);
		// Work is skipped only when both the ring and the wallpaper version folders already exist.
		if (!fVerRing.exists() || !fVerWall.exists()) {
			//check if exist the old directory
			if (getString(R.string.bupdate).equalsIgnoreCase("N")) {
				File[] fSubs = fVerRing.getParentFile().listFiles();
				if (fSubs != null && fSubs.length > 0 && fSubs[0].isDirectory()) {
					fSubs[0].renameTo(fVerRing);
				}
				fSubs = fVerWall.getParentFile().listFiles();
				if (fSubs != null && fSubs.length > 0 && fSubs[0].isDirectory()) {
					fSubs[0].renameTo(fVerWall);
				}
			}
			// If either folder is still missing, both "version" parents are cleared and everything
			// is unpacked again, so old and new files are never mixed.
			if (!(fVerRing.exists() && fVerWall.exists())) {
				try {
					FileUtil.delFolder(fVerRing.getParent());
					FileUtil.delFolder(fVerWall.getParent());
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Files are written to sibling folders such as version/1.2.tmp and renamed to
				// version/1.2 only after the loop. A run that stops partway therefore leaves no
				// folder that passes the exists check.
				File fTmpRing = new File(fVerRing.getPath() + ".tmp");
				File fTmpWall = new File(fVerWall.getPath() + ".tmp");
				fTmpRing.mkdirs();
				fTmpWall.mkdirs();
				
				AssetManager assetManager = getAssets();
				try {
					// list("") returns the top-level asset names, and only those ending in ".zip"
					// are unpacked.
					String[] arrZips = assetManager.list("");
					if (arrZips != null) {
						for (int index = 0; index < arrZips.length; ++index) {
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
	}
	
	/**
	 * Entries ending in "mp3" go to the ring folder, entries ending in "jpg" go to the wallpaper
	 * folder, and all others are skipped. Entry names are appended as they are, so a name with a
	 * subpath needs that directory to exist. Any exception stops this zip
	 * and removes the unfinished folders, so the next start unpacks again.
	 */
	private void unZipFile(AssetManager am, String strEntry, File fRing, File fWall) {
		BufferedOutputStream bos = null;
		InputStream isr = null;
		try {
			isr = am.open(strEntry);
			ZipInputStream zis = new ZipInputStream(isr);
			ZipEntry zipEntry = null;
			String strTarget = null;
			while ((zipEntry = zis.getNextEntry()) != null) {
				if (zipEntry.getName().endsWith("mp3")) {
					// A separator is added only when the path lacks one, e.g. /x/ring + "/" +
					// a.mp3.
					strTarget = (fRing.getAbsolutePath().endsWith(File.separator) ? fRing.getAbsolutePath() : fRing.getAbsolutePath() + File.separator) + zipEntry.getName();
				}
				else if (zipEntry.getName().endsWith("jpg")) {
					strTarget = (fWall.getAbsolutePath().endsWith(File.separator) ? fWall.getAbsolutePath() : fWall.getAbsolutePath() + File.separator) + zipEntry.getName();
				}
				else {
					continue;
				}
				
				FileOutputStream fos = new FileOutputStream(strTarget);
				bos = new BufferedOutputStream(fos);
				byte[] buffer = new byte[4096];
				int readCount = 0;
				// ZipInputStream returns -1 at the end of the current entry, not the whole
				// archive, so each entry is copied separately.
				while ((readCount = zis.read(buffer)) != -1) {
					bos.write(buffer, 0, readCount);
				}
				bos.flush();
				bos.close();
				// Set to null after closing, so the finally block closes only a stream left open
				// by an exception.
				bos = null;
			}
		} catch (Exception e) {
			try {
				FileUtil.delFolder(fRing.getAbsolutePath());
				FileUtil.delFolder(fWall.getAbsolutePath());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		finally {
			if (bos != null) try {bos.close();} catch(IOException e) {e.printStackTrace();}
			if (isr != null) try {isr.close();} catch (IOException e) {e.printStackTrace();}
		}
	}
	
	/**
	 * Runs unZipRes off the main thread. onPreExecute and onPostExecute run on the main thread and
	 * bracket the work with the two handler messages.
	 */
	private class UnZipTask extends AsyncTask {

		@Override
		protected void onPreExecute() {
			handler.sendEmptyMessage(SplashActivity.LOADING_BEGIN);
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {
			unZipRes();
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
