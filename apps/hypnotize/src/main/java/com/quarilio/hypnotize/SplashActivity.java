/*
 * Splash screen that unpacks bundled ringtone and wallpaper files into version-named folders on
 * external storage and then opens StartActivity. onCreate stops with a dialog when storage is not
 * mounted; otherwise it builds the app paths and starts UnZipTask. The task's callbacks post
 * messages to a Handler on the UI thread: LOADING_BEGIN shows the progress bar, and LOADING_END
 * hides it and moves on. unZipRes, which runs on the background thread, decides whether unpacking
 * is needed and calls unZipFile once for each bundled zip.
 */
package com.quarilio.hypnotize;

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
    private Handler handler;
    /**
     * Message codes for the handler. They are only compared with each other, so their values
     * matter only in being distinct.
     */
    public static final int LOADING_BEGIN = 1051;
    public static final int LOADING_END = 1052;
    public static final int UPDATE_PERCENT = 1053;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        // Without mounted external storage the files have nowhere to go. The dialog cannot be
        // cancelled, so its OK button, which ends the process, is the only way out.
        if ( !Environment.getExternalStorageState().equalsIgnoreCase(
                Environment.MEDIA_MOUNTED)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this).setIcon(
                    R.drawable.icon).setTitle(getString(R.string.title_warning))
                    .setMessage(getString(R.string.msg_nosdcard));
            builder.setPositiveButton(getString(R.string.btn_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            SplashActivity.this.finish();
                            System.exit(0);
                        }
                    }).setCancelable(false).show();
        } else {
            pgb = (ProgressBar) findViewById(R.id.pgb);
            // Created only on the mounted branch, before the task starts, because the task's
            // callbacks post to it.
            handler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case LOADING_BEGIN:
                            pgb.setVisibility(View.VISIBLE);
                            break;
                        // Leaving the splash waits for onPostExecute, which comes after unZipRes
                        // returns whether or not unpacking succeeded, so the app opens even when
                        // extraction failed.
                        case LOADING_END:
                            pgb.setVisibility(View.GONE);
                            final Intent intent = new Intent(SplashActivity.this, StartActivity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.anim_in,R.anim.fade_out);
                            finish();
                            break;
                        case UPDATE_PERCENT:
                        default:
                            break;
                    }
                }
            };
            // Called before the task so that the path fields used by unZipRes are ready.
            DefUtils.buildAppPaths( getApplicationContext());
            new UnZipTask().execute();
        }
    }




    private class UnZipTask extends AsyncTask{

        /**
         * Runs on the UI thread before doInBackground, so the progress bar is visible while
         * unpacking runs.
         */
        protected void onPreExecute() {
            handler.sendEmptyMessage(LOADING_BEGIN);
            super.onPreExecute();
        }

        protected void onProgressUpdate(Object... values) {
            Message msg = new Message();
            msg.what = UPDATE_PERCENT;
            msg.obj = values[0];
            super.onProgressUpdate(values);
        }

        @Override
        protected Object doInBackground(Object... params) {
            unZipRes();
            return null;
        }

        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPostExecute(Object result) {
            handler.sendEmptyMessage(LOADING_END);
            super.onPostExecute(result);
        }
    }

    /**
     * Uses per-version marker folders, so unpacking runs only once for each app version. For
     * version "2.0" the folders are strRingPath + "version/2.0/" and the matching path under
     * strWallPath. When both exist, nothing is done.
     */
    private void unZipRes(){
        String strVersion = DefUtils.getAppVersion(getApplicationContext());
        String curVerRingPath = DefUtils.strRingPath + "version" + File.separator + strVersion + File.separator;
        String curVerWallPath = DefUtils.strWallPath + "version" + File.separator + strVersion + File.separator;

        File fVerRing = new File(curVerRingPath);
        File fVerWall = new File(curVerWallPath);

        if( !fVerRing.exists() || !fVerWall.exists())
        {
            //Check if need to unzip files from bundle assets
            String sAppUpdate = getString( R.string.bupdate);
            // When the bupdate string is "N", the bundled files are treated as unchanged. The
            // first directory found under each "version" folder, which may be left from an older
            // version, is renamed to the current version's name instead of being unpacked again.
            // Only the first listed entry is tried.
            if( sAppUpdate.equalsIgnoreCase("N")){//Not new app version

                File[] fSubs = fVerRing.getParentFile().listFiles();
                if( fSubs != null && fSubs.length > 0 && fSubs[0].isDirectory()){
                    fSubs[0].renameTo(fVerRing);
                }
                fSubs = fVerWall.getParentFile().listFiles();
                if( fSubs != null && fSubs.length > 0 && fSubs[0].isDirectory()){
                    fSubs[0].renameTo(fVerWall);
                }

            }
            // Any folder still missing, even just one of the two, forces a full rebuild of both
            // trees.
            if (!(fVerRing.exists() && fVerWall.exists())) {

                //Delete all files and folders
                try {
                    // Clears each whole "version" parent, removing older versions and any leftover
                    // .tmp folders.
                    FileUtil.delFolder(fVerRing.getParent());
                    FileUtil.delFolder(fVerWall.getParent());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //Create folder for files
                File fTmpRing = new File(fVerRing.getPath() + ".tmp");
                File fTmpWall = new File(fVerWall.getPath() + ".tmp");
                fTmpRing.mkdirs();
                fTmpWall.mkdirs();

                //Begin unzip files from assets to download directories
                AssetManager assetManager = getAssets();
                String zipfiles[] = null;
                try {
                    // Only top-level asset entries ending in ".zip" are unpacked; a failed listing
                    // removes the unfinished folders so a later launch retries, and the splash still
                    // proceeds.
                    zipfiles = assetManager.list("");
                    if( zipfiles != null ){
                        for( int i = 0; i<zipfiles.length;i++){
                            String strEntry= zipfiles[i];
                            if( !strEntry.endsWith(".zip")){
                                continue;
                            }
                            unZipFile(assetManager, strEntry, fTmpRing, fTmpWall);
                        }
                    }
                    // If unZipFile has deleted a temp folder after a failure, the rename has
                    // nothing to move. The version folder stays missing, and the next launch tries
                    // again.
                    fTmpRing.renameTo(fVerRing);
                    fTmpWall.renameTo(fVerWall);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    try {
                        FileUtil.delFolder(fTmpRing.getPath());
                        FileUtil.delFolder(fTmpWall.getPath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

        }
    }

    /**
     * Copies the mp3 entries of one zip asset into fRing and the jpg entries into fWall, skipping
     * every other entry. The name matches on the suffix alone, with no dot. Errors are not passed
     * to the caller; instead both target folders are deleted.
     */
    private void unZipFile(AssetManager am, String strEntry, File fRing, File fWall){
        InputStream isr = null;
        ZipEntry zipEntry = null;
        BufferedOutputStream bos = null;
        try{
            isr = am.open(strEntry);
            ZipInputStream zis = new ZipInputStream(isr);
            while((zipEntry = zis.getNextEntry()) != null){
                String strTarget = null;
                if( zipEntry.getName().endsWith("mp3")){
                    strTarget = fRing.getAbsolutePath().endsWith(File.separator)? fRing.getAbsolutePath():fRing.getAbsolutePath()+File.separator;
                }else if( zipEntry.getName().endsWith("jpg")){
                    strTarget = fWall.getAbsolutePath().endsWith(File.separator)? fWall.getAbsolutePath():fWall.getAbsolutePath()+File.separator;
                }else
                    continue;

                // The entry name is added unchanged to the target folder, so an entry "a.mp3"
                // becomes "<fRing>/a.mp3".
                strTarget += zipEntry.getName();
                FileOutputStream fos = new FileOutputStream(strTarget);
                bos = new BufferedOutputStream(fos);
                byte[] buffer = new byte[4096];
                int iRead = 0;
                // ZipInputStream.read returns -1 at the end of the current entry, not at the end
                // of the archive, so each file gets only its own bytes. The copy uses 4096-byte
                // chunks.
                while( (iRead = zis.read(buffer)) != -1){
                    bos.write(buffer, 0, iRead);
                }
                bos.flush();
                bos.close();
            }
        }catch(Exception e){
            // Deleting both folders means a partly written set is never renamed into place,
            // because the caller's rename then finds no folder.
            try {
                FileUtil.delFolder(fRing.getAbsolutePath());
                FileUtil.delFolder(fWall.getAbsolutePath());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }finally{
            // Closes the last output stream and the asset stream however the loop ended. Close
            // errors are only printed.
            if( bos != null ){
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if( isr != null ){
                try {
                    isr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }


}
