/*
 * Shows a splash screen while ringtone and wallpaper files are unpacked from zip assets into
 * per-version folders on external storage, then opens StartActivity. Without mounted storage it
 * shows a non-cancelable warning whose only button ends the process. Otherwise it builds the app
 * paths and runs UnZipTask, which posts LOADING_BEGIN and LOADING_END to the handler around
 * unZipRes. The handler shows the progress bar and, at the end, starts StartActivity and finishes
 * the splash.
 */
package com.quarilio.Iphone;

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

public class SplashActivity extends Activity 
{
	private ProgressBar pgb;
	
	/**
	 * Message codes sent to handler; UPDATE_PERCENT is handled as a no-op.
	 */
	public static final int LOADING_BEGIN = 1051;
	public static final int LOADING_END = 1052;
	public static final int UPDATE_PERCENT = 1053;
		
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        
        if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
        {
        	AlertDialog.Builder b = new AlertDialog.Builder(this)
	 			.setIcon(R.drawable.icon)
	 			.setTitle(getString(R.string.title_warning))
	 			.setMessage(getString(R.string.msg_nosdcard));
	 		b.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener()
	 		{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					SplashActivity.this.finish();
					System.exit(0);
				}
			}).setCancelable(false).show();
        }
        else
        {
	        pgb = (ProgressBar)findViewById(R.id.pgb);
	        
	        // Created here on the main thread before the task starts, since onPreExecute and
	        // onPostExecute send to it and its messages must run on the UI thread to touch pgb.
	        handler = new Handler()
	        {
				@Override
				public void handleMessage(Message msg)
				{
					super.handleMessage(msg);
					switch (msg.what)
					{
					case LOADING_BEGIN:	  
						pgb.setVisibility(View.VISIBLE);
						break;

					case LOADING_END:
						pgb.setVisibility(View.GONE);
						Intent intent = new Intent(SplashActivity.this, StartActivity.class);
						SplashActivity.this.startActivity(intent);
		                SplashActivity.this.overridePendingTransition(R.anim.anim_in, R.anim.fade_out);
		                
		                SplashActivity.this.finish();
						break;
						
					case UPDATE_PERCENT:
						break;
	
					default:
						break;
					}
				}
	        	
	        };
	        
	        // Called before the task runs, ahead of unZipRes reading DefUtils.strRingPath and
	        // strWallPath.
	        DefUtils.buildAppPaths(this.getApplicationContext());
	        
	        UnZipTask uzTask = new UnZipTask();
	        uzTask.execute();
        }
    }
    
    private Handler handler;
    /**
     * Runs unZipRes off the UI thread. Its pre and post hooks run on the UI thread and bracket the
     * work with the two loading messages.
     */
    private class UnZipTask extends AsyncTask<Object, Object, Object>
    {
    	@Override
		protected void onPreExecute()
		{
			handler.sendEmptyMessage(LOADING_BEGIN);
			super.onPreExecute();
		}

  		@Override
		protected Object doInBackground(Object... params)
		{
  			unZipRes();
			return null;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			handler.sendEmptyMessage(LOADING_END);
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Object... values)
		{
			Message msg = new Message();
			msg.what = UPDATE_PERCENT;
			msg.obj = values[0];
	
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}
    }
    
    private void unZipRes()
	{
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// For version 1.2 the ring target is strRingPath + version/1.2/. Nothing is unpacked when
		// both the ring and wall folders already exist.
		String curVerRingPath = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;
		String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
		
		File fVerRing = new File(curVerRingPath);
		File fVerWall = new File(curVerWallPath);
		if (!fVerRing.exists() || !fVerWall.exists())
		{
			// With bupdate N, the first entry listFiles returns in each version parent is renamed
			// to the current version if it is a directory, keeping earlier files without
			// unpacking.
			if (getString(R.string.bupdate).equalsIgnoreCase("N"))
			{
				// no update: reuse the first existing version folder under the new version name
				File[] fSubs;
			
				fSubs = fVerRing.getParentFile().listFiles();
				if (fSubs != null && fSubs.length > 0 && fSubs[0].isDirectory())
					fSubs[0].renameTo(fVerRing);
				
				fSubs = fVerWall.getParentFile().listFiles();
				if (fSubs != null && fSubs.length > 0 && fSubs[0].isDirectory())
					fSubs[0].renameTo(fVerWall);
			}
			// If either folder is still missing, every version folder under both parents is
			// deleted and the assets are unpacked fresh.
			if (!(fVerRing.exists() && fVerWall.exists()))
			{
				try
				{
					FileUtil.delFolder(fVerRing.getParent());
					FileUtil.delFolder(fVerWall.getParent());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				// Unpacking goes into sibling .tmp folders that are renamed only at the end, so
				// the version folders appear only after every zip has been processed. A leftover
				// .tmp sits in the parent and is deleted on the next run.
				File fTmpRing = new File(fVerRing.getPath() + ".tmp");
				File fTmpWall = new File(fVerWall.getPath() + ".tmp");
				fTmpRing.mkdirs();
				fTmpWall.mkdirs();
				
				AssetManager am = getAssets();
				try
				{
					// Only root-level asset names ending in .zip are unpacked.
					String[] arrZips = am.list("");
					if (arrZips != null)
					{
						for (int index = 0; index < arrZips.length; index++)
						{
							String strEntry = arrZips[index];
							if (strEntry.endsWith(".zip"))
								unZipFile(am, strEntry, fTmpRing, fTmpWall);
						}
					}
					fTmpRing.renameTo(fVerRing);
					fTmpWall.renameTo(fVerWall);
					
				}
				catch (Exception e)
				{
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
	 * Copies the entries of one zip asset: names ending in mp3 go under fRing, names ending in jpg
	 * go under fWall, and others are skipped. Names are joined to the folder as they are, so an
	 * entry in a subfolder needs that folder to exist, else FileOutputStream throws.
	 */
	private void unZipFile(AssetManager am, String strEntry, File fRing, File fWall)
	{
		InputStream isr = null;
		BufferedOutputStream bos = null;
		try
		{
			isr = am.open(strEntry);
			ZipInputStream zis = new ZipInputStream(isr);
			ZipEntry ze = null;
			
			while ((ze = zis.getNextEntry()) != null)
			{
				String strTarget;
				if (ze.getName().endsWith("mp3"))
				{
					
					strTarget = (fRing.getAbsolutePath().endsWith(File.separator))? 
							fRing.getAbsolutePath() : fRing.getAbsolutePath() + File.separator;
					strTarget += ze.getName();
				}
				else if (ze.getName().endsWith("jpg"))
				{
					strTarget = (fWall.getAbsolutePath().endsWith(File.separator))? 
							fWall.getAbsolutePath() : fWall.getAbsolutePath() + File.separator;
					strTarget += ze.getName();
				}
				else {
					continue;
				}
				// write content to file
				
				FileOutputStream fos = new FileOutputStream(strTarget);
				bos = new BufferedOutputStream(fos);
				byte[] buffer = new byte[4096];
				int read = 0;
				// read returns -1 at the end of the current entry, not the whole zip.
				while ((read = zis.read(buffer)) != -1)
				{
					bos.write(buffer, 0, read);
				}
				bos.flush();
				bos.close();
				// Cleared so the finally block does not close it a second time.
				bos = null;
			}	
		}
		catch (Exception e)
		{
			// Any failure deletes both target folders, so the final renames in unZipRes find
			// nothing, the version folders stay missing, and the next launch unpacks again.
			try {
				FileUtil.delFolder(fRing.getAbsolutePath());
				FileUtil.delFolder(fWall.getAbsolutePath());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		finally
		{
			if (bos != null)
			{
				try
				{
					bos.close();
					bos = null;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if (isr != null)
			{
				try
				{
					isr.close();
					isr = null;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
