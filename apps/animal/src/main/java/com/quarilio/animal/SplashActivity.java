/*
 * Checks for mounted external storage and, if there is none, shows a dialog that cannot be
 * cancelled and ends the process. Otherwise a background task extracts mp3 and jpg entries from
 * every zip in the assets root into per-version ring and wallpaper folders. A main-thread Handler
 * then hides the progress bar and opens StartActivity. The task reaches the UI only by sending
 * LOADING_BEGIN and LOADING_END to that handler. Extraction is skipped when both version folders
 * already exist.
 */
package com.quarilio.animal;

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
	private ProgressBar pgb;
	/**
	 * Values of Message.what that the handler's switch acts on.
	 */
	public static final int LOADING_BEGIN = 1051;
	public static final int LOADING_END = 1052;
	public static final int UPDATE_PERCENT = 1053;

	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		// 判断是否已经安装SD卡
		if (!(Environment.getExternalStorageState())
				.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			android.app.AlertDialog.Builder builder = new AlertDialog.Builder(
					this).setIcon(R.drawable.icon).setTitle(
					getString(R.string.title_warning)).setMessage(
					getString(R.string.msg_nosdcard));
			builder.setPositiveButton(getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							finish();
							System.exit(0);
						}
					}).setCancelable(false).show();
		} else {
			pgb = (ProgressBar) findViewById(R.id.pgb);

			// Created in onCreate on the main thread, so handleMessage runs on the UI thread and
			// may change views and start activities.
			handler = new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					
					switch (msg.what) {
					case LOADING_BEGIN:
						pgb.setVisibility(View.VISIBLE);
						break;
					case LOADING_END:
						pgb.setVisibility(View.GONE);
						Intent intent = new Intent();
						intent.setClass(SplashActivity.this, StartActivity.class);
						startActivity(intent);
						// animation
						overridePendingTransition(R.anim.anim_in, R.anim.fade_out);
						finish();
						break;
					default:
						break;
					}
				}
			};
			
			// Runs before the task starts, because unZipRes builds its folders from
			// DefUtils.strRingPath and strWallPath.
			DefUtils.buildAppPaths(getApplicationContext());

			// 解压assets中的文件
			UnZipTask unzipTask = new UnZipTask();
			unzipTask.execute((Object[])null);
		}
	}

	// 将assets中的zip文件解压到当前版本的铃声和壁纸目录
	private void unZipRes() {
		String strVersion = DefUtils.getAppVersion(getApplicationContext());

		// For example, a ring path of ".../ring/" and version "1.2" give ".../ring/version/1.2/";
		// the base path must end with a separator, because it is joined without one.
		String curVerRingPath = DefUtils.strRingPath + "version"
				+ File.separator + strVersion + File.separator;
		String curVerWallPath = DefUtils.strWallPath + "version"
				+ File.separator + strVersion + File.separator;

		File fVerRing = new File(curVerRingPath);
		File fVerWall = new File(curVerWallPath);

		if (!fVerRing.exists() || !fVerWall.exists()) {
			// 不更新时，将已有的版本目录重命名为当前版本
			if (getString(R.string.bupdate).equalsIgnoreCase("N")) {
				// The parent is the shared "version" folder, and the first subfolder listFiles
				// returns is renamed to the current version, so its files are reused without
				// unzipping.
				File[] fSubs = fVerRing.getParentFile().listFiles();
				if (null != fSubs && fSubs.length > 0) {
					if (fSubs[0].isDirectory())
						fSubs[0].renameTo(fVerRing);
				}

				fSubs = fVerWall.getParentFile().listFiles();
				if (null != fSubs && fSubs.length > 0) {
					if (fSubs[0].isDirectory())
						fSubs[0].renameTo(fVerWall);
				}
			}
			// If the rename did not produce both folders, all older version folders are deleted
			// and everything is extracted again.
			if (!(fVerRing.exists() && fVerWall.exists())) {
				try {
					FileUtil.delFolder(fVerRing.getParent());
					FileUtil.delFolder(fVerWall.getParent());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// create temporary folders; they get the version names after the last zip
				File fTmpRing = new File(fVerRing.getPath() + ".tmp");
				File fTmpWall = new File(fVerWall.getPath() + ".tmp");
				fTmpRing.mkdirs();
				fTmpWall.mkdirs();

				AssetManager assetManager = getAssets();
				try {
					String[] arrZips = assetManager.list("");

					if (null != arrZips) {
						int ziplength = arrZips.length;
						for (int index = 0; index < ziplength; index++) {
							if (arrZips[index].endsWith(".zip")) { // 解压zip文件
								unZipFile(assetManager, arrZips[index],
										fTmpRing, fTmpWall);
							}
						}
					}
					// If a zip failed, unZipFile has already deleted the tmp folder, so renameTo
					// returns false and the version folder stays missing.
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

	// 解压指定文件名的zip文件到指定目录下
	private void unZipFile(AssetManager am, String strZipName, File fRing,
			File fWall) {

		InputStream isr = null;
		ZipInputStream zis = null;
		BufferedOutputStream bos = null;

		try {
			isr = am.open(strZipName);
			zis = new ZipInputStream(isr);
			ZipEntry zipEntry = null;
			while ((zipEntry = zis.getNextEntry()) != null) {
				String strTargetFile = "";
				// For example, entry "cat.mp3" goes to ".../1.2.tmp/cat.mp3"; entries that end in
				// neither mp3 nor jpg, including directories, are skipped.
				if (zipEntry.getName().endsWith("mp3")) {
					strTargetFile = (fRing.getAbsolutePath().endsWith(
							File.separator) ? fRing.getAbsolutePath()
							: fRing.getAbsolutePath() + File.separator)
							+ zipEntry.getName();
				} else if (zipEntry.getName().endsWith("jpg")) {
					strTargetFile = (fWall.getAbsolutePath().endsWith(
							File.separator) ? fWall.getAbsolutePath()
							: fWall.getAbsolutePath() + File.separator)
							+ zipEntry.getName();
				} else
					continue;

				FileOutputStream fos = new FileOutputStream(strTargetFile);
				bos = new BufferedOutputStream(fos);
				int byteCount = 0;
				byte[] buffer = new byte[1024 * 4];
				// On a ZipInputStream, read returns -1 at the end of the current entry, so this
				// loop copies exactly one file.
				while ((byteCount = zis.read(buffer)) != -1) {
					bos.write(buffer, 0, byteCount);
				}
				bos.flush();
				bos.close();
				// Cleared so that finally closes only a stream left open when a copy fails
				// partway.
				bos = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// 解压失败时删除当前版本目录，下次启动时重新解压
			try {
				FileUtil.delFolder(fRing.getAbsolutePath());
				FileUtil.delFolder(fWall.getAbsolutePath());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} finally {
			if (null != bos) {
				// 关闭缓冲输出流
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != isr) {
				// 关闭asset的输入流
				try {
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread,
	 * so extraction never blocks the UI.
	 */
	private class UnZipTask extends AsyncTask {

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
