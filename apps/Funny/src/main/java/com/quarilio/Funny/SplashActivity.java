/*
 * Shows a splash screen and, when external storage is mounted, unpacks the mp3 and jpg files in
 * the asset zips into ringtone and wallpaper folders named after the app version, then opens
 * StartActivity. onCreate creates a Handler and starts UnZipTask. The task posts LOADING_BEGIN
 * before its work and LOADING_END after it, so the progress bar shows while unZipRes runs on a
 * background thread. The handler then switches screens on the main thread. unZipRes extracts into
 * .tmp folders and renames them into place, and unZipFile copies the entries of one archive.
 */
package com.quarilio.Funny;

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

public class SplashActivity extends  Activity {
	private ProgressBar pgb;
	/**
	 * Values for Message.what read in handleMessage: LOADING_BEGIN shows the progress bar and
	 * LOADING_END leaves for StartActivity.
	 */
	public static final int LOADING_BEGIN = 1051;
	public static final int LOADING_END = 1052;
	public static final int UPDATE_PERCENT = 1053;
	private Handler handler;
	
	/**
	 * 设置闪屏的界面
	 */
    @Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);  
		setContentView(R.layout.splash);
		String ss = Environment.getExternalStorageState(); //判断SDcard卡
		// Without mounted storage nothing is extracted; the dialog cannot be cancelled, so its OK
		// button, which finishes the activity and ends the process, is the only way out.
		if(!ss.equalsIgnoreCase(Environment.MEDIA_MOUNTED)){
			new AlertDialog.Builder(SplashActivity.this)  
			.setIcon(R.drawable.icon)
			.setTitle(getString(R.string.title_warning))
			.setMessage(getString(R.string.msg_nosdcard))
			.setPositiveButton(getString(R.string.btn_ok), 
					new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){
				SplashActivity.this.finish();
				System.exit(0);
				}
			})
			.setCancelable(false)
	        .show();
		}else{
		   pgb=(ProgressBar) findViewById(R.id.pgb);
		   // The handler is created on the main thread, so messages from the task's callbacks run
		   // handleMessage there, where views may be touched.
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
						 // Finishing right after starting StartActivity removes the splash from
						 // the back stack.
						 Intent intent=new Intent(SplashActivity.this,StartActivity.class);
						 startActivity(intent);
					     overridePendingTransition(R.anim.anim_in, R.anim.fade_out);
						 SplashActivity.this.finish();
					break;
					default:
					break;
				  }
				}
				    
				};
				// Runs before the task, ahead of unZipRes reading DefUtils.strRingPath and
				// strWallPath.
				DefUtils.buildAppPaths(getApplicationContext());
				UnZipTask task = new UnZipTask();
	            task.execute();
		}
	}
    private void unZipRes() { //    解  压  
    	String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// With version string 1.2, ringtones go to strRingPath + "version/1.2/", so each new app
		// version gets a fresh folder and extraction runs again.
		String curVerRingPath = DefUtils.strRingPath + "version" +File.separator+strVersion+File.separator;//音乐存放目录
		String curVerWallPath = DefUtils.strWallPath + "version" +File.separator+strVersion+File.separator;//图片存放目录
		File fVerRing = new File( curVerRingPath );
		File fVerWall = new File( curVerWallPath );
		if( !(fVerRing.exists() && fVerWall.exists()) ){
			// With bupdate set to "N", existing content is kept: the first subdirectory under
			// "version" is renamed to the current version, and extraction follows only if a
			// versioned folder is still missing afterwards. Only fSubs[0]
			// is considered, so with several older folders, which one moves depends on the
			// listFiles order.
			if( getString(R.string.bupdate).equalsIgnoreCase("N") ){
				File[] fSubs = fVerRing.getParentFile().listFiles();
				if( fSubs!=null && fSubs.length>0 && fSubs[0].isDirectory() ){
					fSubs[0].renameTo( fVerRing );
				}
				fSubs = fVerWall.getParentFile().listFiles();
				if( fSubs!=null && fSubs.length>0 && fSubs[0].isDirectory() ){
					fSubs[0].renameTo( fVerWall );
				}
			}
			if( !(fVerRing.exists() && fVerWall.exists()) ){
				try {
					// Deleting the parent "version" folders drops the files of every older version
					// before extracting anew.
					FileUtil.delFolder(fVerRing.getParent());
					FileUtil.delFolder(fVerWall.getParent());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Files are written to sibling .tmp folders and renamed to the versioned names
				// only after all archives are processed, so a run cut short leaves no versioned
				// folder and is retried at the next launch.
				File fTmpRing = new File(fVerRing.getPath() + ".tmp");
				File fTmpWall = new File(fVerWall.getPath() + ".tmp");
				fTmpRing.mkdirs();
				fTmpWall.mkdirs();
				/* 基于 assets 的压缩文件名 */
				AssetManager assetManager = getAssets();  
				try {
					// Every .zip at the assets root is unpacked into the same two folders, so
					// entries with the same name in different archives overwrite each other in
					// listing order.
					String zippaths[] = assetManager.list( "" ); //获得assets文件夹下的所有文件名
					if( zippaths!=null ){
						for( int index = 0; index<zippaths.length; ++index ){
							String strEntry = zippaths[index];
							if( strEntry.endsWith(".zip") ){
								unZipFile( assetManager, strEntry, fTmpRing, fTmpWall );
							}
						}
					}
					fTmpRing.renameTo(fVerRing);
					fTmpWall.renameTo(fVerWall);
				}  catch  (Exception e) {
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
     * Writes an entry ending in mp3 to fRing and one ending in jpg to fWall under its entry name,
     * e.g. "song.mp3" becomes fRing + "/song.mp3", and skips all others. On an error both folders
     * are deleted, so unZipRes has nothing to rename.
     */
    private void unZipFile(AssetManager am, String zippath, File fRing, File fWall){
    	BufferedOutputStream bos = null;
    	InputStream fis = null;
    	try {
    		fis = am.open( zippath );
			ZipInputStream zis = new ZipInputStream( fis );
			ZipEntry zipEntry = null;
			String  strPathName;
			while( (zipEntry=zis.getNextEntry())!=null ){
				strPathName = null;
				if( zipEntry.getName().endsWith( "mp3" ) ){
					strPathName = (fRing.getAbsolutePath().endsWith(File.separator) ? fRing.getAbsolutePath() : (fRing.getAbsolutePath()+File.separator))+zipEntry.getName();
				}
				else if( zipEntry.getName().endsWith( "jpg" ) ){
					strPathName = (fWall.getAbsolutePath().endsWith(File.separator) ? fWall.getAbsolutePath() : (fWall.getAbsolutePath()+File.separator))+zipEntry.getName();
				}else{
					continue;
				}
				FileOutputStream fos = new FileOutputStream(strPathName);
				bos = new BufferedOutputStream( fos );
				byte[] buf = new byte[4096];
				// zis.read returns -1 at the end of the current entry, not of the whole archive,
				// so this loop copies one entry before getNextEntry moves on.
				for( int len; (len=zis.read(buf))!=-1; ){
					bos.write(buf, 0, len);
				}
				bos.flush();
				bos.close();
				bos = null;
			}
		} catch (Exception e) {
			try {
				FileUtil.delFolder(fRing.getAbsolutePath());
				FileUtil.delFolder(fWall.getAbsolutePath());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} finally{
			// Only the stream of an entry interrupted by an error can still be open here.
			if(bos!=null) {
				try{
					bos.close();
			    }catch (IOException e) {
			    
			    		e.printStackTrace();
				    }
			}
			if(fis!=null) {
				try {
					fis.close();
			    }catch (IOException e) {
			    
			    		e.printStackTrace();
				    }
			}
		}
	}
    /**
     * Runs once from onCreate: onPreExecute and onPostExecute run on the main thread around
     * doInBackground, which does the extraction off it.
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
			// Sent once unZipRes returns, including after failed extraction, so the app always
			// moves on to StartActivity.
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
