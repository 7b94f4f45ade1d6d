/*
 * Checks that external storage is mounted, then unpacks the ring and wallpaper files bundled as
 * zip assets into per-version folders on a background task, showing a progress bar meanwhile and
 * opening StartActivity when done. The AsyncTask posts LOADING_BEGIN and LOADING_END to a Handler
 * created on the main thread, which shows or hides the bar and switches screens, so the handler
 * must be set before the task runs. Without mounted storage a dialog is shown whose button ends
 * the process.
 */
package com.quarilio.background2;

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
	public static final int LOADING_BEGIN = 1051;

	public static final int LOADING_END = 1052;

	public static final int UPDATE_PERCENT = 1053;

	private ProgressBar pgb;

	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		if (Environment.getExternalStorageState()
				.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
		{

			pgb = (ProgressBar) findViewById(R.id.pgb);
			// Created in onCreate, so it is bound to the main thread's looper and handleMessage
			// may touch views and start activities.
			handler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					super.handleMessage(msg);
					switch (msg.what)
					{
					case LOADING_BEGIN:
					{
						pgb.setVisibility(View.VISIBLE);
						break;
					}
					// Sent after unZipRes returns, whether or not extraction worked. Finishing the
					// splash after starting StartActivity keeps Back from returning here.
					case LOADING_END:
					{
						pgb.setVisibility(View.GONE);
						Intent intent = new Intent(SplashActivity.this,
								StartActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.anim_in, R.anim.fade_out);
						SplashActivity.this.finish();
						break;
					}
					default:
						break;
					}
				}

			};
			DefUtils.buildAppPaths(getApplicationContext());
			UnZipTask task = new UnZipTask();
			task.execute();

		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(getString(R.string.title_warning))
					.setMessage(getString(R.string.msg_nosdcard));
			builder.setPositiveButton(getString(R.string.btn_ok),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							SplashActivity.this.finish();
							// Ends the process after finishing the activity, so the app does not
							// go on without storage.
							System.exit(0);
						}
					}).setCancelable(false).show();
		}
	}

	/**
	 * Does nothing when both <ring path>version/<app version>/ and the matching wallpaper folder
	 * exist, so extraction happens once per app version. Otherwise both are rebuilt: old folders
	 * are deleted, zips are unpacked into ".tmp" siblings, and those are renamed into place only
	 * after every zip has been processed.
	 */
	private void unZipRes()
	{
		String strVersion = DefUtils.getAppVersion(getApplicationContext());

		String curVerRingPath = DefUtils.strRingPath + "version"
				+ File.separator + strVersion + File.separator;
		String curVerWallPath = DefUtils.strWallPath + "version"
				+ File.separator + strVersion + File.separator;

		File fVerRing = new File(curVerRingPath);
		File fVerWall = new File(curVerWallPath);

		if (!fVerRing.exists() || !fVerWall.exists())
		{
			// With the bupdate resource set to "N", the bundled files are treated as unchanged.
			// The first entry listed in each "version" folder is renamed to the current version's
			// path if it is a directory, instead of extracting again.
			if (getString(R.string.bupdate).equalsIgnoreCase("N"))
			{
				// no new resources: rename the existing version folder to the current version
				File[] fSubs = fVerRing.getParentFile().listFiles();
				if (fSubs != null && fSubs.length > 0 && fSubs[0].isDirectory())
					fSubs[0].renameTo(fVerRing);

				fSubs = fVerWall.getParentFile().listFiles();
				if (fSubs != null && fSubs.length > 0 && fSubs[0].isDirectory())
					fSubs[0].renameTo(fVerWall);
			}
			// Checked again because the renames may not have happened or may have covered only one
			// folder. If either folder is missing, both are re-extracted.
			if (!(fVerRing.exists() && fVerWall.exists()))
			{
				try
				{
					// Deletes each whole "version" folder, so other version folders go along with
					// partial ones.
					FileUtil.delFolder(fVerRing.getParent());
					FileUtil.delFolder(fVerWall.getParent());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				File fTmpRing = new File(fVerRing.getPath() + ".tmp");
				File fTmpWall = new File(fVerWall.getPath() + ".tmp");
				fTmpRing.mkdirs();
				fTmpWall.mkdirs();

				AssetManager assetManager = getAssets();
				try
				{
					String[] arrZips = assetManager.list("");
					if (arrZips != null)
					{
						for (int index = 0; index < arrZips.length; index++)
						{
							String strEntry = arrZips[index];
							if (strEntry.endsWith(".zip"))
							{
								unZipFile(assetManager, strEntry, fTmpRing,
										fTmpWall);
							}
						}
					}
					fTmpRing.renameTo(fVerRing);
					fTmpWall.renameTo(fVerWall);
				}
				catch (Exception e)
				{
					try
					{
						FileUtil.delFolder(fTmpRing.getAbsolutePath());
						FileUtil.delFolder(fTmpWall.getAbsolutePath());
					}
					catch (Exception e2)
					{
						e2.printStackTrace();
					}
				}
			}
		}
	}

	private static final int blocksize = 4096;
	/**
	 * Streams one zip asset entry by entry. Names ending in "mp3" are written into fRing and names
	 * ending in "jpg" into fWall, each under the entry's own name; other entries are skipped. The
	 * separator check avoids doubling it, e.g. "/a/b" with "s.mp3" gives "/a/b/s.mp3".
	 */
	private void unZipFile(AssetManager assetManager, String strEntry,
			File fRing, File fWall)
	{
		InputStream inputStream = null;
		BufferedOutputStream bos = null;
		try
		{
			inputStream = assetManager.open(strEntry);
			ZipInputStream zis = new ZipInputStream(inputStream);
			ZipEntry zipEntry;
			while ((zipEntry = zis.getNextEntry()) != null)
			{
				String strTarget = null;
				if (zipEntry.getName().endsWith("mp3"))
				{
					strTarget = (fRing.getAbsolutePath().endsWith(File.separator) ? fRing
							.getAbsolutePath()
							: fRing.getAbsolutePath() + File.separator)
							+ zipEntry.getName();
				}
				else if (zipEntry.getName().endsWith("jpg"))
				{
					strTarget = (fWall.getAbsolutePath().endsWith(File.separator) ? fWall
							.getAbsolutePath()
							: fWall.getAbsolutePath() + File.separator)
							+ zipEntry.getName();
				}
				else
				{
					continue;
				}
				FileOutputStream fos = new FileOutputStream(strTarget);
				bos = new BufferedOutputStream(fos);

				int count;
				byte[] data = new byte[blocksize];
				// zis.read returns -1 at the end of the current entry, not of the whole zip, so
				// each file gets only its own bytes.
				while ((count = zis.read(data)) != -1)
				{
					bos.write(data, 0, count);
				}
				bos.flush();
				bos.close();
				// Cleared after closing so the finally block does not close it again. It stays
				// non-null only when writing fails partway through an entry.
				bos = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Remove the unfinished folders so extraction runs again on the next launch.
			try
			{
				FileUtil.delFolder(fRing.getAbsolutePath());
				FileUtil.delFolder(fWall.getAbsolutePath());
			}
			catch (Exception e2)
			{
				e2.printStackTrace();
			}
		}
		finally
		{
			if (bos != null)
				try
				{
					bos.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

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
}
