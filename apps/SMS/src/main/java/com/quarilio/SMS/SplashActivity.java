/*
 * Shows a splash screen while ringtone and wallpaper resources are unpacked from zip assets onto
 * external storage, then opens StartActivity. Without mounted storage it shows a blocking dialog
 * that ends the process. Otherwise UnZipTask runs the extraction off the UI thread and reports
 * start and end to the handler, which shows the progress bar and then moves on. Folders named
 * after the app version mark a finished extraction, so later starts of the same version skip the
 * work.
 */
package com.quarilio.SMS;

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
   * Handler message codes; each is one more than the previous, so all three stay distinct.
   */
  public static final int LOADING_BEGIN = 1051;
  public static final int LOADING_END = LOADING_BEGIN + 1;
  public static final int UPDATE_PERCENT = LOADING_END + 1;

  private ProgressBar pgb;
  private Handler handler;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.splash);

    // Any state other than mounted, read-only included, leads to the exit dialog.
    if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(R.drawable.icon)
          .setTitle(getString(R.string.title_warning)).setMessage(getString(R.string.msg_nosdcard));
      builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          SplashActivity.this.finish();
          // Ends the whole process after closing the activity, so nothing else starts.
          System.exit(0);
        }
      }).setCancelable(false).show();
    } else {
      pgb = (ProgressBar) findViewById(R.id.pgb);
      // Created in onCreate on the main thread, so handleMessage runs there and may touch views
      // and start activities.
      handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
          super.handleMessage(msg);
          switch (msg.what) {
            case LOADING_BEGIN:
              pgb.setVisibility(View.VISIBLE);
              break;
            case LOADING_END:
              pgb.setVisibility(View.GONE);
              // Finishing after the launch keeps the splash out of the back stack.
              Intent intent = new Intent(SplashActivity.this, StartActivity.class);
              startActivity(intent);
              overridePendingTransition(R.anim.anim_in, R.anim.fade_out);
              finish();
              break;
          }
        }
      };
      // get some paths
      DefUtils.buildAppPaths(getApplicationContext());
      // Started after DefUtils.buildAppPaths, since unZipRes builds its folders from
      // DefUtils.strRingPath and strWallPath.
      new UnZipTask().execute((Object[]) null);
    }
  }

  /**
   * Runs on the worker thread. With strRingPath "R/" and version "2.0", the marker folder is
   * "R/version/2.0/", and the same pattern applies to wallpapers.
   */
  private void unZipRes() {
    String strVersion = DefUtils.getAppVersion(getApplicationContext());

    String curVerRingPath = DefUtils.strRingPath + "version" + File.separator + strVersion
        + File.separator;
    String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + strVersion
        + File.separator;

    File fVerRing = new File(curVerRingPath);
    File fVerWall = new File(curVerWallPath);

    // Both folders must exist; if only one does, everything is extracted again.
    if (fVerRing.exists() && fVerWall.exists()) {
      // do nothing
      return;
    }

    // With bupdate "N" the resources are unchanged, so an earlier version's folder is renamed to
    // the current version instead of unpacking. Only the first listed entry is tried, and if
    // either rename fails the code falls through to a full extraction.
    if (getString(R.string.bupdate).equalsIgnoreCase("N")) {
      // not update resource, just rename
      File[] fSubs = fVerRing.getParentFile().listFiles();
      if (fSubs != null && fSubs.length > 0) {
        if (fSubs[0].isDirectory()) {
          fSubs[0].renameTo(fVerRing);
        }
      }

      fSubs = fVerWall.getParentFile().listFiles();
      if (fSubs != null && fSubs.length > 0) {
        if (fSubs[0].isDirectory()) {
          fSubs[0].renameTo(fVerWall);
        }
      }

      if (fVerRing.exists() && fVerWall.exists()) {
        return;
      }
    }

    // delete old version resource
    try {
      // Deleting the parent "version" folders clears every older version at once.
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

    // travel the assets path, so find zip file
    AssetManager assetManager = getAssets();
    try {
      // Only zip files at the root of the assets are extracted; a failure while listing stops
      // extraction and removes the version folders, so the next start unpacks again.
      String[] arrZips = assetManager.list("");
      if (arrZips != null) {
        for (int index = 0; index < arrZips.length; index++) {
          String strEntry = arrZips[index];
          // The suffix test is case-sensitive.
          if (strEntry.endsWith(".zip")) {
            // unzip this file
            unZipFile(assetManager, strEntry, fTmpRing, fTmpWall);
          }
        }
      }
      // If a rename fails, the check on the next start fails too and extraction repeats.
      fTmpRing.renameTo(fVerRing);
      fTmpWall.renameTo(fVerWall);
    } catch (Exception e) {
      try {
        FileUtil.delFolder(fVerRing.getParent());
        FileUtil.delFolder(fVerWall.getParent());
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Copies entries ending in "mp3" into fRing and "jpg" into fWall, keeping each entry's name as a
   * relative path. An exception abandons the rest of the archive
   * and removes the version folders, so the next start unpacks again.
   */
  private void unZipFile(AssetManager am, String strEntry, File fRing, File fWall) {
    InputStream isr = null;
    BufferedOutputStream bos = null;
    try {
      isr = am.open(strEntry);
      ZipInputStream zis = new ZipInputStream(isr);
      ZipEntry zipEntry;
      while ((zipEntry = zis.getNextEntry()) != null) {
        String strTarget = "";
        // The suffix is matched without a dot and case-sensitively.
        if (zipEntry.getName().endsWith("mp3")) {
          // A separator is added only when the folder path lacks one; the entry name is then
          // appended as given.
          strTarget = (fRing.getAbsolutePath().endsWith(File.separator) ? fRing.getAbsolutePath()
              : fRing.getAbsolutePath() + File.separator)
              + zipEntry.getName();
        } else if (zipEntry.getName().endsWith("jpg")) {
          strTarget = (fWall.getAbsolutePath().endsWith(File.separator) ? fWall.getAbsolutePath()
              : fWall.getAbsolutePath() + File.separator)
              + zipEntry.getName();
        } else {
          // only ringtones and wallpapers are extracted
          continue;
        }

        // Each entry gets a new stream, closed once the entry has been written.
        FileOutputStream fos = new FileOutputStream(strTarget);
        bos = new BufferedOutputStream(fos);
        int len;
        // read returns -1 at the end of the current entry, not of the archive, so each file gets
        // exactly its own bytes.
        byte[] buffer = new byte[1024 * 4];
        while ((len = zis.read(buffer)) != -1) {
          bos.write(buffer, 0, len);
        }
        bos.flush();
        // Closing the buffered stream also closes fos; clearing bos keeps the finally block from
        // closing it twice.
        bos.close();
        bos = null;
      }
    } catch (Exception e) {
      // drop the version folders so the next start extracts everything again
      try {
        FileUtil.delFolder(fRing.getParent());
        FileUtil.delFolder(fWall.getParent());
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    } finally {
      if (bos != null) {
        try {
          bos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      if (isr != null) {
        try {
          // Closing the asset stream ends reading of the archive, which zis wraps.
          isr.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * onPreExecute and onPostExecute run on the UI thread around doInBackground, so the progress bar
   * appears before extraction and the next screen opens only after it ends.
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

    @SuppressWarnings("unused")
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
