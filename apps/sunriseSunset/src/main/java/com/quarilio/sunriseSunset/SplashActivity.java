/*
 * Shows a splash screen, unpacks bundled zip assets into per-version ring and wallpaper folders,
 * then opens StartActivity. onCreate builds a main-thread Handler: LOADING_BEGIN shows the
 * progress bar, and LOADING_END hides it, starts StartActivity and finishes. UnZipTask sends those
 * two messages before and after it calls unZipRes in the background. unZipRes does nothing when
 * both version folders already exist. Otherwise it extracts every archive through unZipFile into
 * ".tmp" folders and renames them into place. If external storage is not mounted, a dialog that
 * cannot be cancelled ends the process instead.
 */
package com.quarilio.sunriseSunset;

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

	public static final int LOADING_BEGIN = 1051;
	public static final int LOADING_END = 1052;
	public static final int UPDATE_PERCENT = 1053;

	private Handler handler;
	private ProgressBar pgb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);
		
		String stat = Environment.getExternalStorageState();
		// The files are extracted to external storage, so any state other than MEDIA_MOUNTED
		// (compared without regard to case) leads only to the exit dialog.
		if(!stat.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			 AlertDialog.Builder builder = new AlertDialog.Builder(
					 SplashActivity.this)
		    	.setIcon(R.drawable.icon)
		        .setTitle(getString(R.string.title_warning))
		        .setMessage(getString(R.string.msg_nosdcard));
		
		    builder.setPositiveButton(getString(R.string.btn_ok), 
		    		new DialogInterface.OnClickListener() {
		    	  
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            SplashActivity.this.finish();
		            System.exit(0);
		        }
		    })
		    .setCancelable(false)
		    .show();
		} else {

			pgb = (ProgressBar) findViewById(R.id.pgb);
			// The Handler is made on the main thread in onCreate, so the background task reaches
			// the progress bar and the activity switch only by sending messages here.
			handler = new Handler() {
	
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case LOADING_BEGIN:
						pgb.setVisibility(View.VISIBLE);
						break;
					case LOADING_END:
						pgb.setVisibility(View.GONE);
						Intent intent = new Intent(SplashActivity.this,
								StartActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.anim_in,
								R.anim.fade_out);
						finish();
						break;
					}
				}
			};
			
			// This must run before the task starts, because unZipRes builds its folders from
			// DefUtils.strRingPath and strWallPath.
			DefUtils.buildAppPaths(getApplicationContext());
			UnZipTask fillTask = new UnZipTask();
			fillTask.execute();
		}
	}
	
	private void unZipRes() {
		
		String strVer = DefUtils.getAppVersion(getApplicationContext());
		// The folder takes the form strRingPath + "version/" + strVer + "/", so each app version
		// gets its own subfolder under "version".
		String curVerRingPath = DefUtils.strRingPath+"version"+File.separator + strVer + File.separator;
		String curVerWallPath = DefUtils.strWallPath+"version"+File.separator + strVer + File.separator;
		File fVerRingPath = new File(curVerRingPath);
		File fVerWallPath = new File(curVerWallPath);

		// When both folders exist, this version is taken as already unpacked and nothing is
		// extracted.
		if(!fVerRingPath.exists() ||
				!fVerWallPath.exists()) {
			// When the bupdate string is "N", the first listed child of each "version" folder, if
			// it is a directory, is renamed to the current version's name. This reuses content
			// unpacked earlier instead of extracting it again.
			if(getString(R.string.bupdate).equalsIgnoreCase("N")) {
				File[] files = fVerRingPath.getParentFile().listFiles();
				if(files != null && files.length > 0) {
					if(files[0].isDirectory()) {
						files[0].renameTo(fVerRingPath);
					}
				}
				
				files = fVerWallPath.getParentFile().listFiles();
				if(files != null && files.length > 0) {
					if(files[0].isDirectory()) {
						files[0].renameTo(fVerWallPath);
					}
				}
			}
			// This is checked again because the renames may have supplied both folders. If either
			// is still missing, both whole "version" trees are deleted and rebuilt.
			if (!(fVerRingPath.exists() && fVerWallPath.exists())) {
				try {
						FileUtil.delFolder(fVerRingPath.getParent());
						FileUtil.delFolder(fVerWallPath.getParent());
				} catch (Exception e) {
						e.printStackTrace();
				}
				
				// The final folder names are only reached after every archive has been processed.
				// A run stopped partway therefore leaves only ".tmp" folders behind.
				File fTmpRing = new File(fVerRingPath.getPath() + ".tmp");
				File fTmpWall = new File(fVerWallPath.getPath() + ".tmp");
				fTmpRing.mkdirs();
				fTmpWall.mkdirs();
				
				AssetManager amMngr = getAssets();
				try {
					// An empty path lists the asset root. Every ".zip" there is unpacked into the
					// same two folders.
					String[] zipNames = amMngr.list("");
					if(zipNames != null) {
						for (int i = 0; i < zipNames.length; i++) { 
							String strZipName = zipNames[i];
							if(strZipName.endsWith(".zip")) {
								unZipFile(amMngr,strZipName,
										fTmpRing,fTmpWall);
							}
						}
					}
					fTmpRing.renameTo(fVerRingPath);
					fTmpWall.renameTo(fVerWallPath);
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
	 * Entries whose names end in "mp3" go to fRing and those ending in "jpg" go to fWall; all
	 * others are skipped. A separator is added only if the folder path lacks one, so "a.mp3" lands
	 * at fRing's path + "/a.mp3".
	 */
	private void unZipFile(AssetManager am,String strZipPath, 
			File fRing,File fWall){
		InputStream isr = null;
		BufferedOutputStream dest = null;
		try {
			isr = am.open(strZipPath);
			ZipInputStream zis = new ZipInputStream(isr);
			ZipEntry entry;
			while((entry = zis.getNextEntry()) != null) {
				String strTarget = "";
				if(entry.getName().endsWith("mp3")) {
					strTarget = (fRing.getAbsolutePath().endsWith(File.separator) ?
					fRing.getAbsolutePath() : (fRing.getAbsolutePath() + File.separator)) 
					+ entry.getName();
				} else if(entry.getName().endsWith("jpg")) {
					strTarget = (fWall.getAbsolutePath().endsWith(File.separator) ? 
							fWall.getAbsolutePath() : (fWall.getAbsolutePath() + File.separator)) 
							+ entry.getName();
				} else {
					continue;
				}

				FileOutputStream fos = new FileOutputStream(strTarget);
				dest = new BufferedOutputStream(fos);
				byte data[] = new byte[4096];
				int count = 0;
				// read returns -1 at the end of the current entry, not the whole archive, so this
				// loop copies exactly one entry.
				while ((count = zis.read(data)) != -1) {
					dest.write(data, 0, count);
				}
				dest.flush();
				dest.close();
				// Setting dest to null marks it closed, so the finally block only closes a stream
				// left open by a failure.
				dest = null;
			}
			
		} catch (Exception e) {
			// Any failure deletes both target folders, including files from earlier archives. The
			// later rename in unZipRes then has no folder to move.
			try {
				FileUtil.delFolder(fRing.getAbsolutePath());
				FileUtil.delFolder(fWall.getAbsolutePath());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} finally {
			// Closes the stream of an entry left open when an error stopped its write.
			if(dest != null) {
				try {
					dest.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if(isr != null) {
				try {
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker thread.
	 * unZipRes handles its own deletion and asset-read exceptions, so LOADING_END follows once it
	 * returns.
	 */
	private class UnZipTask extends AsyncTask {
		@Override
		protected void onPreExecute() {
			handler.sendEmptyMessage(LOADING_BEGIN);
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {
			unZipRes(); // unpack the bundled ring and wallpaper archives for this version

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
}
