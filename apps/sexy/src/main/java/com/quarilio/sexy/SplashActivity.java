/*
 * Runs the startup screen. When external storage is not mounted it shows a dialog that ends the
 * app; otherwise it builds the app paths and starts a background task. The task copies ringtone
 * and wallpaper files out of zip assets into folders named after the app version. It then, when a
 * network is available, downloads a text file and loads every line after the first into the shared
 * static list. A Handler on the main thread shows the progress bar when the task starts and, when
 * it ends, hides the bar, opens StartActivity and closes this screen.
 */
package com.quarilio.sexy;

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
    /**
     * Message codes for the handler; only LOADING_BEGIN and LOADING_END are acted on, and any
     * other code falls to the default case.
     */
    public static final int LOADING_BEGIN = 1051;
    public static final int LOADING_END = 1052;
    public static final int UPDATE_PERCENT = 1053;
    /**
     * Public and static; readAds clears it before refilling it.
     */
    public static ArrayList<String> mAdsList = new ArrayList<>();
    public static String strAdsURL = "http://ads.sample-host.example/ads.txt";
    /**
     * Empty until onCreate sets it under the package root, after buildAppPaths has run.
     */
    public static String strAdsPath = "";
    private Handler handler;
    private ProgressBar pgb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        // The state is compared to the literal "mounted", ignoring case; in any other state the
        // only choice is OK, which finishes and exits the process, and no task is started.
        if (!Environment.getExternalStorageState().equalsIgnoreCase("mounted")) {
            AlertDialog.Builder mDialog = new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(getString(R.string.title_warning)).setMessage(getString(R.string.msg_nosdcard));
            mDialog.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    SplashActivity.this.finish();
                    System.exit(0);
                }
            }).setCancelable(false).show();
            // Returning here leaves handler and pgb unset, so the code below never runs without
            // storage.
            return;
        }
        this.pgb = (ProgressBar) findViewById(R.id.pgb);
        // Created on the main thread, so messages sent from the task's callbacks are handled there
        // and may touch views.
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
                        Intent it = new Intent(SplashActivity.this, StartActivity.class);
                        SplashActivity.this.startActivity(it);
                        SplashActivity.this.overridePendingTransition(R.anim.anim_in, R.anim.fade_out);
                        SplashActivity.this.finish();
                        return;
                    default:
                        return;
                }
            }
        };
        // Paths must be built before strAdsPath is derived from strPackageRoot and before the task
        // reads strRingPath and strWallPath.
        DefUtils.buildAppPaths(getApplicationContext());
        strAdsPath = DefUtils.strPackageRoot + "ads.txt";
        UnZipTask zip = new UnZipTask();
        // The null cast makes params null in doInBackground, which never reads it.
        zip.execute((Object[]) null);
    }

    // Extracts the bundled ringtones and wallpapers into per-version folders.
    private void unZipRes() {
        // Example: with version 1.2 and ring root R/, the ring target is R/version/1.2/; the
        // wallpaper target has the same shape under its own root.
        String strVersion = DefUtils.getAppVersion(getApplicationContext());
        String curVerRingPath = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;
        String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;
        File fVerRing = new File(curVerRingPath);
        File fVerWall = new File(curVerWallPath);
        // When both folders exist, this version's content is already in place, so later starts
        // skip extraction.
        if (fVerRing.exists() && fVerWall.exists()) {
            return;
        }
        // With bupdate "N" nothing is extracted when an old folder is reused. Only the first entry of the parent folder is
        // renamed, and only when it is a directory.
        if (getString(R.string.bupdate).equalsIgnoreCase("N")) {
            // No new content: rename an existing version folder to the current version
            File[] fSubs = fVerRing.getParentFile().listFiles();
            if (fSubs != null && fSubs.length > 0 && fSubs[0].isDirectory()) {
                fSubs[0].renameTo(fVerRing);
            }
            fSubs = fVerWall.getParentFile().listFiles();
            if (fSubs != null && fSubs.length > 0 && fSubs[0].isDirectory()) {
                fSubs[0].renameTo(fVerWall);
            }
        }
        // Reached when a folder is still missing, either because bupdate is not N or because no
        // old folder could be renamed into place.
        if (!(fVerRing.exists() && fVerWall.exists())) {
            try {
                // The whole version parents are removed, so every older version folder is dropped
                // before a fresh extraction.
                FileUtil.delFolder(fVerRing.getParent());
                FileUtil.delFolder(fVerWall.getParent());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Files are extracted into .tmp siblings and renamed into place only after all zips
            // are processed, so the existence check above does not accept a run that stopped
            // partway.
            File fTmpRing = new File(fVerRing.getPath() + ".tmp");
            File fTmpWall = new File(fVerWall.getPath() + ".tmp");
            fTmpRing.mkdirs();
            fTmpWall.mkdirs();
            AssetManager assetManager = getAssets();
            try {
                // list("") returns the top-level asset names; each .zip is extracted in listing
                // order, and a later zip overwrites files of the same name.
                String[] arrZips = assetManager.list("");
                if (arrZips != null) {
                    for (int index = 0; index < arrZips.length; index++) {
                        String strEntry = arrZips[index];
                        if (strEntry.endsWith(".zip")) {
                            unZipFile(assetManager, strEntry, fTmpRing, fTmpWall);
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

    // mp3 entries go to the ring folder, jpg entries to the wallpaper folder; others are skipped.
    private void unZipFile(AssetManager am, String strEntry, File fRing, File fWall) {
        BufferedOutputStream bos = null;
        InputStream isr = null;
        try {
            isr = am.open(strEntry);
            ZipInputStream zis = new ZipInputStream(isr);
            while (true) {
                ZipEntry zipEntry = zis.getNextEntry();
                if (zipEntry == null) {
                    break;
                }
                String strTarget;
                // The suffix tests are case-sensitive and have no dot, so a name like song.MP3 is
                // skipped.
                if (zipEntry.getName().endsWith("mp3")) {
                    // A separator is added only when missing, and the entry name is appended as
                    // is, so an entry inside a subfolder needs that folder to exist under the
                    // target.
                    strTarget = (fRing.getAbsolutePath().endsWith(File.separator) ? fRing.getAbsolutePath()
                            : fRing.getAbsolutePath() + File.separator) + zipEntry.getName();
                } else if (zipEntry.getName().endsWith("jpg")) {
                    strTarget = (fWall.getAbsolutePath().endsWith(File.separator) ? fWall.getAbsolutePath()
                            : fWall.getAbsolutePath() + File.separator) + zipEntry.getName();
                } else {
                    continue;
                }
                FileOutputStream fos = new FileOutputStream(strTarget);
                bos = new BufferedOutputStream(fos);
                // Copies the current entry in 4096-byte chunks; read returns -1 at the end of this
                // entry, not of the whole zip.
                byte[] buffer = new byte[4096];
                while (true) {
                    int read = zis.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    bos.write(buffer, 0, read);
                }
                bos.flush();
                // The stream is closed and set to null for each entry, so the finally block only
                // closes one left open by an exception.
                bos.close();
                bos = null;
            }
        } catch (Exception e) {
            try {
                // Any error removes both target folders, including files already extracted from
                // earlier zips.
                FileUtil.delFolder(fRing.getAbsolutePath());
                FileUtil.delFolder(fWall.getAbsolutePath());
            } catch (Exception e1) {
                e1.printStackTrace();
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
                    isr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void getWebFile(String strURL, String strDestFile) {
        // With no network, nothing is downloaded or read, and mAdsList keeps whatever it already
        // held.
        Boolean bConn = WifiUtil.isNetworkAvailable(this);
        if (bConn.booleanValue()) {
            // An existing file is reused and not downloaded again; run() is called directly, so
            // the download happens on the calling thread, here the task's background thread.
            if (!FileUtil.fileExist(strDestFile)) {
                Download dload = new Download(0, strURL, strDestFile);
                dload.run();
            }
            if (FileUtil.fileExist(strAdsPath)) {
                Log.v("SplashActivity", "strDestFile exist" + strDestFile);
                readAds(strDestFile);
            }
            Log.v("SplashActivity", "mAdsList.size() = " + mAdsList.size());
        }
    }

    private void readAds(String strConfigPath) {
        String encoding = "utf-8";
        StringBuffer strBuffer = new StringBuffer("");
        // Cleared first so that repeated calls do not add the same entries twice.
        mAdsList.clear();
        FileInputStream fs = null;
        try {
            fs = new FileInputStream(strConfigPath);
            if (encoding.equals("")) {
                InputStreamReader isr = new InputStreamReader(fs);
                BufferedReader br = new BufferedReader(isr);
                int iCount = 0;
                while (true) {
                    String data = br.readLine();
                    if (data != null) {
                        if (iCount > 0) {
                            addAds(data);
                        }
                        iCount++;
                    } else {
                        return;
                    }
                }
            } else {
                InputStreamReader isr2 = new InputStreamReader(fs, encoding);
                BufferedReader br2 = new BufferedReader(isr2);
                int iCount2 = 0;
                while (true) {
                    String data2 = br2.readLine();
                    if (data2 != null) {
                        // The first line is skipped because the count starts at 0; each later
                        // line, blank lines included, is added as read. Example: a three-line file
                        // adds lines two and three.
                        if (iCount2 > 0) {
                            addAds(data2);
                        }
                        iCount2++;
                    } else {
                        return;
                    }
                }
            }
        } catch (IOException e) {
        } finally {
            // Closing fs also closes the readers built on it; after an IOException the list keeps
            // the lines read before the error.
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void addAds(String strSite) {
        mAdsList.add(strSite);
        // The A characters around the value make leading or trailing spaces visible in the log.
        Log.v("SplashActivity", "strSite = A" + strSite + "A");
    }

    /**
     * Raw AsyncTask: doInBackground does all file and network work off the main thread, while
     * onPreExecute and onPostExecute post the begin and end messages to the handler.
     */
    private class UnZipTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            SplashActivity.this.handler.sendEmptyMessage(SplashActivity.LOADING_BEGIN);
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Extraction runs before the download, and both finish before onPostExecute leaves the
            // splash screen.
            SplashActivity.this.unZipRes();
            SplashActivity.this.getWebFile(SplashActivity.strAdsURL, SplashActivity.strAdsPath);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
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
}
