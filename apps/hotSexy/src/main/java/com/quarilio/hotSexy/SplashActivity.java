/*
 * Shows a splash screen while it prepares ringtone and wallpaper files on external storage, then
 * opens StartActivity. If storage isn't mounted, a dialog offers only OK, which ends the process.
 * Otherwise onCreate builds the paths and starts UnZipTask. The task sends LOADING_BEGIN to the
 * handler, unpacks the asset zips into per-version folders, loads the ads list into mAdsList when
 * the network is up, and then sends LOADING_END, which hides the bar and moves on.
 */
package com.quarilio.hotSexy;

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

public class SplashActivity extends Activity {
	private ProgressBar pgb;
	private Handler handler;
	
	/**
	 * Codes read by the handler: LOADING_BEGIN shows the progress bar, and LOADING_END hides it
	 * and starts StartActivity.
	 */
	public static final int LOADING_BEGIN = 1051;
	public static final int LOADING_END = 1052;
	public static final int UPDATE_PERCENT = 1053;
	
	/**
	 * readAds clears this list and then refills it with every line of the ads file after the
	 * first.
	 */
	public static ArrayList<String> mAdsList=new ArrayList<String>();
	public static String strAdsURL = "http://adserver.example/ads.txt";
	/**
	 * Set in onCreate to ads.txt under DefUtils.strPackageRoot, and empty until then.
	 */
	public static String strAdsPath="";	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
		String state = Environment.getExternalStorageState();
		if (!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			
			// The dialog can't be cancelled, so OK is the only way out.
			AlertDialog.Builder builder=new AlertDialog.Builder(this)
															.setIcon(R.drawable.icon)
															.setTitle(getString(R.string.title_warning))
				                                            .setMessage(getString(R.string.msg_nosdcard));
			
			builder.setPositiveButton(getString(R.string.btn_ok),new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
					System.exit(0);
				}
			})
			.setCancelable(false)
			.show();	
			
		} 
		else{
			pgb=(ProgressBar) findViewById(R.id.pgb);
			// The handler is made on the UI thread, so its messages from onPreExecute and
			// onPostExecute touch the views there.
			handler=new Handler(){
	
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					
					switch (msg.what) {
					case LOADING_BEGIN:{
						pgb.setVisibility(View.VISIBLE);
					}
						break;
					case LOADING_END:{
						pgb.setVisibility(View.GONE);
						
						Intent intent=new Intent(SplashActivity.this,StartActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.anim_in, R.anim.fade_out);
						// The splash is finished so that Back from StartActivity doesn't return to
						// it.
						finish();
					}
						break;
	
					default:
						break;
					}
					
				}
				
			};
			
			
			// This is called before strPackageRoot, strRingPath and strWallPath are read, here and
			// in unZipRes.
			DefUtils.buildAppPaths(getApplicationContext());
			strAdsPath=DefUtils.strPackageRoot +"ads.txt";
			
			UnZipTask task=new UnZipTask();
			task.execute();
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
			// Runs off the UI thread; LOADING_END is sent only after both the unpack and the
			// download return.
			unZipRes();
			getWebFile(strAdsURL, strAdsPath);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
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
	
	/**
	 * Media lives in version/<appVersion>/ under the ring and wallpaper roots, and nothing is
	 * unpacked when both folders already exist.
	 */
	private void unZipRes(){
		String strVersion=DefUtils.getAppVersion(getApplicationContext());
		String curVerRingPath=DefUtils.strRingPath + "version"+File.separator+ strVersion+File.separator;
		String curVerWallPath=DefUtils.strWallPath + "version"+File.separator + strVersion+File.separator;
		
		File fVerRing=new File(curVerRingPath);
		File fVerWall=new File(curVerWallPath);
		
		if(!fVerRing.exists()||!fVerWall.exists()){
			
			// When bupdate is "N", the first entry listed in each version parent, if it is a
			// folder, is renamed to the current version, so the old media is reused.
			if(getString(R.string.bupdate).equalsIgnoreCase("N")){
				// no update: rename the existing version folder to the current version
				File[] fSubs=fVerRing.getParentFile().listFiles();
				if(fSubs!=null&&fSubs.length>0&&fSubs[0].isDirectory()){
					fSubs[0].renameTo(fVerRing);
				}
				
				fSubs=fVerWall.getParentFile().listFiles();
				if(fSubs!=null&&fSubs.length>0&&fSubs[0].isDirectory()){
					fSubs[0].renameTo(fVerWall);
				}
			}
			// If either folder is still missing, both version parents are deleted and everything
			// is unpacked again.
			if (!(fVerRing.exists() && fVerWall.exists())) {
				try {
					FileUtil.delFolder(fVerRing.getParent());
					FileUtil.delFolder(fVerWall.getParent());
				} catch (Exception e) {
					e.printStackTrace();
				} 
				// File drops the trailing separator, so for version 1.2 the work folder is
				// .../version/1.2.tmp, renamed to .../version/1.2 at the end.
				File fTmpRing = new File(fVerRing.getPath() + ".tmp");
				File fTmpWall = new File(fVerWall.getPath() + ".tmp");
				fTmpRing.mkdirs();
				fTmpWall.mkdirs();
				AssetManager assetManager=getAssets();
				
				try {
					// An empty path lists the asset root; every zip there unpacks into the same
					// two work folders.
					String[] arrZips=assetManager.list("");
					
					if(arrZips!=null){
						for(int index=0;index<arrZips.length;index++){
							String strEntry=arrZips[index];
							
							if(strEntry.endsWith(".zip")){
								unZipFile(assetManager,strEntry,fTmpRing,fTmpWall);
							}
						}
					}
					fTmpRing.renameTo(fVerRing);
					fTmpWall.renameTo(fVerWall);
				} catch (Exception e) {
					// On failure the work folders are removed, and the version folders stay
					// missing, so the next start unpacks again.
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
	 * Entries ending in mp3 go to fRing and those ending in jpg go to fWall, under their entry
	 * name; for example, a.mp3 becomes fRing/a.mp3, and other entries are skipped.
	 */
	private void unZipFile(AssetManager am, String strEntry, File fRing,File fWall) { 
		InputStream inputStream=null;
		ZipInputStream zipFile_connect = null;     
		ZipEntry zipDir;     
		BufferedOutputStream bos=null;
		
		try {     
			inputStream = am.open(strEntry);  
			zipFile_connect = new ZipInputStream(inputStream);
			while ((zipDir = zipFile_connect.getNextEntry()) != null) {  
				String strTarget="";
				if(zipDir.getName().endsWith("mp3")){
					// A separator is added only when the path lacks one, so the join has exactly
					// one.
					strTarget=fRing.getAbsolutePath().endsWith(File.separator)?fRing.getAbsolutePath():fRing.getAbsolutePath()+File.separator;
					strTarget+=zipDir.getName();
				}
				else if(zipDir.getName().endsWith("jpg")){
					strTarget=fWall.getAbsolutePath().endsWith(File.separator)?fWall.getAbsolutePath():fWall.getAbsolutePath()+File.separator;
					strTarget+=zipDir.getName();
				}
				else{
					continue;
				}
				
				// Each entry's stream is closed once the entry is written.
				FileOutputStream   fos   =   new   FileOutputStream(strTarget);   
				bos   =   new BufferedOutputStream(fos);
				
				int count;     
				byte dataByte[] = new byte[4096];  

				// read returns -1 at the end of the current entry, not the whole zip, so each file
				// is copied on its own in 4096-byte chunks.
				while ((count = zipFile_connect.read(dataByte)) != -1) {     
					bos.write(dataByte, 0, count);     
				}  
				
				bos.flush();
				bos.close();
				// The stream is nulled so that finally doesn't close an already closed stream.
				bos = null;
			} 
		} catch (Exception ex) {
			// Any error deletes both target folders with everything in them.
			try {
				FileUtil.delFolder(fRing.getAbsolutePath());
				FileUtil.delFolder(fWall.getAbsolutePath());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}  
		finally{
			if(bos!=null)
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			
			if(inputStream!=null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
		}
		  
	} 
	
	/**
	 * Does nothing without a network, and downloads only when the destination file is missing, so
	 * an existing ads file is kept.
	 */
	public void getWebFile(String strURL, String strDestFile) {
		Boolean bConn = WifiUtil.isNetworkAvailable(this);

		if (bConn) {
			if(!FileUtil.fileExist(strDestFile)){
				Download dload = new Download(0, strURL, strDestFile);
				// run() is called directly, so the download happens inside this call on the task's
				// thread.
				dload.run();
			}
			
			if(FileUtil.fileExist(strAdsPath)){
				Log.v("SplashActivity","strDestFile exist"+strDestFile);
				readAds(strDestFile);
			}
			
			Log.v("SplashActivity","mAdsList.size() = "+mAdsList.size());
		}
	}
	
	/**
	 * Example: a file holding the lines header, a, b leaves mAdsList as [a, b]; an empty file
	 * leaves it empty, and an IOException keeps the lines read so far.
	 */
	private void readAds(String strConfigPath){
		String encoding = "utf-8";  
        StringBuffer sdata=new StringBuffer("");  
        mAdsList.clear();
        FileInputStream fs = null;
        try {  
            fs = new FileInputStream(strConfigPath);  
            InputStreamReader isr;  
            // encoding is fixed to utf-8, so the reader that takes a charset is the one built.
            if (encoding.equals("")) {  
                isr = new InputStreamReader(fs);  
            } else {  
                isr = new InputStreamReader(fs, encoding);  
            }  
            BufferedReader br = new BufferedReader(isr);  
            String data = "";  
            int iCount=0;
            // the first line is skipped
            while ((data = br.readLine()) != null) {  
            	if(iCount>0)
            		addAds(data);
            	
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
	
	private void addAds(String strSite){
		mAdsList.add(strSite);
		// The A markers show where each value starts and ends, so blank or padded lines show in
		// the log.
		Log.v("SplashActivity","strSite = A"+strSite+"A");
	}
	
}
