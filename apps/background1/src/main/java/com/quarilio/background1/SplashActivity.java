/*
 * Shows a splash screen while ringtone (.mp3) and wallpaper (.jpg) files are extracted from
 * bundled zip assets into version-named folders, then opens StartActivity. If external storage is
 * not mounted, it instead shows a dialog that cannot be cancelled, and its OK button ends the
 * process. Extraction runs in an AsyncTask. Its pre- and post-execute callbacks send messages to a
 * Handler that shows the progress bar and, at the end, starts StartActivity.
 * DefUtils.buildAppPaths must run before the task, because unZipRes builds its folders from
 * DefUtils.strRingPath and strWallPath.
 */
package com.quarilio.background1;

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
	 * Message codes passed from UnZipTask to the Handler.
	 */
	public static final int LOADING_BEGIN = 0x41b;
	public static final int LOADING_END = 0x41c;
	public static final int UPDATE_PERCENT = 0x41d;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		if(!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(getString(R.string.title_warning))
					.setMessage(getString(R.string.msg_nosdcard));
			builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
					System.exit(0);
					
				}
			}).setCancelable(false).show();
		}
		else
		{
			pgb=(ProgressBar)findViewById(R.id.pgb);
			// Created in onCreate on the main thread, so handleMessage runs there and may touch
			// views and start activities.
			handler = new Handler(){
				@Override
				public void handleMessage(Message msg){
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
						Intent intent = new Intent(SplashActivity.this, StartActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.anim_in, R.anim.fade_out);
						// Finishing keeps the splash off the back stack.
						finish();
						
						break;
					}
					default:
						break;
					}
				}
			};
			
			DefUtils.buildAppPaths(getApplicationContext());
			UnZipTask unzipTask=new UnZipTask();
			unzipTask.execute();
		}
	}
	
	/**
	 * Builds the ring and wall folder paths for the current app version. For a version string
	 * "1.2" the ring folder is strRingPath + "version/1.2/". Nothing is extracted when both
	 * folders already exist.
	 */
	private void unZipRes()
	{
		String strVersion=DefUtils.getAppVersion(getApplicationContext());
		String curVerRingPath = DefUtils.strRingPath+"version"+File.separator+strVersion+File.separator;
		String curVerWallPath = DefUtils.strWallPath+"version"+File.separator+strVersion+File.separator;
		
		File fVerRing = new File(curVerRingPath);
		File fVerWall = new File(curVerWallPath);

		if(!fVerRing.exists() || !fVerWall.exists())
		{
			// Without an update, the previously extracted version folder is renamed to the current version
			if(this.getString(R.string.bupdate).equalsIgnoreCase("N"))
			{
				// Only the first entry listed under "version" is considered, and only if it is a
				// directory.
				File[] fSubs = fVerRing.getParentFile().listFiles();
				if(fSubs != null && fSubs.length > 0 && fSubs[0].isDirectory())
				{
					fSubs[0].renameTo(fVerRing);
				}
				fSubs = fVerWall.getParentFile().listFiles();
				if(fSubs != null && fSubs.length > 0 && fSubs[0].isDirectory())
				{
					fSubs[0].renameTo(fVerWall);
				}
			}
			// Checked again because the rename may have supplied one or both folders. If either is
			// still missing, the whole "version" parent is cleared, removing every older version.
			if(!fVerRing.exists() || !fVerWall.exists())
			{
				try{
					FileUtil.delFolder(fVerRing.getParent());
					FileUtil.delFolder(fVerWall.getParent());
					}catch(Exception e)
				{
					e.printStackTrace();
				}
				// Files are written into ".tmp" sibling folders and renamed at the end, so a
				// version folder only appears through that rename.
				File fTmpRing = new File(fVerRing.getPath() + ".tmp");
				File fTmpWall = new File(fVerWall.getPath() + ".tmp");
				fTmpRing.mkdirs();
				fTmpWall.mkdirs();
				AssetManager assets=getAssets();
				try
				{
					// Only top-level asset files ending in ".zip" are extracted; any failure in
					// listing or extracting removes the unfinished folders, so the next start unpacks again.
					String[] s=assets.list("");
					if(s != null)
					{
						int len=s.length;
						
						for(int i = 0;i<len;i++)
						{
							String name = s[i];
							if(name.endsWith(".zip"))
							{
								unZipFile(assets,name,fTmpRing,fTmpWall);
							}
						}
					}
					fTmpRing.renameTo(fVerRing);
					fTmpWall.renameTo(fVerWall);
					
				}catch(Exception e)
				{
					try{
						FileUtil.delFolder(fTmpRing.getAbsolutePath());
						FileUtil.delFolder(fTmpWall.getAbsolutePath());
					}catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Copies each entry of one zip asset. Names ending in "mp3" go to fRing and names ending in
	 * "jpg" go to fWall, and all others are skipped. On any error both folders are deleted and the
	 * exception is not rethrown, so the caller's loop goes on to the next zip.
	 */
	private void unZipFile(AssetManager assets,String name,File fRing,File fWall)
	{
		InputStream inputStream=null;
		BufferedOutputStream os=null;
		
		try
		{
			inputStream = assets.open(name);
			ZipInputStream inputZip=new ZipInputStream(inputStream);
			ZipEntry zipEntry = null;
			while((zipEntry = inputZip.getNextEntry())!=null)
			{
				String strFileName = null;
				if(zipEntry.getName().endsWith("mp3"))
				{
					// Adds a trailing separator only when missing. For example, ".../1.2.tmp" plus
					// entry "a.mp3" gives ".../1.2.tmp/a.mp3".
					strFileName=fRing.getAbsolutePath().endsWith(File.separator)?fRing.getAbsolutePath():fRing.getAbsolutePath()+File.separator;
				}
				else if(zipEntry.getName().endsWith("jpg"))
				{
					strFileName=fWall.getAbsolutePath().endsWith(File.separator)?fWall.getAbsolutePath():fWall.getAbsolutePath()+File.separator;
				}
				else
				{
					continue;
				}
					
				strFileName += zipEntry.getName();
				FileOutputStream fo=new FileOutputStream(strFileName);
				// Each entry gets its own stream, closed once written; finally closes one left open by an error.
				os=new BufferedOutputStream(fo);
				int len = 0;
				byte[] buffer = new byte[4096];
				// ZipInputStream.read returns -1 at the end of the current entry, not of the whole
				// archive, so this loop copies exactly one entry.
				while((len=inputZip.read(buffer))!=-1)
				{
					os.write(buffer,0,len);
				}
				os.flush();
				os.close();
				os = null;
			}
		}catch(Exception e)
		{
			e.printStackTrace();
			try{
				FileUtil.delFolder(fRing.getAbsolutePath());
				FileUtil.delFolder(fWall.getAbsolutePath());
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		finally
		{
			if(os != null)
			{
				try
				{
					os.close();
				}catch(IOException e)
				{
					e.printStackTrace();
				}
			}
			
			if(inputStream != null)
			{
				try
				{
					inputStream.close();
				}catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * onPreExecute and onPostExecute run on the main thread around doInBackground, which runs on a
	 * worker thread.
	 */
	private class UnZipTask extends AsyncTask
	{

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
			// Sent however extraction ended, so the app always moves on to StartActivity.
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
