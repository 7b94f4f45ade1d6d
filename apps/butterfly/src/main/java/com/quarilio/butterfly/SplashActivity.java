/*
 * Splash screen that unpacks the bundled zip assets into per-version ring and wallpaper folders
 * before the app's main screen opens. If external storage is not mounted, a warning that cannot be
 * cancelled is shown and its OK button ends the process. Otherwise the app paths are built and
 * UnZipTask runs: it posts LOADING_BEGIN to the handler, runs unZipRes off the main thread, then
 * posts LOADING_END, which hides the progress bar and opens StartActivity. unZipRes extracts only
 * when the current version's folders are missing, so later launches skip the work.
 */
package com.quarilio.butterfly;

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
	 * Message codes for the handler; only LOADING_BEGIN and LOADING_END have cases there.
	 */
	public static final int LOADING_BEGIN=0x41b;
	public static final int LOADING_END=0x41c;
	public static final int UPDATE_PERCENT=0x41d;
	private ProgressBar pgb;
	private Handler handler;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		// The assets are unpacked to external storage, so nothing can proceed without mounted
		// media.
		final String state =Environment.getExternalStorageState();
		if(state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)){
			pgb=(ProgressBar)findViewById(R.id.pgb);
			handler=new Handler(){

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch(msg.what){
					case LOADING_BEGIN:
						pgb.setVisibility(View.VISIBLE);
						break;
					case LOADING_END:
						pgb.setVisibility(View.GONE);
						Intent intent=new Intent(SplashActivity.this,StartActivity.class);
						SplashActivity.this.startActivity(intent);
						SplashActivity.this.overridePendingTransition(R.anim.anim_in, R.anim.fade_out);
						// Finishing removes the splash from the back stack, so Back from
						// StartActivity does not return here.
						SplashActivity.this.finish();
						break;
					}
				}
				
			};
			
			// Called before the task starts, because unZipRes builds its folders from
			// DefUtils.strRingPath and DefUtils.strWallPath.
			DefUtils.buildAppPaths(getApplicationContext());		
			new UnZipTask().execute();
		}else{
			AlertDialog.Builder alert=new AlertDialog.Builder(SplashActivity.this)
			.setIcon(R.drawable.icon)
			.setTitle(getString(R.string.title_warning))
			.setMessage(getString(R.string.msg_nosdcard));
			alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SplashActivity.this.finish();
					System.exit(0);
				}
			}).setCancelable(false).show();
		}
	}
	
    private void unZipRes(){		
		//检查默认文件状态
    	String strVersion=DefUtils.getAppVersion(getApplicationContext());
		// With a version string of "2.1", the ring folder is strRingPath + "version/2.1/";
		// extraction is skipped only when both this folder and the wallpaper one exist.
		String curVerRingPath=DefUtils.strRingPath+"version"+File.separator+strVersion+File.separator;
		String curVerWallPath=DefUtils.strWallPath+"version"+File.separator+strVersion+File.separator;
		File fVerRing=new File(curVerRingPath);
		File fVerWall=new File(curVerWallPath);
		if(!fVerRing.exists()||!fVerWall.exists()){
    		// When bupdate is "N", the first entry listFiles returns under "version", if it is a
    		// folder, is renamed to the current version, so an earlier extraction is reused
    		// instead of redone.
    		if(getString(R.string.bupdate).equalsIgnoreCase("N")){
    			File[] fSubs=fVerRing.getParentFile().listFiles();
    			if (fSubs!=null && fSubs.length>0) {
    				if(fSubs[0].isDirectory()){
    					fSubs[0].renameTo(fVerRing);
    				}
    			}
    			fSubs=fVerWall.getParentFile().listFiles();
    			if (fSubs!=null && fSubs.length>0) {
    				if(fSubs[0].isDirectory()){
    					fSubs[0].renameTo(fVerWall);
    				}
    			}
    		}
    		// If the folders are still missing, both whole "version" folders are deleted. Files go
    		// into ".tmp" sibling folders that are renamed into place only at the end, so an
    		// unfinished run never leaves a current-version folder behind.
    		if (!(fVerRing.exists() && fVerWall.exists())) {
    			try{
    				FileUtil.delFolder(fVerRing.getParent());
    				FileUtil.delFolder(fVerWall.getParent());
    			}catch(Exception ex){
    				ex.printStackTrace();
    			}
    			//释放文件
    			File fTmpRing = new File(fVerRing.getPath() + ".tmp");
    			File fTmpWall = new File(fVerWall.getPath() + ".tmp");
    			fTmpRing.mkdirs();
    			fTmpWall.mkdirs();
    			final AssetManager assetManager=getAssets();
    			String[] arrZips;
    			try {
    				// Only top-level asset names ending in ".zip" are unpacked, and each zip feeds
    				// both temporary folders.
    				arrZips=assetManager.list("");
    				if(arrZips!=null){
    					for(int i=0;i<arrZips.length;i++){
    						String strEntry=arrZips[i];
    						if(strEntry.endsWith(".zip")){
    							unZipFile(assetManager, strEntry, fTmpRing, fTmpWall);
    						}
    					}
    				}
    				fTmpRing.renameTo(fVerRing);
    				fTmpWall.renameTo(fVerWall);
    			} catch (Exception e1) {
    				// A failure while listing or renaming deletes the temporary folders, so no
    				// partial result survives.
    				try {
    					FileUtil.delFolder(fTmpRing.getAbsolutePath());
    					FileUtil.delFolder(fTmpWall.getAbsolutePath());
    				} catch (Exception e2) {
    					e2.printStackTrace();
    				}
    			} 
    		}  		
		}
	}
	
	// Extracts mp3 entries into the ring folder and jpg entries into the wallpaper folder
	private void unZipFile(final AssetManager am,final String strEntry,final File fRing,final File fWall){
		BufferedOutputStream bos=null;
		InputStream isr=null;
		try {
			isr=am.open(strEntry);
			ZipInputStream zis=new ZipInputStream(isr);
			ZipEntry zipEntry;
			int count;
			while((zipEntry=zis.getNextEntry())!=null){
				String strTarget="";
				// Entries are sorted by name suffix alone; anything other than mp3 or jpg is
				// skipped.
				if(zipEntry.getName().endsWith("mp3")){
					// A separator is added only when the path lacks a trailing one, e.g.
					// ".../2.1.tmp" gives ".../2.1.tmp/a.mp3".
					strTarget=(fRing.getAbsolutePath().endsWith(File.separator)?fRing.getAbsolutePath():fRing.getAbsolutePath()+File.separator)+zipEntry.getName();
				}else if(zipEntry.getName().endsWith("jpg")){
					strTarget=(fWall.getAbsolutePath().endsWith(File.separator)?fWall.getAbsolutePath():fWall.getAbsolutePath()+File.separator)+zipEntry.getName();
				}else{continue;}
				FileOutputStream fos=new FileOutputStream(strTarget);
				bos=new BufferedOutputStream(fos);
				byte[] buffer=new byte[4096];
				// read returns -1 at the end of the current entry, not of the archive, so each
				// file gets only its own entry's bytes.
				while((count=zis.read(buffer))!=-1){
					bos.write(buffer, 0, count);
				}
				bos.flush();
				bos.close();
				// Nulled so the finally block closes only a stream that an exception left open.
				bos=null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				// On any error both target folders, i.e. the ".tmp" ones, are deleted. unZipRes's
				// renames then find nothing, and the version folders stay missing, so extraction
				// is retried next launch.
				FileUtil.delFolder(fRing.getAbsolutePath());
				FileUtil.delFolder(fWall.getAbsolutePath());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}finally{
			if(bos!=null){
				try {
					bos.close();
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
	
    private class UnZipTask extends AsyncTask<Object, Object, Object>{
    	
		@Override
		protected void onPreExecute() {
			// Runs on the main thread and shows the progress bar through the handler.
			handler.sendEmptyMessage(LOADING_BEGIN);
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Runs on a worker thread; unZipRes touches only files, never views.
			unZipRes();
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Posted whether or not extraction succeeded, so the app still moves on to
			// StartActivity.
			handler.sendEmptyMessage(LOADING_END);
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			Message msg=new Message();
			msg.what=UPDATE_PERCENT;
			msg.obj=values[0];
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

    }
}
