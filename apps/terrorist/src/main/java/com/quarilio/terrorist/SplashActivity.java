/*
 * Shows a splash screen, then, if external storage is mounted, unpacks mp3 and jpg entries from
 * the app's bundled zip assets into per-version ring and wallpaper folders before opening
 * StartActivity. Without mounted storage, a dialog is shown whose OK button ends the process. The
 * unpacking runs in an AsyncTask whose pre- and post-execute hooks post messages to a Handler
 * built in onCreate; that Handler shows the progress bar, later hides it, starts the next activity
 * with a transition and finishes this one. unZipRes decides whether unpacking is needed and stages
 * output in temporary folders, calling unZipFile once per zip.
 */
package com.quarilio.terrorist;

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
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SplashActivity extends Activity {

	private ProgressBar pgb;
	private	 Handler handler;
	public static final int LOADING_BEGIN = 1051;
	public static final int LOADING_END = 1052;
	public static final int UPDATE_PERCENT = 1053;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);
		
		String externalStorageState = Environment.getExternalStorageState();
		// "mounted" is the value of Environment.MEDIA_MOUNTED; any other state takes the dialog
		// path and the app goes no further.
		if (!externalStorageState.equalsIgnoreCase("mounted"))
		{
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(getString(R.string.title_warning))
			.setMessage(getString(R.string.msg_nosdcard))
			.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	finish();
                	// finish only closes this activity; System.exit then ends the whole process.
                	System.exit(0);
                    }
                })
            .setCancelable(false)
            .show();

		} else{
			pgb = (ProgressBar) findViewById(R.id.pgb);
	        // The Handler is made in onCreate, before the task starts, because onPreExecute posts
	        // to it straight away; it handles LOADING_BEGIN and LOADING_END and ignores any other
	        // code.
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
	    				Intent mainIntent = new Intent(SplashActivity.this, StartActivity.class);
	    				SplashActivity.this.startActivity(mainIntent);
	    				SplashActivity.this.overridePendingTransition(R.anim.anim_in, R.anim.fade_out);
	    				SplashActivity.this.finish();
	    				break;
	    			default:
	    				break;
	    			}
	    		}
	    	};    	
	    	// Called before the task starts, ahead of unZipRes reading DefUtils.strRingPath and
	    	// strWallPath.
	    	DefUtils.buildAppPaths(getApplicationContext());
	    	UnZipTask task = new UnZipTask();
	    	task.execute((Object[]) null);
	        
		}   
    	
	}

	private class UnZipTask extends AsyncTask<Object, Object, Object>{
		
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
		// With version "1.2" and "/" as separator, this gives strRingPath + "version/1.2/".
		String curVerRingPath = DefUtils.strRingPath + "version"+File.separator+strVersion+File.separator;
		String curVerWallPath = DefUtils.strWallPath + "version"+File.separator+strVersion+File.separator;
		File fVerRing = new File(curVerRingPath);
		File fVerWall = new File(curVerWallPath);
		// Unpacking is skipped only when both folders for the current version already exist.
		if (!fVerRing.exists() || !fVerWall.exists()) {		
			if(getString(R.string.bupdate).equalsIgnoreCase("N")){
				// No resource update: reuse the previously extracted folder under the current version name
				File[] fSubs = fVerRing.getParentFile().listFiles();
		    	// Only the first entry returned by listFiles is reused, and only when it is a
		    	// directory.
		    	if(fSubs!=null && fSubs.length>0 && fSubs[0].isDirectory())
		    		fSubs[0].renameTo(fVerRing);			    	
		    	fSubs = fVerWall.getParentFile().listFiles();
		    	if(fSubs!=null && fSubs.length>0 && fSubs[0].isDirectory())
		    		fSubs[0].renameTo(fVerWall);
			}
			// Reached when an existing folder could not be renamed or none existed; wiping both
			// "version" parents also clears folders left by older versions.
			if (!(fVerRing.exists() && fVerWall.exists())) {
				try {
					FileUtil.delFolder(fVerRing.getParent());
					FileUtil.delFolder(fVerWall.getParent());
				} catch (Exception e) {
	    			e.printStackTrace();
	    		}
		    	// The zips below land in temporary folders, made after the parent "version" folders
		    	// are cleared. They get the version names only after the last zip, so an unpack that
		    	// is cut short is redone on the next start.
		    	File fTmpRing = new File(fVerRing.getPath() + ".tmp");
		    	File fTmpWall = new File(fVerWall.getPath() + ".tmp");
		    	fTmpRing.mkdirs();
		    	fTmpWall.mkdirs();   
		    	
		    	AssetManager assetManager = this.getAssets();
		    	try {
		    		String zipName="";
			    	// Every root asset name ending in ".zip" is unpacked into the same pair of
			    	// temp folders, so a later zip's entry with the same name overwrites an
			    	// earlier one.
			    	String[] arrZips = assetManager.list("");
			    	if(arrZips!=null){
			    		for(int i=0;i<arrZips.length;i++){
			    			zipName = arrZips[i];
			    			if(zipName.endsWith(".zip"))
			    				unZipFile(assetManager, zipName, fTmpRing, fTmpWall);
			    		}		    		
			    	}
			    	fTmpRing.renameTo(fVerRing);
			    	fTmpWall.renameTo(fVerWall);
				} catch (Exception e) {
					// This catch covers listing the assets and the renames; the temp folders are
					// removed and the version folders stay absent, so the next start tries again.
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
	 * Copies one zip asset's entries into fRing or fWall by name suffix and closes the streams it
	 * opened.
	 */
	private void unZipFile(AssetManager am, String assetsFile,File fRing, File fWall){
		ZipInputStream inZip = null;
	    InputStream isr = null;
	    OutputStream os = null;
	    ZipEntry zipEntry = null;
    	String strSavedPath = null;
		try {
			isr = am.open(assetsFile);
			inZip = new ZipInputStream(isr);
			
			// mp3 entries go to the ring folder, jpg entries to the wallpaper folder, others are skipped
			while((zipEntry = inZip.getNextEntry()) != null){
				// The test is on the bare suffix, so "song.mp3" matches; the entry name, including
				// any path part, is appended to the folder path as it stands.
				if(zipEntry.getName().endsWith("mp3")){
					strSavedPath = fRing.getAbsolutePath().endsWith(File.separator) 
							?fRing.getAbsolutePath()
							:fRing.getAbsolutePath()+File.separator; 
					strSavedPath += zipEntry.getName();
				}else if(zipEntry.getName().endsWith("jpg")){	
					strSavedPath = fWall.getAbsolutePath().endsWith(File.separator) 
							?fWall.getAbsolutePath()
							:fWall.getAbsolutePath()+File.separator;
					strSavedPath += zipEntry.getName();
				}else{
					continue;
				}
	    		
			    os = new FileOutputStream(strSavedPath); 
				BufferedOutputStream bos = new BufferedOutputStream(os);
				// read returns -1 at the end of the current entry, so each pass of the outer loop
				// copies one entry in 4096-byte chunks.
				byte data[] = new byte[4096];
				int count = -1;
				while((count = inZip.read(data)) != -1){
					bos.write(data, 0, count);
				}							
				bos.flush();
				// Closing bos also closes os; os still refers to the last entry's stream when the
				// finally block runs.
				bos.close();
			}
		} catch (Exception e) {
			// After this deletion, the renames in unZipRes find no temp folder, so the version
			// folders stay missing and the next start unpacks again.
			try {
				FileUtil.delFolder(fRing.getAbsolutePath());
				FileUtil.delFolder(fWall.getAbsolutePath());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}finally{
			if(os!=null){
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(isr!=null){
			   try {
				isr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			}
		}
	}
}
