/*
 * Shows a splash screen while mp3 and jpg files from zip assets are unpacked to storage and an ads
 * list is fetched, then opens StartActivity. onCreate checks that external storage is mounted,
 * creates a main-thread Handler, builds the ads path and starts UnZipTask. The task messages the
 * Handler to show the progress bar, then runs unZipRes and getWebFile on its worker thread. It
 * then messages the Handler to hide the bar, start StartActivity and finish. unZipRes unpacks
 * through unZipFile into per-version folders, and getWebFile downloads the ads file when absent
 * and loads its lines into the static mAdsList through readAds and addAds.
 */
package com.quarilio.favorite;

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
     * Message codes for the main-thread handler; only LOADING_BEGIN and LOADING_END are acted on
     * there.
     */
    public static final int LOADING_BEGIN = 1051;
    public static final int LOADING_END = 1052;
    public static final int UPDATE_PERCENT = 1053;
    /**
     * Filled by readAds from the downloaded ads file; being static, its entries stay available
     * after this activity finishes.
     */
    public static ArrayList<String> mAdsList = new ArrayList<>();
    public static String strAdsURL = "http://www.appmaker.example/ads.txt";
    /**
     * Empty until onCreate sets it from DefUtils.strPackageRoot: a root of /x/pkg/ gives
     * /x/pkg/ads.txt.
     */
    public static String strAdsPath = "";
    private Handler handler;
    private ProgressBar pgb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        // Any state other than mounted shows a dialog that Back cannot dismiss, and the return
        // skips the handler, paths and task. The dialog's OK button finishes the activity and ends
        // the process.
        if (!Environment.getExternalStorageState().equalsIgnoreCase("mounted")) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.icon).setTitle(getString(R.string.title_warning)).setMessage(getString(R.string.msg_nosdcard));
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
        // Created on the main thread, so the task's messages are handled there, where views may be
        // changed and activities started.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case SplashActivity.LOADING_BEGIN:
                        SplashActivity.this.pgb.setVisibility(View.VISIBLE);
                        return;
                    // Sent from onPostExecute, so StartActivity opens only after unpacking and the
                    // ads fetch have both returned.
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
        // Runs before strAdsPath is built and before the task reads the DefUtils ring and
        // wallpaper paths.
        DefUtils.buildAppPaths(getApplicationContext());
        strAdsPath = String.valueOf(DefUtils.strPackageRoot) + "ads.txt";
        UnZipTask task = new UnZipTask();
        // The cast passes a null parameter array; doInBackground ignores its parameters.
        task.execute((Object[]) null);
    }

    /**
     * onPreExecute and onPostExecute run on the main thread, before and after doInBackground runs
     * on a worker thread.
     */
    private class UnZipTask extends AsyncTask {
        private UnZipTask() {
        }

        @Override
        protected void onPreExecute() {
            SplashActivity.this.handler.sendEmptyMessage(SplashActivity.LOADING_BEGIN);
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Unpacking finishes before the ads file is fetched; both block this worker thread,
            // and the splash stays up until both return.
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

    /**
     * Works per app version. If both folders for the current version exist, the archives were
     * unpacked before and nothing is done. With version 2.1 the ring folder is strRingPath +
     * version/2.1/.
     */
    private void unZipRes() {
        String strVersion = DefUtils.getAppVersion(getApplicationContext());
        String curVerRingPath = String.valueOf(DefUtils.strRingPath) + "version" + File.separator + strVersion + File.separator;
        String curVerWallPath = String.valueOf(DefUtils.strWallPath) + "version" + File.separator + strVersion + File.separator;
        File fVerRing = new File(curVerRingPath);
        File fVerWall = new File(curVerWallPath);
        if (!fVerRing.exists() || !fVerWall.exists()) {
            if (getString(R.string.bupdate).equalsIgnoreCase("N")) {
                // No update: reuse the previously unpacked version folder under the current version name
                File[] fSubs = fVerRing.getParentFile().listFiles();
                // listFiles gives no fixed order, so with several old folders any one may be the
                // one renamed. A failed rename only returns false, which the check below catches.
                if (fSubs != null && fSubs.length > 0 && fSubs[0].isDirectory()) {
                    fSubs[0].renameTo(fVerRing);
                }
                File[] fSubs2 = fVerWall.getParentFile().listFiles();
                if (fSubs2 != null && fSubs2.length > 0 && fSubs2[0].isDirectory()) {
                    fSubs2[0].renameTo(fVerWall);
                }
            }
            // Runs when either folder is still missing, also after a rename above. The whole
            // version parent of each is deleted, so no older version folders remain.
            if (!(fVerRing.exists() && fVerWall.exists())) {
                try {
                    FileUtil.delFolder(fVerRing.getParent());
                    FileUtil.delFolder(fVerWall.getParent());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Archives are unpacked into .tmp folders and renamed to the version names only at
                // the end, so the version folders appear only after every archive was processed.
                // An interrupted run leaves them absent and the next launch starts over.
                File fTmpRing = new File(fVerRing.getPath() + ".tmp");
                File fTmpWall = new File(fVerWall.getPath() + ".tmp");
                fTmpRing.mkdirs();
                fTmpWall.mkdirs();
                AssetManager assetManager = getAssets();
                try {
                    // Only top-level asset names ending in ".zip" are unpacked. An IOException
                    // here removes the unfinished folders, so the next launch unpacks again.
                    String[] arrZips = assetManager.list("");
                    if (arrZips != null) {
                        for (int index = 0; index < arrZips.length; index++) {
                            String strEntry = arrZips[index];
                            if (strEntry.endsWith(".zip")) {
                                unZipFile(assetManager, strEntry, fTmpRing, fTmpWall);
                            }
                        }
                    }
                    // If unZipFile failed it already deleted the .tmp folders, so these renames
                    // fail and the version folders stay absent.
                    fTmpRing.renameTo(fVerRing);
                    fTmpWall.renameTo(fVerWall);
                } catch (Exception e2) {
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
     * Copies the mp3 entries of one asset archive into fRing and the jpg entries into fWall under
     * their entry names; entries with other endings are skipped.
     */
    private void unZipFile(AssetManager am, String sourceFile, File fRing, File fWall) {
        InputStream isr = null;
        BufferedOutputStream bos = null;
        try {
            isr = am.open(sourceFile);
            ZipInputStream zis = new ZipInputStream(isr);
            while (true) {
                // getNextEntry returns null after the last entry, which ends the loop.
                ZipEntry zipEntry = zis.getNextEntry();
                if (zipEntry == null) {
                    break;
                }
                String strTarget;
                if (zipEntry.getName().endsWith("mp3")) {
                    // A separator is added only when the path lacks one: /a/ring.tmp and entry
                    // x.mp3 give /a/ring.tmp/x.mp3.
                    strTarget = String.valueOf(fRing.getAbsolutePath().endsWith(File.separator) ? fRing.getAbsolutePath() : String.valueOf(fRing.getAbsolutePath()) + File.separator) + zipEntry.getName();
                } else if (zipEntry.getName().endsWith("jpg")) {
                    strTarget = String.valueOf(fWall.getAbsolutePath().endsWith(File.separator) ? fWall.getAbsolutePath() : String.valueOf(fWall.getAbsolutePath()) + File.separator) + zipEntry.getName();
                } else {
                    continue;
                }
                // A new stream is opened for each entry and closed once the entry is written;
                // finally closes one left open by an error. Any error stops the whole archive and
                // removes the unfinished folders, so the next start unpacks again.
                FileOutputStream fos = new FileOutputStream(strTarget);
                bos = new BufferedOutputStream(fos);
                byte[] buffer = new byte[4096];
                while (true) {
                    // read returns data of the current entry only and -1 at its end, so each file
                    // gets exactly its entry's bytes.
                    int read = zis.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    bos.write(buffer, 0, read);
                }
                bos.flush();
                bos.close();
                bos = null;
            }
        } catch (Exception e) {
            try {
                // Both folders are deleted, including files from archives unpacked earlier in the
                // same run.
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

    /**
     * Does nothing unless WifiUtil.isNetworkAvailable reports true. The download runs only when
     * the destination is missing, so a file fetched once is reused on later launches and not
     * fetched again here.
     */
    public void getWebFile(String strURL, String strDestFile) {
        Boolean bConn = WifiUtil.isNetworkAvailable(this);
        if (bConn.booleanValue()) {
            if (!FileUtil.fileExist(strDestFile)) {
                Download dload = new Download(0, strURL, strDestFile);
                dload.run();
            }
            // Checks strAdsPath but reads strDestFile; the call in doInBackground passes
            // strAdsPath as strDestFile, so both name the same file.
            if (FileUtil.fileExist(strAdsPath)) {
                Log.v("SplashActivity", "strDestFile exist" + strDestFile);
                readAds(strDestFile);
            }
            Log.v("SplashActivity", "mAdsList.size() = " + mAdsList.size());
        }
    }

    /**
     * Lines are read as UTF-8. The empty-encoding branch never fires because encoding is fixed.
     * The file stream is closed once reading ends.
     */
    private void readAds(String strConfigPath) {
        String encoding = "utf-8";
        new StringBuffer("");
        // Cleared first so a repeated read replaces the list instead of adding to it.
        mAdsList.clear();
        FileInputStream fs = null;
        try {
            int iCount = 0;
            fs = new FileInputStream(strConfigPath);
            InputStreamReader isr = encoding.equals("") ? new InputStreamReader(fs) : new InputStreamReader(fs, encoding);
            // The first line is skipped; every following line is an ad entry
            for (BufferedReader br = new BufferedReader(isr); br != null; iCount++) {
                // A read error is swallowed by the empty catch, leaving the lines already added in
                // mAdsList.
                String data = br.readLine();
                if (data != null) {
                    if (iCount > 0) {
                        addAds(data);
                    }
                } else {
                    return;
                }
            }
        } catch (IOException e) {
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Entries are appended to a static list that readAds clears before each read.
     */
    private void addAds(String strSite) {
        // Each line is stored as read, without trimming; the log puts an A on each side so leading
        // and trailing spaces are visible.
        mAdsList.add(strSite);
        Log.v("SplashActivity", "strSite = A" + strSite + "A");
    }
}
