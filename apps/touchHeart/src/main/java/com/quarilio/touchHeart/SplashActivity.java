/*
 * Shows a splash screen while a background task copies ringtone and wallpaper files out of zip
 * archives bundled in the assets onto external storage, then fetches an ads list, then opens
 * StartActivity. If external storage is not mounted, a dialog that cannot be cancelled ends the
 * process instead. The task posts LOADING_BEGIN before its work and LOADING_END after it, and the
 * handler built in onCreate shows the progress bar on the first and hands over to the next screen
 * on the second. Extracted files go into a folder named for the app version, so a later launch of
 * the same version skips unpacking. The ads lines end up in the static mAdsList.
 */
package com.quarilio.touchHeart;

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
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.quarilio.utils.DefUtils;
import com.quarilio.utils.Download;
import com.quarilio.utils.FileUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SplashActivity extends Activity{
	private ProgressBar pgb;
	private Handler handler;
	public static final int LOADING_BEGIN=1051;
	public static final int LOADING_END=1052;
	public static final int UPDATE_PERCENT=1053;
	/**
	 * Static, so other classes can read it after this activity finishes; readAds clears it and
	 * then fills it.
	 */
	public static ArrayList<String> mAdsList=new ArrayList<String>();
	public static String strAdsURL="http://ads.example/ads.txt";
	/**
	 * Set in onCreate once DefUtils has built the app paths.
	 */
	public static String strAdsPath="";
	
	@Override
    public void onCreate(Bundle icicle) {
    	super.onCreate(icicle);
    	setContentView(R.layout.splash);
    	String state = Environment.getExternalStorageState();
    	if(!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)){
    		AlertDialog.Builder builder=new AlertDialog.Builder(this).setIcon(R.drawable.icon)
    				.setTitle(getString(R.string.title_warning))
    				.setMessage(getString(R.string.msg_nosdcard));
    		builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					finish();
					// Calling System.exit after finish ends the whole process, so no other screen
					// opens without storage.
					System.exit(0);
				}
    		}).setCancelable(false).show();
    	}else{
    		pgb=(ProgressBar)findViewById(R.id.pgb);
    		// Built in onCreate with no looper argument, so it is bound to the main thread, and
    		// the progress bar and activity launch run there.
    		handler=new Handler(){
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					 switch(msg.what)
						{
						case LOADING_BEGIN:
							pgb.setVisibility(View.VISIBLE);
							break;
						case LOADING_END:
							pgb.setVisibility(View.GONE);
							Intent intent = new Intent(SplashActivity.this, StartActivity.class);
		                    startActivity(intent);
		                    SplashActivity.this.overridePendingTransition(R.anim.anim_in, R.anim.fade_out);
		                    // Finishing after the launch keeps the splash screen out of the back
		                    // stack.
		                    finish();
							break;
						}
				}
    		};
    		// Must run before strAdsPath is built and before the task starts, because both rely on
    		// the DefUtils paths.
    		DefUtils.buildAppPaths(getApplicationContext());
    		strAdsPath=DefUtils.strPackageRoot+"ads.txt";
    		new UnZipTask().execute();
    	}
    }
	
	private void unZipRes(){
		String strVersion=DefUtils.getAppVersion(getApplicationContext());
		// For a version string v, the path is strRingPath + version/v/. Both version folders must
		// exist for the resources to count as current.
		String curVerRingPath=DefUtils.strRingPath+"version"+File.separator+strVersion+File.separator;
		String curVerWallPath=DefUtils.strWallPath+"version"+File.separator+strVersion+File.separator;
		final File fVerRing=new File(curVerRingPath);
		final File fVerWall=new File(curVerWallPath);
		if(!fVerRing.exists()||!fVerWall.exists()){
			// When the bupdate resource is "N", the first entry under version/ is renamed to the
			// current version instead of being unpacked again, but only if that entry is a
			// directory.
			if(getString(R.string.bupdate).equalsIgnoreCase("N")){
				File[] fSubs=fVerRing.getParentFile().listFiles();
				if(fSubs!=null&&fSubs.length>0&&fSubs[0].isDirectory()){
					fSubs[0].renameTo(fVerRing);
				}
				fSubs=fVerWall.getParentFile().listFiles();
				if(fSubs!=null&&fSubs.length>0&&fSubs[0].isDirectory()){
					fSubs[0].renameTo(fVerWall);
				}
			}
			if (!(fVerRing.exists() && fVerWall.exists())) {
				try {
					// The whole version/ parent is deleted, which clears any older version folders
					// before unpacking again.
					FileUtil.delFolder(fVerRing.getParent());
					FileUtil.delFolder(fVerWall.getParent());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Files are unpacked into .tmp folders and renamed to the version folders only
				// after every archive has been processed.
				File fTmpRing = new File(fVerRing.getPath() + ".tmp");
				File fTmpWall = new File(fVerWall.getPath() + ".tmp");
				fTmpRing.mkdirs();
				fTmpWall.mkdirs();
				AssetManager am=getAssets();
				try {
					// An empty path lists the root of the assets, and only names ending in .zip
					// are opened.
					String[] arrZips=am.list("");
					if(arrZips!=null){
						for(int i=0;i<arrZips.length;i++){
							String strEntry=arrZips[i];
							if(strEntry.endsWith(".zip"))
								unZipFile(am,strEntry,fTmpRing,fTmpWall);
						}
					}
					fTmpRing.renameTo(fVerRing);
					fTmpWall.renameTo(fVerWall);
				} catch (Exception e1) {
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
	
	private void unZipFile(AssetManager am,String strEntry,File fRing,File fWall){
		InputStream isr = null;
		BufferedOutputStream bos=null;
		try{
			isr=am.open(strEntry);
			ZipInputStream zis = new ZipInputStream(isr);
			ZipEntry zipEntry;
			int count;
			byte[] buffer = new byte[4096];
			while ((zipEntry = zis.getNextEntry()) != null) {
				String strTarget=null;
				// Entries are sorted by suffix: names ending in mp3 go to the ring folder, names
				// ending in jpg go to the wall folder, and all others are skipped. For example,
				// entry x.mp3 is written to the ring folder as x.mp3.
				if(zipEntry.getName().endsWith("mp3")){
					// A separator is added only when the folder path does not already end with
					// one.
					strTarget=(fRing.getAbsolutePath().endsWith(File.separator)?fRing.getAbsolutePath():(fRing.getAbsolutePath()+File.separator))+zipEntry.getName();
				}else if(zipEntry.getName().endsWith("jpg")){
					strTarget=(fWall.getAbsolutePath().endsWith(File.separator)?fWall.getAbsolutePath():(fWall.getAbsolutePath()+File.separator))+zipEntry.getName();
				}else{
					continue;
				}
				FileOutputStream fout = new FileOutputStream(strTarget);
				bos = new BufferedOutputStream(fout);
				// read returns -1 at the end of the current entry, so this loop copies a single
				// entry.
				while ((count = zis.read(buffer)) != -1) {
					bos.write(buffer, 0, count);
				}
				bos.flush();
				bos.close();
				// Nulled so the finally block does not close the stream a second time.
				bos = null;
			}
		}catch(Exception ex){
			try {
				// Any failure while reading or writing deletes both target folders completely.
				FileUtil.delFolder(fRing.getAbsolutePath());
				FileUtil.delFolder(fWall.getAbsolutePath());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}finally{
			if(bos!=null) try {
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(isr!=null) try {
				isr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/*
     * Downloads the ads list if it is not there yet and reads it
     */
    public void getWebFile(String strURL,String strDestFile)
    {
    	// With no network, nothing is downloaded or read and mAdsList is left as it was.
    	Boolean bConn=WifiUtil.isNetworkAvailable(SplashActivity.this);
		if(bConn){
			// The list is downloaded only when the file is absent, so a saved copy is reused on
			// later launches.
			if(FileUtil.fileExist(strDestFile)==false)		
    	        new Download(0,strURL,strDestFile).run();
			if(FileUtil.fileExist(strAdsPath)==true)
			{
				Log.v("SplashActivity","strDestFile exist"+strDestFile);
				readAds(strDestFile);
			}
		Log.v("SplashActivity","mAdsList.size() = "+mAdsList.size());
		}	
    } 
    
    private void readAds(String strConfigPath)
    {
    	int iCount = 0;
		final String encoding = "utf-8";
		StringBuffer sb = new StringBuffer("");
		// Clearing the list first stops repeated reads from adding the same entries twice.
		mAdsList.clear();
		FileInputStream fs = null;
		try {
			fs = new FileInputStream(strConfigPath);
			InputStreamReader isr;
			if (encoding.equals("")) {
				isr = new InputStreamReader(fs);
			} else {
				isr = new InputStreamReader(fs, encoding);
			}
			BufferedReader br = new BufferedReader(isr);
			String data = "";
			// the first line is skipped
			while ((data = br.readLine()) != null) {
				// Every line after the first becomes one entry, empty lines included.
				if (iCount > 0)
				{
					addAds(data);
				}
				iCount++;
			}
		} catch (IOException e) {
		} finally {
			if (fs != null) {
				try {
					fs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    }
    
    private void addAds(String strSite)
    {
    	mAdsList.add(strSite);
		// The A markers around the value make any leading or trailing spaces visible in the log.
		Log.v("SplashActivity", "strSite = A" + strSite+"A");
    }
    
    private class UnZipTask extends  AsyncTask<Object, Object, Object>{
    	@Override
    	protected void onPreExecute() {
    		handler.sendEmptyMessage(LOADING_BEGIN);
    		super.onPreExecute();
    	}
		@Override
		protected Object doInBackground(Object... params) {
			// Both steps run in order on the background thread, so the ads fetch starts only after
			// unpacking has finished.
			unZipRes();
			getWebFile(strAdsURL,strAdsPath);
			return null;
		}
    	
    	@Override
    	protected void onPostExecute(Object result) {
    		// Runs on the main thread once the background work returns, and this sends the message
    		// that opens the next screen.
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
