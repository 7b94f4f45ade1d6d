/*
 * Shows a splash screen that, when external storage is mounted, extracts bundled ringtones and
 * wallpapers from zip assets before opening StartActivity. onCreate sets up a main-thread Handler
 * and starts UnZipTask, which posts LOADING_BEGIN, runs unZipRes on a worker thread, then posts
 * LOADING_END to hide the progress bar and switch activities. unZipRes skips the work when folders
 * for the current app version already exist; otherwise it extracts into ".tmp" folders and renames
 * them into place.
 */
package com.quarilio.racing;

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
    public static final int LOADING_BEGIN = 1051;
    public static final int LOADING_END = 1052;
    public static final int UPDATE_PERCENT = 1053;
    private Handler handler;
    private ProgressBar pgb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        String state = Environment.getExternalStorageState();
        // Any storage state other than mounted shows a dialog that cannot be cancelled; its button
        // finishes the activity and exits the process, and the early return leaves the handler,
        // progress bar and extraction unset.
        if (!state.equalsIgnoreCase("mounted")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(getString(R.string.title_warning)).setMessage(getString(R.string.msg_nosdcard));
            builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SplashActivity.this.finish();
                    System.exit(0);
                }
            }).setCancelable(false).show();
            return;
        }
        this.pgb = (ProgressBar) findViewById(R.id.pgb);
        // Created on the main thread, so messages sent from the task's callbacks are handled
        // there, where views may be touched; only LOADING_BEGIN and LOADING_END change anything.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case SplashActivity.LOADING_BEGIN:
                        SplashActivity.this.pgb.setVisibility(View.VISIBLE);
                        return;
                    case SplashActivity.LOADING_END:
                        SplashActivity.this.pgb.setVisibility(View.GONE);
                        Intent intent = new Intent(SplashActivity.this, StartActivity.class);
                        SplashActivity.this.startActivity(intent);
                        SplashActivity.this.overridePendingTransition(R.anim.anim_in, R.anim.fade_out);
                        SplashActivity.this.finish();
                        return;
                    default:
                        return;
                }
            }
        };
        // Runs on the main thread before the task is started, so it completes before unZipRes
        // reads the DefUtils ring and wallpaper paths.
        DefUtils.buildAppPaths(getApplicationContext());
        UnZipTask t = new UnZipTask();
        t.execute((Void[]) null);
    }

    private class UnZipTask extends AsyncTask<Void, Object, Void> {
        private UnZipTask() {
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread, so the bar is shown before extraction begins.
            SplashActivity.this.handler.sendEmptyMessage(SplashActivity.LOADING_BEGIN);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a worker thread; onPostExecute, and with it the switch to StartActivity,
            // follows only after this returns.
            SplashActivity.this.unZipRes();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            SplashActivity.this.handler.sendEmptyMessage(SplashActivity.LOADING_END);
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            Message msg = new Message();
            msg.what = SplashActivity.UPDATE_PERCENT;
            msg.obj = values[0];
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    private void unZipRes() {
        // A version folder under each base path marks that extraction finished for this app
        // version; for version "1.0" with '/' separators, the ring marker is strRingPath followed
        // by "version/1.0/". Both must exist to skip extraction.
        String version = DefUtils.getAppVersion(getApplicationContext());
        String curVerRingPath = DefUtils.strRingPath + "version" + File.separator + version + File.separator;
        String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + version + File.separator;
        File fVerRing = new File(curVerRingPath);
        File fVerWall = new File(curVerWallPath);
        if (!fVerRing.exists() || !fVerWall.exists()) {
            String bupdate = getString(R.string.bupdate);
            // When the bupdate string resource equals "N" ignoring case, the first entry of each
            // "version" folder, in the unsorted order listFiles returns, is renamed to the current
            // version's name if it is a directory, so earlier extracted data is reused.
            if (bupdate.equalsIgnoreCase("N")) {
                File file = fVerRing.getParentFile();
                File[] fRings = file.listFiles();
                if (fRings != null && fRings.length > 0 && fRings[0].isDirectory()) {
                    fRings[0].renameTo(fVerRing);
                }
                File file2 = fVerWall.getParentFile();
                File[] fWalls = file2.listFiles();
                if (fWalls != null && fWalls.length > 0 && fWalls[0].isDirectory()) {
                    fWalls[0].renameTo(fVerWall);
                }
            }
            // If either marker is still missing, both "version" parents are handed to
            // FileUtil.delFolder and extraction starts over, keeping ringtones and wallpapers in
            // step.
            if (!(fVerRing.exists() && fVerWall.exists())) {
                try {
                    FileUtil.delFolder(fVerRing.getParent());
                    FileUtil.delFolder(fVerWall.getParent());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Output goes to sibling folders such as "version/1.0.tmp", renamed to their final
                // names only after every zip is processed, so an interrupted run leaves no marker
                // and the next launch extracts again.
                File fTmpRing = new File(fVerRing.getPath() + ".tmp");
                File fTmpWall = new File(fVerWall.getPath() + ".tmp");
                fTmpRing.mkdirs();
                fTmpWall.mkdirs();
                AssetManager am = getAssets();
                try {
                    // Every asset at the top level ending in ".zip" is extracted in listing order;
                    // a failure while listing ends extraction and removes the unfinished folders.
                    String[] files = am.list("");
                    if (files != null) {
                        for (int i = 0; i < files.length; i++) {
                            String ls = files[i];
                            if (ls.endsWith(".zip")) {
                                unZipFile(am, ls, fTmpRing, fTmpWall);
                            }
                        }
                    }
                    fTmpRing.renameTo(fVerRing);
                    fTmpWall.renameTo(fVerWall);
                } catch (Exception e2) {
                    try {
                        // An exception skips the renames above, so no marker is created and the
                        // next launch retries.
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
     * Streams one zip asset entry by entry: names ending in "mp3" go under fRing and names ending
     * in "jpg" under fWall, each at the folder path plus the entry name, with a separator added
     * only when the path lacks one. A null entry returns through the finally block.
     */
    private void unZipFile(AssetManager am, String ls, File fRing, File fWall) {
        InputStream isr = null;
        BufferedOutputStream bos = null;
        StringBuilder sbAppend;
        try {
            isr = am.open(ls);
            ZipInputStream zis = new ZipInputStream(isr);
            while (true) {
                ZipEntry zipEntry = zis.getNextEntry();
                if (zipEntry != null) {
                    String target = null;
                    if (zipEntry.getName().endsWith("mp3")) {
                        sbAppend = new StringBuilder(String.valueOf(fRing.getAbsolutePath().endsWith(File.separator) ? fRing.getAbsolutePath() : String.valueOf(fRing.getAbsolutePath()) + File.separator)).append(zipEntry.getName());
                        target = sbAppend.toString();
                    } else if (zipEntry.getName().endsWith("jpg")) {
                        sbAppend = new StringBuilder(String.valueOf(fWall.getAbsolutePath().endsWith(File.separator) ? fWall.getAbsolutePath() : String.valueOf(fWall.getAbsolutePath()) + File.separator)).append(zipEntry.getName());
                        target = sbAppend.toString();
                    } else {
                        // only ringtones and wallpapers are extracted
                        continue;
                    }
                    FileOutputStream fos = new FileOutputStream(target);
                    bos = new BufferedOutputStream(fos);
                    // read returns -1 at the end of the current entry, not of the archive, so each
                    // entry is copied whole before the next getNextEntry.
                    byte[] buf = new byte[4096];
                    while (true) {
                        int ok = zis.read(buf);
                        if (ok == -1) {
                            break;
                        }
                        bos.write(buf, 0, ok);
                    }
                    bos.flush();
                    bos.close();
                } else {
                    return;
                }
            }
        } catch (Exception e) {
            // extraction stops here; the streams are closed below
            try {
                // The whole target folders passed in are handed to FileUtil.delFolder, so files
                // from earlier zips of the same run go with them.
                FileUtil.delFolder(fRing.getAbsolutePath());
                FileUtil.delFolder(fWall.getAbsolutePath());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } finally {
            // Runs on every exit, normal or failing, closing the last entry's stream and the asset
            // stream.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
