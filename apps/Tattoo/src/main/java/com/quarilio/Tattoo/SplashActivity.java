/*
 * Splash screen that, when external storage is mounted, unpacks ringtones (mp3) and wallpapers
 * (jpg) from zip archives in the assets into a folder for the current app version, then opens
 * StartActivity. onCreate builds a Handler on the main thread. UnZipTask sends it LOADING_BEGIN,
 * runs unZipRes on a worker thread, and then sends LOADING_END. The handler shows the progress
 * bar, then hides it and moves on. Archives are unpacked into ".tmp" folders that are renamed to
 * the version folder afterwards, and an existing version folder for both kinds makes later
 * launches skip the unpacking.
 */
package com.quarilio.Tattoo;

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
	 * Values for Message.what, passed from UnZipTask to the handler.
	 */
	public static final int LOADING_BEGIN = 1051;
	public static final int LOADING_END = 1052;
	public static final int UPDATE_PERCENT = 1053;

	private ProgressBar pgb;
	private Handler handler;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
		// 检测是否存在SD卡，无则退出
		if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			// The dialog cannot be cancelled, so the only way out is OK, which finishes the
			// activity and ends the process.
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(getString(R.string.title_warning))
					.setMessage(getString(R.string.msg_nosdcard));
			builder.setPositiveButton(getString(R.string.btn_ok),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							SplashActivity.this.finish();
							System.exit(0);
						}
					}).setCancelable(false).show();
		}else {
			// 初始化进度条
			pgb = (ProgressBar)findViewById(R.id.pgb);
			
			// 初始化Handler
			handler = new Handler() {
				// Created in onCreate on the main thread, so this runs on the UI thread and may
				// touch views.
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
						case LOADING_BEGIN:
							pgb.setVisibility(View.VISIBLE);
							break;
						// Finishing after starting StartActivity keeps the splash screen off the
						// back stack.
						case LOADING_END:
							pgb.setVisibility(View.GONE);
							// 跳转到第一个Activity
							Intent intent = new Intent(SplashActivity.this,StartActivity.class);
							SplashActivity.this.startActivity(intent);
							overridePendingTransition(R.anim.anim_in,R.anim.fade_out);
							SplashActivity.this.finish();
							break;
						default:
							break;
					}
				}
			};
			
			// Runs before the task starts, ahead of unZipRes reading DefUtils.strRingPath and
			// strWallPath.
			DefUtils.buildAppPaths(getApplicationContext());
			
			new UnZipTask().execute();
		}
	}

	/**
	 * 解压资源文件
	 */
	private void unZipRes() {
		// 判断当前版本铃声、壁纸文件夹是否存在，若存在，则什么都不做
		String strVersion = DefUtils.getAppVersion(getApplicationContext());
		// For example, a ring path of "/sdcard/app/ring/" and version "2.0" give
		// "/sdcard/app/ring/version/2.0/".
		String curVerRingPath = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;
		String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
		
		File fVerRing=new File(curVerRingPath);
		File fVerWall=new File(curVerWallPath);
		// Both folders must exist. If only one does, the code goes on and rebuilds both.
		if (fVerRing.exists() && fVerWall.exists()) {
			return;
		}

		// 判断是否每次更新都清掉文件夹
		if (getString(R.string.bupdate).equalsIgnoreCase("N")) {
			// With bupdate "N", existing content is kept. The first entry listed under the version
			// folder is renamed to the current version's folder; zips are extracted only when no
			// older folders were found.
			File[] fSubs = fVerRing.getParentFile().listFiles();
			// listFiles returns null when the "version" folder is missing, and its order is not
			// specified, so "first" is whichever entry the listing returns.
			if (fSubs != null && fSubs.length > 0 && fSubs[0].isDirectory()) {
				fSubs[0].renameTo(fVerRing);
			}
			
			fSubs = fVerWall.getParentFile().listFiles();
			if (fSubs != null && fSubs.length > 0 && fSubs[0].isDirectory()) {
				fSubs[0].renameTo(fVerWall);
			}
			
			if (fVerRing.exists() && fVerWall.exists()) {
				return;
			}
		}

		// 清空铃声、壁纸文件夹
		try {
			// Deletes the whole "version" folder, taking any older version folders and leftover
			// ".tmp" folders with it.
			FileUtil.delFolder(fVerRing.getParent());
			FileUtil.delFolder(fVerWall.getParent());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		// 创建文件夹，解开压缩包
		File fTmpRing = new File(fVerRing.getPath() + ".tmp");
		File fTmpWall = new File(fVerWall.getPath() + ".tmp");
		fTmpRing.mkdirs();// 创建文件夹
		fTmpWall.mkdirs();// 创建文件夹
		
		AssetManager am = getAssets();
		try {
			// Lists only the top level of the assets. Every ".zip" found there is unpacked into
			// both temporary folders.
			String[] files = am.list("");
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					String f = files[i];
					if (f.endsWith(".zip")) {
						unZipFile(am, f, fTmpRing, fTmpWall);
					}
				}
			}
			// Also runs when no zip was found, leaving empty version folders that make the next
			// launch return early.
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

	/*
	 * 解压assets中的zip压缩文件：mp3解到铃声目录，jpg解到壁纸目录
	 * @param am assets管理器
	 * @param strFile 压缩文件名
	 * @param outputDirectoryRing 铃声输出目录
	 * @param outputDirectoryWp 壁纸输出目录
	 */
	private void unZipFile(AssetManager am, String strFile, File outputDirectoryRing, File outputDirectoryWp) {
		String fileSystem = "";
		BufferedOutputStream bos = null;
		InputStream inputStream = null;
		try {
			// 打开assets中的压缩包
			inputStream = am.open(strFile);
			ZipInputStream zipInputStream = new ZipInputStream(inputStream);
			ZipEntry zipEntry = null;
			// 循环读取文件
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {

				// 根据文件类型确定目标路径
				if (zipEntry.getName().endsWith("mp3")) {
					// Adds a separator only when the absolute path lacks a trailing one, then
					// appends the entry name as it is.
					fileSystem = (outputDirectoryRing.getAbsolutePath().endsWith(File.separator) ? outputDirectoryRing.getAbsolutePath() : outputDirectoryRing.getAbsolutePath() + File.separator) + zipEntry.getName();

				}else if(zipEntry.getName().endsWith("jpg")){
					fileSystem =(outputDirectoryWp.getAbsolutePath().endsWith(File.separator) ? outputDirectoryWp.getAbsolutePath() : outputDirectoryWp.getAbsolutePath() + File.separator) + zipEntry.getName();
				}else{
					// Matching is case-sensitive and has no dot. Other entries are skipped, and
					// getNextEntry passes over their unread data.
					continue;
				}
				
				// 获得 输出流保存指定路径的 文件
				FileOutputStream fos = new FileOutputStream(fileSystem);
				bos = new BufferedOutputStream(fos);
				byte[] b = new byte[4096];
				int len = 0;
				// read returns -1 at the end of the current entry, not of the archive, so each
				// entry is copied on its own.
				while ((len = zipInputStream.read(b)) != -1) {
					bos.write(b, 0, len);
				}
				bos.flush();
				// Closing the buffered stream also closes the FileOutputStream under it.
				bos.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Removes the partly filled folders so the next launch unpacks again.
			try {
				FileUtil.delFolder(outputDirectoryRing.getAbsolutePath());
				FileUtil.delFolder(outputDirectoryWp.getAbsolutePath());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} finally {
			// Closes the last output stream and the asset stream that the ZipInputStream wraps.
			try {
				if (null != bos) {
					bos.close();

				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (null != inputStream) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	// 异步解压缩
	private class UnZipTask extends AsyncTask {
		public UnZipTask() {

		}

		@Override
		protected void onPreExecute() {
			// Runs on the thread that called execute, here the main thread, before the background
			// work starts.
			handler.sendEmptyMessage(LOADING_BEGIN);
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {

			// File work runs on a worker thread. unZipRes catches its own exceptions, so this
			// returns normally.
			unZipRes();
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the main thread after doInBackground returns, so LOADING_END is sent whether
			// or not unpacking succeeded.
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
