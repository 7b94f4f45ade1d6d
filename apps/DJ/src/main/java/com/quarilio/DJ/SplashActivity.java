/*
 * Splash screen that unpacks ringtone and wallpaper files bundled as zip assets into version-named
 * folders on external storage, then opens StartActivity. onCreate first checks that storage is
 * mounted. If it is not, a dialog that cannot be dismissed ends the process. Otherwise it builds
 * the app paths and runs UnZipTask. onPreExecute posts LOADING_BEGIN so the handler shows the
 * progress bar, and doInBackground runs unZipRes off the main thread. onPostExecute posts
 * LOADING_END, which hides the bar, starts StartActivity with a custom transition and finishes the
 * splash.
 */
package com.quarilio.DJ;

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

public class SplashActivity extends Activity{
	
	private ProgressBar pgb;
	private Handler handler;
	
	/**
	 * handleMessage acts on LOADING_BEGIN and LOADING_END; any other code falls through the switch
	 * with no effect.
	 */
	public static final int LOADING_BEGIN = 1051;
	public static final int LOADING_END = 1052;
	public static final int UPDATE_PERCENT = 1053;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);			
		setContentView(R.layout.splash);
			
		if(!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)){
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(getString(R.string.title_warning))
			.setMessage(getString(R.string.msg_nosdcard));
			
			builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SplashActivity.this.finish();
					System.exit(0);			
				}
			}).setCancelable(false).show();
		}else{
		    pgb = (ProgressBar)findViewById(R.id.pgb);   
		    
		    // This handler is created in onCreate on the main thread, so handleMessage runs there
		    // and may touch the progress bar and start activities.
		    handler = new Handler(){

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch(msg.what){
					case LOADING_BEGIN:
						pgb.setVisibility(View.VISIBLE);
						break;
					case LOADING_END:
						pgb.setVisibility(View.GONE);					
						Intent intent = new Intent(SplashActivity.this, StartActivity.class);
						startActivity(intent);						
						overridePendingTransition(R.anim.anim_in, R.anim.fade_out);
						finish();					
						break;
					}
				}	    	
		    };
		    // Must run before the task starts, because unZipRes builds its folders from
		    // DefUtils.strRingPath and DefUtils.strWallPath.
		    DefUtils.buildAppPaths(getApplicationContext());
		    UnZipTask task = new UnZipTask();
		    task.execute((Object[]) null);
		}
	}
	
	/**
	 * Gives both the ring and wall paths a folder named after the current app version, for example
	 * strRingPath + "version/2.0/" when getAppVersion returns "2.0". If both folders already
	 * exist, the files for this version were unpacked on an earlier start and nothing is done.
	 */
	private void unZipRes(){		
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		String curVerRingPath = DefUtils.strRingPath + "version" + File.separator + 
				                strVersion + File.separator;
		String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + 
		                        strVersion + File.separator;		
		File fVerRing = new File(curVerRingPath);
		File fVerWall = new File(curVerWallPath);
		
		if(fVerRing.exists() && fVerWall.exists()){
			//do nothing
		}else{
			// In a build whose bupdate resource is "N", the first entry found under each "version"
			// folder is renamed to the current version. This reuses files from an earlier version
			// instead of unpacking the assets again.
			if(this.getString(R.string.bupdate).equalsIgnoreCase("N")){//no update					
				File[] fSubs = fVerRing.getParentFile().listFiles();
				if(fSubs != null && fSubs.length > 0){
					File subDir = fSubs[0];
					if(subDir.isDirectory()){
						subDir.renameTo(fVerRing);
					}
				}
				
				fSubs = fVerWall.getParentFile().listFiles();
				if(fSubs != null && fSubs.length > 0){
					File subDir = fSubs[0];
					if(subDir.isDirectory()){
						subDir.renameTo(fVerWall);
					}
				}
			}
			// Reached when either folder is still missing, whether in an update build or because
			// no earlier folder existed. Both "version" parents are deleted whole, which clears
			// every older version before a fresh unpack.
			if (!(fVerRing.exists() && fVerWall.exists())) {
				try{
					FileUtil.delFolder(fVerRing.getParent());
					FileUtil.delFolder(fVerWall.getParent());
				}catch(Exception e){
					e.printStackTrace();
				}			
				
				// Unpacking goes into ".tmp" siblings that are renamed only after every zip has
				// been processed. An interrupted run therefore never leaves both final folders in
				// place to pass the exists() check above.
				File fTmpRing = new File(fVerRing.getPath() + ".tmp");
				File fTmpWall = new File(fVerWall.getPath() + ".tmp");
				fTmpRing.mkdirs();			
				fTmpWall.mkdirs();
				
				AssetManager am = this.getAssets();
				String[] arrZips;
				try {
					arrZips = am.list("");
					if(arrZips != null){
						for(int i = 0; i < arrZips.length; i++){
							String strEntry = arrZips[i];
							// Every .zip at the asset root is unpacked; a failure while listing
							// removes the unfinished folders, so the next start unpacks again.
							if(strEntry.endsWith(".zip")){
								unZipFile(am, strEntry, fTmpRing, fTmpWall);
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
	 * Entries ending in mp3 go to fRing and jpg to fWall, written under their entry name; others
	 * are skipped. Any exception stops the whole archive
	 * and removes the unfinished folders, so the next start unpacks again.
	 */
	private void unZipFile(AssetManager am, String strFileName, File fRing, File fWall){		
		InputStream isr = null;
		BufferedOutputStream bos = null;		
		try{
			isr = am.open(strFileName);
			ZipInputStream zis = new ZipInputStream(isr);
			ZipEntry zipEntry;			
			String strTarget;	
			int count;
			byte buffer[] = new byte[4096];
			
			// Each entry is routed by the end of its name alone. For example, "a.mp3" becomes
			// fRing/a.mp3 and "b.jpg" becomes fWall/b.jpg.
			while((zipEntry = zis.getNextEntry()) != null){	
				if(zipEntry.getName().endsWith("mp3")){					
					strTarget = fRing.getAbsolutePath().endsWith(File.separator)
					            ? fRing.getAbsolutePath()
					            :fRing.getAbsolutePath() + File.separator;
					strTarget += zipEntry.getName();					
				}else if(zipEntry.getName().endsWith("jpg")){
					strTarget = fWall.getAbsolutePath().endsWith(File.separator)
					            ? fWall.getAbsolutePath()
					            : fWall.getAbsolutePath() + File.separator;
					strTarget += zipEntry.getName();									
				}else{
					continue;
				}
					
				// Each entry's stream is closed once the entry is written.
				FileOutputStream fos = new FileOutputStream(strTarget); 					
                bos = new BufferedOutputStream(fos);
                
                // ZipInputStream.read returns -1 at the end of the current entry, not the whole
                // archive, so this loop copies exactly one entry.
                while ((count = zis.read(buffer)) != -1)
                {
                    bos.write(buffer, 0, count);
                }
                bos.flush();
                bos.close();
                bos = null;
			}		
		}catch(Exception e){
			try {
				FileUtil.delFolder(fRing.getAbsolutePath());
				FileUtil.delFolder(fWall.getAbsolutePath());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}finally{
			// bos is non-null here only when an exception interrupted an entry mid-copy, because
			// each completed entry sets it back to null.
			if(bos != null){
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Closing the asset stream releases the source under the ZipInputStream, which itself
			// is never closed directly.
			if(isr != null){
				try {
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}		
	}
	
	/**
	 * A raw AsyncTask. onPreExecute and onPostExecute run on the main thread, around
	 * doInBackground on a worker thread.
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
