/*
 * On launch, checks that external storage is mounted, and if it is not, a dialog that cannot be
 * cancelled ends the process. Otherwise it builds the app paths and runs UnZipTask, which unpacks
 * mp3 and jpg entries from zip assets into version-named ring and wallpaper folders on a
 * background thread. The task brackets that work with LOADING_BEGIN and LOADING_END messages to
 * handler, and LOADING_END hides the progress bar, opens StartActivity and finishes this activity.
 * handler must be assigned before the task starts, because onPreExecute uses it.
 */
package com.quarilio.space;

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
	 * Message codes for handler, and only LOADING_BEGIN and LOADING_END are acted on.
	 */
	public static final int LOADING_BEGIN = 1051;
	public static final int LOADING_END = 1052;
	public static final int UPDATE_PERCENT = 1053;
	private ProgressBar pgb;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		String state = Environment.getExternalStorageState();
		// A read-only or removed card fails this check, since only the mounted state passes.
		if (!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(getString(R.string.title_warning))
					.setMessage(getString(R.string.msg_nosdcard))
					.setPositiveButton(getString(R.string.btn_ok),new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SplashActivity.this.finish();
							// finish alone would only close the activity, so exit(0) stops the
							// whole process.
							System.exit(0);
						}
					}).setCancelable(false).show();
		} else {
			pgb = (ProgressBar) findViewById(R.id.pgb);
			// The handler is created on the main thread, so handleMessage runs on the UI thread,
			// where the view and activity changes are allowed.
			handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case LOADING_BEGIN:
						pgb.setVisibility(View.VISIBLE);
						break;
					case LOADING_END:
						pgb.setVisibility(View.GONE);
						Intent intent = new Intent(SplashActivity.this, StartActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.anim_in, R.anim.fade_out);
						SplashActivity.this.finish();
						break;
					default:
						break;
					}
				}
			};
			// Must run before the task, because unZipRes reads DefUtils.strRingPath and
			// strWallPath.
			DefUtils.buildAppPaths(getApplicationContext());
			UnZipTask task = new UnZipTask();
			task.execute();
		}
	}
	/**
	 * onPreExecute and onPostExecute run on the UI thread around doInBackground, which does the
	 * unpacking off it.
	 */
	private class UnZipTask extends AsyncTask{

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
			// unZipRes catches its own setup exceptions, so this is reached after those failures
			// too, and the app still moves on.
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
	 * Assigned only in the mounted branch of onCreate.
	 */
	private Handler handler;
	private void unZipRes(){
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// If strRingPath is /x/ring/ and the version is 2.0, this gives /x/ring/version/2.0/,
		// whose parent is the version folder that holds every version's copy.
		String curVerRingPath = DefUtils.strRingPath +"version"+File.separator+strVersion+File.separator;
		String curVerWallPath = DefUtils.strWallPath +"version"+File.separator+strVersion+File.separator;
		File fVerRing=new File(curVerRingPath);
		File fVerWall=new File(curVerWallPath);
		// Setup is skipped only when both current-version folders already exist.
		if (!fVerRing.exists() || !fVerWall.exists()){// copy res
			// With bupdate "N", assets are unpacked only if no old folder is reused. The first listed subfolder of each version
			// folder is renamed to the current version. listFiles gives no order guarantee, and
			// only entry 0 is tried.
			if (getString(R.string.bupdate).equalsIgnoreCase("N")){
				// reuse the existing resource folder under the current version name
				File[] fSubs = fVerRing.getParentFile().listFiles();
				if (fSubs!=null&&fSubs.length>0&&fSubs[0].isDirectory()){
					fSubs[0].renameTo(fVerRing);
				}
				fSubs = fVerWall.getParentFile().listFiles();
				if (fSubs!=null&&fSubs.length>0&&fSubs[0].isDirectory()){
					fSubs[0].renameTo(fVerWall);
				} 
			}
			// Checked again because the renames above may have supplied both folders. If either is
			// still missing, both whole version folders are wiped and rebuilt.
			if (!(fVerRing.exists() && fVerWall.exists())) {
				try {
					FileUtil.delFolder(fVerRing.getParent());
					FileUtil.delFolder(fVerWall.getParent());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Temporary folders are made after the delete, because unZipFile writes directly
				// into them; they get the version names after the last zip.
				File fTmpRing = new File(fVerRing.getPath() + ".tmp");
				File fTmpWall = new File(fVerWall.getPath() + ".tmp");
				fTmpRing.mkdirs();
				fTmpWall.mkdirs();
				
				AssetManager assetManager = getAssets();
				String resPrefix="";
				try {
					// Only asset names ending in .zip are unpacked, in listed order, all into the
					// same two temporary folders.
					String[] arrZips = assetManager.list(resPrefix);
					if (arrZips!=null){
						for (int index = 0, isize=arrZips.length;index<isize;index++){
							String strEntry=arrZips[index];
							if(strEntry.endsWith(".zip")){
								unZipFile(assetManager,strEntry,fTmpRing,fTmpWall);
							}
						}
					}
					// Reached only when the loop ends without an exception escaping into this try.
					fTmpRing.renameTo(fVerRing);
					fTmpWall.renameTo(fVerWall);
				} catch (Exception e) {
					e.printStackTrace();
					// remove the unfinished folders so setup runs again on the next launch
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
	 * Streams one zip asset. Entry names ending in mp3 (case-sensitive, no dot required) go under
	 * fRing and those ending in jpg go under fWall, joined to the folder path, which gets a
	 * separator only if it lacks one. Any other entry is skipped.
	 */
	private void unZipFile(AssetManager am, String strEntry, File fRing, File fWall){
		BufferedOutputStream bos = null;
		InputStream inputStream = null;
		try{
			inputStream = am.open(strEntry);
			ZipInputStream zis = new ZipInputStream(inputStream);
			ZipEntry zipEntry;
			while((zipEntry = zis.getNextEntry())!=null){
				String strTarget=null;
				if (zipEntry.getName().endsWith("mp3")){
					strTarget = (fRing.getAbsolutePath().endsWith(File.separator)?fRing.getAbsolutePath():fRing.getAbsolutePath()+File.separator)+zipEntry.getName();
				}else if (zipEntry.getName().endsWith("jpg")){
					strTarget = (fWall.getAbsolutePath().endsWith(File.separator)?fWall.getAbsolutePath():fWall.getAbsolutePath()+File.separator)+zipEntry.getName();
				}else{
					continue;
				}
				// Each entry gets its own stream, closed and nulled before the next, so finally
				// only closes one left open by a failure.
				FileOutputStream fos = new FileOutputStream(strTarget);
				bos = new BufferedOutputStream(fos);
				byte[] buffer = new byte[4096];
				int bytesRead;
				// read returns -1 at the end of the current entry, not of the whole zip.
				while((bytesRead = zis.read(buffer)) != -1){
					bos.write(buffer, 0, bytesRead);
				}
				bos.flush();
				bos.close();
				bos = null;
			}
		}catch (Exception e){
			try {
				// Both target folders are deleted and the exception is not rethrown, so unZipRes
				// goes on with the next zip.
				FileUtil.delFolder(fRing.getAbsolutePath());
				FileUtil.delFolder(fWall.getAbsolutePath());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}finally{
			if (bos!=null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inputStream!=null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
