/*
 * Gates app start on mounted external storage, then extracts the bundled media before handing over
 * to StartActivity. Without storage, onCreate shows a blocking dialog that ends the process. With
 * storage, it builds the app paths and starts UnZipTask, which runs unZipRes on a worker thread.
 * The task sends LOADING_BEGIN and LOADING_END to the handler, which shows the progress bar and at
 * the end launches StartActivity. Extracted mp3 and jpg files land in per-version ring and
 * wallpaper folders.
 */
package com.quarilio.popular;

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
	public final static int LOADING_BEGIN = 1051;
	public final static int LOADING_END = 1052;
	public final static int UPDATE_PERCENT = 1053;
	private Handler handler;
	private ProgressBar pgb;
	@Override
	public void onCreate(Bundle instate){
		super.onCreate(instate);
		setContentView(R.layout.splash);
		if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)){
			// The dialog cannot be cancelled, so its one button, which finishes the activity and
			// exits the process, is the only way out. No extraction starts in this branch.
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(getString(R.string.title_warning))
			.setMessage(getString(R.string.msg_nosdcard))
			.setPositiveButton(getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						SplashActivity.this.finish();
						System.exit(0);
					}})
			.setCancelable(false)
			.show();
		} else {
			pgb = (ProgressBar) findViewById(R.id.pgb);
			// The handler is created on the main thread, so its messages run there and may touch
			// pgb and start activities.
			handler = new Handler(){
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case LOADING_BEGIN:
						pgb.setVisibility(View.VISIBLE);
						break;		
					case LOADING_END:
						pgb.setVisibility(View.GONE);
						Intent starting = new Intent(SplashActivity.this,
								StartActivity.class);
						SplashActivity.this.startActivity(starting);
						SplashActivity.this.overridePendingTransition(R.anim.anim_in, R.anim.fade_out);
						// Finishing after startActivity takes the splash off the back stack, so
						// Back from StartActivity does not return here.
						SplashActivity.this.finish();
						break;
					default:
						break;
					}
				};
			};
			
			DefUtils.buildAppPaths(this.getApplicationContext());
			UnZipTask task = new UnZipTask();
			task.execute();
		}
	}
	
	private class UnZipTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected void onPreExecute() {
			handler.sendEmptyMessage(LOADING_BEGIN);
			super.onPreExecute();
		}
		@Override
		protected Object doInBackground(Object... params) {
			// Runs on a worker thread and returns null, since onPostExecute only needs to know the
			// work ended. unZipRes catches the exceptions of its own extraction steps.
			SplashActivity.this.unZipRes();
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
			msg.what = SplashActivity.UPDATE_PERCENT;
			msg.obj = values[0];
			super.onProgressUpdate(values);
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}	
	}
	
	// Prepares the ring and wallpaper folders of the current app version, extracting the bundled zips if needed
	private void unZipRes() {
		String strVer = DefUtils.getAppVersion(this.getApplicationContext());
		// Each app version gets its own folder under a shared version directory, so a new version
		// finds its folders missing and rebuilds them.
		String curVerRingPath = DefUtils.strRingPath+"version" + File.separator + strVer + File.separator;
		String curVerWallPath = DefUtils.strWallPath+"version" + File.separator + strVer + File.separator;
		File fRing = new File(curVerRingPath);
		File fWall = new File(curVerWallPath);
		if (!fRing.exists() || !fWall.exists()){
			// When the bupdate resource is N, an existing folder is reused: the first directory
			// listed in each version directory is renamed to the current version's path. If both
			// renames succeed, extraction is skipped.
			if (this.getString(R.string.bupdate).equalsIgnoreCase("N")) {
				File[] f = fRing.getParentFile().listFiles();
				if (f != null && f.length > 0){
					if (f[0].isDirectory()){
						f[0].renameTo(fRing);
					}
				}
				f = fWall.getParentFile().listFiles();
				if (f != null && f.length > 0){
					if (f[0].isDirectory()){
						f[0].renameTo(fWall);
					}
				}
			}
			// Reached when either folder is still absent. Deleting the whole version directories
			// clears older versions' folders and any partial renames before extracting fresh.
			if (!(fRing.exists() && fWall.exists())) {
				try {
					FileUtil.delFolder(fRing.getParent());
					FileUtil.delFolder(fWall.getParent());
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// new File drops the trailing separator, so each .tmp folder sits beside its
				// target in the same version directory. The version folder appears only through
				// the rename after the loop.
				File fTmpRing = new File(fRing.getPath() + ".tmp");
				File fTmpWall = new File(fWall.getPath() + ".tmp");
				fTmpRing.mkdirs();
				fTmpWall.mkdirs();
				
				AssetManager assetManager = getAssets();
				try {
					// Only zip files at the asset root are extracted. A failure removes the
					// unfinished folders, so the next start extracts again, and the splash still moves on.
					String files[] = assetManager.list("");
					if (files != null) {
						for (int i=0; i<files.length; i++){
							String file = files[i];
							if (file.endsWith(".zip")){
								unZipFile(assetManager,file, fTmpRing, fTmpWall);
							}
						}
					}
					// If unZipFile failed, it has already deleted the tmp folders. These renames
					// then find nothing, so the version folders stay absent until the next start.
					fTmpRing.renameTo(fRing);
					fTmpWall.renameTo(fWall);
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
	 * Streams one asset zip and sorts each entry by suffix: names ending in mp3 go to fRing, jpg
	 * to fWall, and anything else is skipped. Any exception deletes both target folders, including
	 * files from earlier zips, and is not rethrown.
	 */
	private void unZipFile(AssetManager am, String zipFileName, File fRing, File fWall) {
		BufferedOutputStream bos = null;
		InputStream i = null;
		try {
			ZipInputStream zis = null;
			i = am.open(zipFileName);
			zis = new ZipInputStream(i);
			ZipEntry zipentry = null;

			String filename = null;
			while ((zipentry = zis.getNextEntry()) != null) {
				if (zipentry.getName().endsWith("mp3")){
					// The entry name is appended as given, so an entry such as a/b.mp3 needs
					// folder a to exist under fRing; only the tmp folders themselves are created.
					filename = (fRing.getAbsolutePath().endsWith(File.separator) ? fRing.getAbsolutePath() : fRing.getAbsolutePath() + File.separator)
							+ zipentry.getName();
				} else if (zipentry.getName().endsWith("jpg")){
					filename = (fWall.getAbsolutePath().endsWith(File.separator) ? fWall.getAbsolutePath() : fWall.getAbsolutePath() + File.separator)
							+ zipentry.getName();
				} else {
					continue;
				}
					

				FileOutputStream fos = new FileOutputStream(filename);
				bos = new BufferedOutputStream(fos);

				byte[] buffer = new byte[4096];
				int count;

				// read returns -1 at the end of the current entry, not of the whole zip, so this
				// loop copies one entry. A 10000-byte entry is written as 4096, 4096 and 1808
				// bytes.
				while ((count = zis.read(buffer)) != -1)
					bos.write(buffer, 0, count);

				bos.flush();
				bos.close();
				// Clearing bos tells the finally block that this entry's stream is already closed.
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
			// Closes an output stream left open by an exception mid-entry, then the asset stream
			// under the ZipInputStream.
			if (bos != null)
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (i != null) {
				try {
					i.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
