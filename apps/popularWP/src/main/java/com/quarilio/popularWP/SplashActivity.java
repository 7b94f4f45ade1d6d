/*
 * Splash screen that checks external storage and then prepares ringtone, wallpaper and ad data
 * before opening StartActivity. If no card is mounted, a dialog that cannot be cancelled ends the
 * process when OK is pressed. Otherwise onCreate builds the DefUtils paths and starts UnZipTask.
 * In the background, unZipRes unpacks the bundled zip assets into folders named by app version,
 * and getWebFile then fetches an ad list into the static mAdsList. The shared handler shows the
 * progress bar on LOADING_BEGIN, and on LOADING_END hides it, opens StartActivity and finishes
 * this screen.
 */
package com.quarilio.popularWP;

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

public  class SplashActivity extends Activity 
{
	/**
	 * Message codes read by handler; LOADING_BEGIN and LOADING_END drive the progress bar and the
	 * hand-off to StartActivity.
	 */
	public final static int LOADING_BEGIN = 0x041B;
	public final static int LOADING_END = 0x041C;
	public final static int UPDATE_PERCENT = 0x041D;
	/**
	 * Static, so it stays readable after this activity finishes; readAds clears it and refills it
	 * on each run that finds the file.
	 */
	public static ArrayList<String> mAdsList = new ArrayList<String>();
	public static String strAdsURL = "http://www.ads-host.example/ads.txt";
	/**
	 * Set in onCreate from DefUtils.strPackageRoot before UnZipTask starts, and empty until then.
	 */
	public static String strAdsPath = "";
	
	private ProgressBar pgb ;
	private Handler handler ;
	
	
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        String sdStatus = Environment.getExternalStorageState();
        // All extracted files go under external storage paths, so without a mounted card the task
        // is never started.
        if(!sdStatus.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) 
        {  
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon)
                .setTitle(getString(R.string.title_warning))
                .setMessage(getString(R.string.msg_nosdcard)) ;
            builder.setPositiveButton(getString(R.string.btn_ok),  
                    new DialogInterface.OnClickListener() {  
                        @Override 
                        public void onClick(DialogInterface dialog, int which) {  
                            // finish followed by System.exit ends the whole process, not only this
                            // screen.
                            finish();
                            System.exit(0);
                        }
                    }).setCancelable(false).show(); 
            
        } 
        else 
        {   
            pgb = (ProgressBar)findViewById(R.id.pgb);
            // Created on the main thread, so messages sent from the task's callbacks are handled
            // there and can touch pgb and start activities.
            handler = new Handler()
            {
	            @Override
	        	public void handleMessage(Message msg)
	        	{
	        		super.handleMessage(msg);
	        		
	        		switch(msg.what)
	        		{
	        			case LOADING_BEGIN:
	        			{
	        				pgb.setVisibility(View.VISIBLE);
	        				break;
	        			}
	        			case LOADING_END:
	        			{
	        				pgb.setVisibility(View.GONE);
	        				
	        				Intent intent = new Intent(SplashActivity.this,StartActivity.class);
	        				startActivity(intent);
	        				// The custom animations replace the default transition, and finishing
	        				// keeps the splash screen out of the back stack.
	        				overridePendingTransition(R.anim.anim_in, R.anim.fade_out);
	                		
	                		SplashActivity.this.finish();
	        				break;
	        			}
	        			
	        		}
	        		
	        		
	        	}
            };
            
        	// Must run before strAdsPath is built and before unZipRes, which both read paths from
        	// DefUtils.
        	DefUtils.buildAppPaths(getApplicationContext());
        	strAdsPath = DefUtils.strPackageRoot + "ads.txt";
        	
        	new UnZipTask().execute((Object[])null);
        }
        
    }
    
    private class UnZipTask extends AsyncTask
    {
		@Override
		protected void onPreExecute() 
		{
			// onPreExecute runs on the main thread before doInBackground, so the bar is shown
			// before extraction begins.
			handler.sendEmptyMessage(LOADING_BEGIN);
			super.onPreExecute();
		}
		
		@Override
		protected Object doInBackground(Object... params) 
		{
			// Both steps block this worker thread in order, so LOADING_END is sent only after
			// extraction and the ad download have both returned.
			unZipRes();
			getWebFile(strAdsURL, strAdsPath);
			
			return null;
		}

		@Override
		protected void onPostExecute(Object result) 
		{
			handler.sendEmptyMessage(LOADING_END);
			super.onPostExecute(result);
		}
		
		@Override
		protected void onProgressUpdate (Object... progress)
		{
			Message msg = new Message();
			msg.what = UPDATE_PERCENT;
			msg.obj = progress[0];
			
			super.onProgressUpdate(progress);
		};
		
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}
    	
		
    }
    
    
    private void unZipRes()
    {
    	// For example, with version 1.2 ringtones end up in strRingPath + "version/1.2/" and
    	// wallpapers in the matching folder under strWallPath.
    	String strVersion = DefUtils.getAppVersion(this.getApplicationContext());
    	String curVerRingPath = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;
    	String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
    	File fVerRing = new File(curVerRingPath);
    	File fVerWall = new File(curVerWallPath);
    	
    	// Extraction runs only when one of the two versioned folders is missing; if both exist,
    	// the assets for this version were already unpacked.
    	if(!fVerRing.exists() || !fVerWall.exists())
    	{
    		// When the bupdate string resource equals N, the first entry of each version folder,
    		// if it is a directory, is renamed to the current version name so earlier files are
    		// kept without unpacking.
    		if(this.getString(R.string.bupdate).equalsIgnoreCase("N"))
    		{
    			// reuse the previous version's folder under the current version name
                File[] listFiles = fVerRing.getParentFile().listFiles();
                if(listFiles != null && listFiles.length > 0 && listFiles[0].isDirectory())
                	listFiles[0].renameTo(fVerRing);
                
                listFiles = fVerWall.getParentFile().listFiles();
                if(listFiles != null && listFiles.length > 0 && listFiles[0].isDirectory())
                	listFiles[0].renameTo(fVerWall);
    		}
    		// Checked again after the possible rename; if both folders now exist, nothing more is
    		// done.
    		if (!(fVerRing.exists() && fVerWall.exists()))
    		{
    			try
	        	{
	        		// Deleting the parent "version" folders removes the folders of every older
	        		// version before unpacking.
	        		FileUtil.delFolder(fVerRing.getParent());
	        		FileUtil.delFolder(fVerWall.getParent());
	        	}
	        	catch(Exception e)
	        	{
	        		e.printStackTrace();
	        	}
    			
    			// Unpacking goes into ".tmp" siblings that are renamed at the end, so a run that
    			// stops partway leaves no folder under the final name and the next start tries
    			// again.
    			File fTmpRing = new File(fVerRing.getPath() + ".tmp");
    			File fTmpWall = new File(fVerWall.getPath() + ".tmp");
    			fTmpRing.mkdirs();
    			fTmpWall.mkdirs();
    			
    			AssetManager assetManager = getAssets();
	        	
	        	try
	        	{
	        		// list("") gives the top-level asset names; each one ending in ".zip" is
	        		// unpacked into both temporary folders.
	        		String[] arrZips = assetManager.list("");
					if(arrZips != null)
		        	{
		        		for(int i=0;i<arrZips.length;i++)
		        		{
		        			if(arrZips[i].endsWith(".zip"))
		        			{
		        				unZipFile(assetManager, arrZips[i], fTmpRing, fTmpWall);
		        			}
		        		}
		        	}
	        		// These renames create the final folders that the existence check above looks
	        		// for on later starts.
	        		fTmpRing.renameTo(fVerRing);
	        		fTmpWall.renameTo(fVerWall);
	        	}
	        	catch(Exception e)
	        	{
	        		// On failure the temporary folders are removed so the next start begins from
	        		// nothing.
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
     * Copies .mp3 entries into fRing and .jpg entries into fWall, using the entry name as the file
     * name; other entries are skipped. Any exception ends the whole archive
     * and removes the unfinished folders, so the next start unpacks again.
     */
    private void unZipFile(AssetManager am,String strEntry,File fRing,File fWall)
    {	
		InputStream isr = null;
		BufferedOutputStream  bos = null;
		
    	try 
    	{   
    		isr = am.open(strEntry);
    		ZipInputStream zis = new ZipInputStream(isr);
    		int read = 0;

    		ZipEntry zipEntry = null;
    		FileOutputStream fos = null;
    		String strTarget;

    		while((zipEntry = zis.getNextEntry())!=null)
    		{		
    			if(zipEntry.getName().endsWith("mp3"))   
    			{   
    				// The folder path and the entry name are joined with exactly one separator,
    				// and the entry name is appended unchanged.
    				strTarget = (fRing.getAbsolutePath().endsWith(File.separator)?fRing.getAbsolutePath():fRing.getAbsolutePath() + File.separator) + zipEntry.getName();
    				fos = new FileOutputStream(strTarget);
    				bos = new BufferedOutputStream(fos);
                }
    			else if(zipEntry.getName().endsWith("jpg")) 
    			{   
    				strTarget = (fWall.getAbsolutePath().endsWith(File.separator)?fWall.getAbsolutePath():fWall.getAbsolutePath() + File.separator) + zipEntry.getName();
    				fos = new FileOutputStream(strTarget);
    				bos = new BufferedOutputStream(fos);
    			}
    			else
    			{
    				// only ringtones and wallpapers are extracted
    				continue;
    			}
    			
    			// zis.read returns -1 at the end of the current entry, not the archive, so this
    			// copies one entry in chunks of up to 4096 bytes.
    			byte[] buffer = new byte[4096];
                
    			while((read = zis.read(buffer))!=-1)
                {   
    				bos.write(buffer,0,read);
                }
    			// Each entry's stream is closed once the entry is written.
    			bos.flush();
    			bos.close();
    			// Setting bos to null keeps the finally block from closing a stream twice when
    			// later entries are skipped or the loop ends.
    			bos = null;
            }

    	}
        catch (Exception ex) 
        {
            try {
                FileUtil.delFolder(fRing.getAbsolutePath());
                FileUtil.delFolder(fWall.getAbsolutePath());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } 
    	finally
    	{
    		try 
    		{
    			// Only a stream left open by an exception partway through an entry is closed here.
    			if(bos!=null) bos.close();
            } 
    		catch (IOException e) 
    		{
            	e.printStackTrace();
            } 
    		try 
    		{
    			// Closing the asset stream ends the input that zis reads from.
    			if(isr != null) isr.close();
            } 
    		catch (IOException e) 
    		{
            	e.printStackTrace();
            } 
    	}

    }


	public void getWebFile(String strURL,String strDestFile)
	{
		// Without a network nothing is fetched or read, and mAdsList keeps its earlier contents.
		Boolean bConn =  WifiUtil.isNetworkAvailable(this);
    	
    	if(bConn)
    	{
    		// An existing file is not downloaded again, so the ad list is reused on later starts.
    		if(!FileUtil.fileExist(strDestFile))
    		{
	    		Download	dload = new Download(0,strURL,strDestFile);
	    		// Calling run directly performs the download on this worker thread, so it has
	    		// finished before the file check below.
	    		dload.run();
    		}
    		
    		// strAdsPath is the same path that UnZipTask passes in as strDestFile.
    		if(FileUtil.fileExist(strAdsPath))
    		{
    			Log.v("SplashActivity", "strDestFile exist"  + strDestFile);
    			
	        	readAds(strDestFile);
    		}
    		
    		Log.v("SplashActivity", "mAdsList.size() = " +  mAdsList.size());
    	}
	}
	
	private void readAds(String strConfigPath)
    {    
        String encoding = "utf-8"; 
        
        
        StringBuffer st = new StringBuffer("");
        // Cleared first, so if reading fails partway, only the lines read before the IOException
        // remain.
        mAdsList.clear();
        FileInputStream fs = null;
        try 
        {
        	int i = 0;
            InputStreamReader isr;
            fs = new FileInputStream(strConfigPath);
            if (encoding.equals("")) 
            {
                isr = new InputStreamReader(fs);
            } 
            else 
            {
                isr = new InputStreamReader(fs, encoding);
            }
            BufferedReader br = new BufferedReader(isr);
            
            
            // the first line is a header; each following line is one ad entry
            String data = "";   
            while ((data = br.readLine()) != null) 
            {   
            	if(i>0)
            	{
            		 addAds(data); 
            	}
            	i++;
            	
            } 
            
            
        }
        catch (IOException e) 
        {
        }
        finally
        {
            if (fs != null)
            {
                try
                {
                    // Closing fs releases the file that the reader wrappers read from.
                    fs.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        
    }
        
    private void addAds(String strSite)
    {
    	// Lines are stored exactly as read, including empty ones; the log wraps each in A markers
    	// so surrounding spaces show.
    	mAdsList.add(strSite);
    	Log.v("SplashActivity", "strSite = A" +  strSite + "A");
    }
}
