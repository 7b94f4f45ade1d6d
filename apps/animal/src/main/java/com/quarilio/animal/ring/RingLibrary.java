/*
 * Hosts a ringtone web page in a WebView and gives the page a JavaScript object with two calls.
 * audit streams a track through a MediaPlayer behind a progress dialog. download fetches the track
 * with a multi-threaded downloader into a versioned local path. A polling thread reports progress
 * through MyHandler on the main thread, which updates or closes the shared dialog and, when the
 * download finishes, calls DownloadFinished. That method offers to set the file as ringtone,
 * notification or alarm, assign it to a contact, delete it or preview it. strMP3File is the shared
 * state: audit and download set it, and the later actions read it.
 */
package com.quarilio.animal.ring;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.quarilio.animal.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.FileUtil;
import com.quarilio.utils.MultiDownloadNew;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class RingLibrary extends Activity
{

    private static final String TAG = "MyLibrary";

    private WebView mWebView;

    /**
     * Downloader threads started by QueryImgTask. Access is guarded by synchronizing on the list
     * itself, and stopAllThreads empties it.
     */
    private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
    /**
     * Dialog shown while the audit preview plays. It is built on first use and reused for later
     * tracks.
     */
    private ProgressDialog mStreamingProgressDlg;
    /**
     * Dialog for the preview offered after a download. It is also built lazily and reused.
     */
    private ProgressDialog mStreamingProgressDlgPrev;
    /**
     * True while a download runs. The cancel button and onDestroy clear it, and the polling thread
     * reads it to stop early, which is why it is volatile.
     */
    private volatile boolean bIndownload = false;
    /**
     * Shared download progress dialog. Its message shows the percent, and its cancel button stops
     * every downloader thread.
     */
    private ProgressDialog dialog;

    /**
     * Local path of the current track. audit and download set it; the ring-type, contact, delete
     * and preview actions read it.
     */
    private String strMP3File;

    /**
     * Choice in the ring-type dialog. Values 0, 1 and 2 select the ringtone, notification and
     * alarm branches of the OK handler.
     */
    private int miSetType = 0;

    /**
     * True when the activity was started from a search intent; in that case no page is loaded.
     */
    private boolean bSearch = false;

    private String mStrPath = DefUtils.strRingPath;
    private MyHandler myHandler = new MyHandler();

    /**
     * Two separate players, so the audit preview and the post-download preview can each be stopped
     * or reset without touching the other. onDestroy releases both.
     */
    private MediaPlayer previewPlayer = new MediaPlayer();
    private MediaPlayer previewPlayerPrev = new MediaPlayer();

    // 打开进度对话框
    private ProgressDialog webloaddlg;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ring_library);
        dialog = new ProgressDialog(this);

        dialog.setButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Clears the flag first so the polling thread leaves its loop and reports a
                // cancel, then stops the downloader threads.
                bIndownload = false;
                stopAllThreads();
            }
        });
        String query = null;
        Intent intent = getIntent();
        String action = intent.getAction();
        // A search intent carries a query. Any other action leaves query null, and the library
        // page is loaded.
        if (Intent.ACTION_SEARCH.equals(action))
        {
            query = intent.getStringExtra(SearchManager.QUERY);
        }

        webloaddlg = new ProgressDialog(this);
        mWebView = (WebView) findViewById(R.id.mylibraryweb);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setSupportZoom(true);

        // show progress webloaddlg
        webloaddlg.setMessage("web loading...");
        // Shown before loading starts. onPageFinished dismisses it, and the search branch
        // dismisses it at once because no page is loaded there.
        webloaddlg.show();
        if (query != null)
        {
            bSearch = true;
            webloaddlg.dismiss();
        }
        else
        {
            bSearch = false;
            mWebView.loadUrl("http://www.ringhost.example/ringtone/" + getPackageName() + "/index1.html");
        }

        mWebView.setWebViewClient(new WebViewClient()
        {
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                Uri target = Uri.parse(url);
                // Links whose scheme is not http, or whose host is not the library host, are
                // handed to another app through ACTION_VIEW. Library links load in this WebView.
                // Returning true in both cases tells the WebView the URL has been handled here.
                if (!"http".equals(target.getScheme()) || !"www.ringhost.example".equals(target.getHost()))
                {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
                else
                {
                    System.out.println(url);
                    view.loadUrl(url);
                }
                return true;
            }

            public void onPageFinished(WebView view, String url)
            {
                // cancel the progress webloaddlg
                webloaddlg.dismiss();
                super.onPageFinished(view, url);                
            }
        });

        DemoJSInterface jsInterface = new DemoJSInterface();

        // Exposes audit and download to the page's scripts under the name apkshare.
        mWebView.addJavascriptInterface(jsInterface, "apkshare");

    }

    @Override
    protected void onDestroy()
    {
        // Clears the flag before stopping the threads so the polling thread ends, then frees both
        // players.
        bIndownload = false;
        stopAllThreads();
        previewPlayer.release();
        previewPlayerPrev.release();
        super.onDestroy();
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInf = getMenuInflater();
        menuInf.inflate(R.menu.apk_menu, menu);
        // Adds a search item to the inflated menu. Its id, Menu.FIRST + 4, is matched in
        // onOptionsItemSelected.
        menu.add(0, Menu.FIRST + 4, 0, R.string.search_edit_box).setIcon(R.drawable.search);
        return super.onCreateOptionsMenu(menu);

    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);
        switch (item.getItemId())
        {
        case R.id.refresh:
            mWebView.reload();
            break;
        // Home reloads the same library page that onCreate loads.
        case R.id.home:
            mWebView.loadUrl("http://www.ringhost.example/ringtone/" + getPackageName() + "/index1.html");
            break;
        case Menu.FIRST + 4:
            onSearchRequested();
        default:
            break;
        }
        return true;

    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first walks the WebView history. Only when there is no history does the default
        // handling run, which closes the activity. In search mode, bSearch is cleared first.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack())
        {
            mWebView.goBack();
            return true;
        }
        else if ((keyCode == KeyEvent.KEYCODE_BACK) && bSearch)
        {
            bSearch = false;
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    // 按确定退出应用功能；
    public void quitSystem()
    {
        // Finishes the activity only on the positive button. Cancel just closes the dialog.
        new AlertDialog.Builder(RingLibrary.this)
                .setTitle(getResources().getString(R.string.title_notice))
                .setMessage(getResources().getString(R.string.txt_quit_body))
                .setIcon(R.drawable.icon)
                .setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        RingLibrary.this.finish();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {

                    }
                }).show();
    }

    public boolean removeThread(Thread curThread)
    {
        return false;
    }

    public void stopAllThreads()
    {
        // Holds the list lock while it stops every live downloader and empties the list, so
        // QueryImgTask cannot register a thread partway through. The cast holds because
        // QueryImgTask adds only MultiDownloadNew objects.
        synchronized (mThreadsList) {
        for (int iIndex = 0; iIndex < mThreadsList.size(); iIndex++)
        {
            MultiDownloadNew curThread = (MultiDownloadNew) mThreadsList.get(iIndex);
            if ((curThread != null) && curThread.isAlive())
            {
                curThread.stopRun();
            }
        }
        mThreadsList.clear();
        }
    }

    /**
     * Starts a download and a polling thread. doInBackground returns as soon as both have started,
     * so completion is reported through MyHandler, not through the task result.
     */
    class QueryImgTask extends AsyncTask
    {
        /**
         * Called directly from the polling thread about every 200 ms. It posts the percent to
         * MyHandler, which updates the dialog text. Once the download flag is cleared, it
         * dismisses the dialog instead.
         */
        protected void onProgressUpdate(int iPercent)
        {
            if (!bIndownload)
            {
                dialog.dismiss();
            }
            else
            {
                Message m = new Message();
                m.what = MyHandler.SHOW_DIALOG;
                m.obj = iPercent + "%";
                myHandler.sendMessageDelayed(m, 0);
            }
        }

        /**
         * params holds the remote URL, the local target path and the thread count as a string. For
         * example, download passes "3", which is parsed here to 3.
         */
        protected Object doInBackground(Object[] params)
        {
            // Set before the downloader starts so that the polling loop and the SHOW_DIALOG
            // handling treat the download as active.
            bIndownload = true;
            String bookFolderTMP = DefUtils.strRingTemp;
            int startThread = Integer.parseInt((String) params[2]);

            System.out.println((String) params[0]);
            System.out.println((String) params[1]);
            System.out.println(bookFolderTMP);
            final String strObj = (String) params[1];

            final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String) params[0], (String) params[1], bookFolderTMP);
            // Registered under the list lock so the cancel button and onDestroy can stop it.
            synchronized (mThreadsList) { mThreadsList.add(multiDownload); }
            multiDownload.start();

            // Shows the dialog, with the 0% default text, until the first progress tick arrives.
            myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);
            Thread tdDownload = new Thread(new Runnable()
            {
                public void run()
                {
                    long lStartTime = (new Date()).getTime();
                    // Polls until the downloader reports 100 or the flag is cleared. Each tick
                    // sleeps 200 ms, then reports the percent. An interrupt posts message -1,
                    // which MyHandler has no case for, and polling continues.
                    while (multiDownload.getPercntInt() < 100)
                    {
                        if (!bIndownload)
                            break;
                        try
                        {
                            Thread.currentThread().sleep(200);
                            onProgressUpdate(multiDownload.getPercntInt());
                        }
                        catch (InterruptedException e)
                        {
                            Message m = new Message();
                            m.what = -1;
                            myHandler.sendMessage(m);
                        }
                    }
                    Message m = new Message();

                    // Success needs both 100 percent and a flag that is still set, so a cancel
                    // during the last tick counts as a cancel. On success the local path travels
                    // with NOTIFY_DATA; otherwise -2 is sent and the dialog is closed.
                    if (multiDownload.getPercntInt() == 100 && bIndownload)
                    {
                        m.what = MyHandler.NOTIFY_DATA;
                        m.obj = strObj;
                    }
                    else
                    {
                        m.what = -2;

                        // 取消了下载，取消对话框 ；
                        dialog.dismiss();
                    }

                    myHandler.sendMessage(m);

                }
            });
            tdDownload.start();

            return true;

        }
    }

    /**
     * Asks the media scanner to index strMP3File, then shows a menu titled with the file name
     * minus underscores. For example, a path ending in bird_123.mp3 gives the title bird123.mp3.
     * Items 0 to 3 open the ring-type picker, assign the file to a contact, confirm deletion and
     * preview it.
     */
    public void DownloadFinished()
    {
        // 提示刷新媒体库文件；
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(strMP3File)));
        sendBroadcast(intent);

        String strName = strMP3File.substring(strMP3File.lastIndexOf('/') + 1);
        strName = strName.replaceAll("_", "");
        AlertDialog.Builder ad = new AlertDialog.Builder(RingLibrary.this).setTitle(strName);

        ad.setItems(R.array.set_ring_option, new DialogInterface.OnClickListener()
        {

            public void onClick(DialogInterface dialog, int iIndex)
            {
                switch (iIndex)
                {
                case 0:

                    onCreateDialog(1).show();

                    break;

                case 1:
                    // 设置联系人
                    Log.i(TAG, "MyLibrary.this.strMP3File = " +strMP3File);
                    assingToContact(strMP3File);

                    break;
                case 2:
                    confirmDelete();
                    break;
                case 3:
                    // 试听
                    if (mStreamingProgressDlgPrev == null)
                    {
                        mStreamingProgressDlgPrev = new ProgressDialog(RingLibrary.this);
                        mStreamingProgressDlgPrev.setTitle(strMP3File.substring(strMP3File.lastIndexOf('/') + 1).replaceAll("_", ""));
                        mStreamingProgressDlgPrev.setIndeterminate(true);
                        mStreamingProgressDlgPrev.setCancelable(true);

                        mStreamingProgressDlgPrev.setButton(getString(R.string.btn_stop),
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        previewPlayerPrev.stop();
                                        previewPlayerPrev.reset();
                                        Message m = new Message();
                                        m.what = 20;
                                        myHandler.sendMessageDelayed(m, 0);

                                    }
                                });
                    }

                    // The title is set again on every show because strMP3File may have changed
                    // since the dialog was built.
                    mStreamingProgressDlgPrev.setTitle(strMP3File.substring(strMP3File.lastIndexOf('/') + 1).replaceAll("_", ""));
                    mStreamingProgressDlgPrev.show();

                    // Preparing the player runs off the main thread. When playback ends, the
                    // listener closes the dialog and posts 20 to return to the menu. Any failure
                    // only closes the dialog.
                    new Thread(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                previewPlayerPrev.reset();
                                previewPlayerPrev.setDataSource(strMP3File);
                                previewPlayerPrev.prepare();
                                previewPlayerPrev.start();
                                previewPlayerPrev.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                                {

                                    public void onCompletion(MediaPlayer mp)
                                    {
                                        try
                                        {
                                            mStreamingProgressDlgPrev.dismiss();
                                            previewPlayerPrev.reset();
                                            Message m = new Message();
                                            m.what = 20;
                                            myHandler.sendMessageDelayed(m, 0);
                                        }
                                        catch (Exception e)
                                        {

                                        }
                                    }
                                });
                            }
                            catch (Exception e)
                            {
                                mStreamingProgressDlgPrev.dismiss();
                               
                            }
                        }
                    }).start();

                    break;
                }
            }

        });

        ad.create().show();
    }

    /**
     * Builds the ring-type picker for id 1 and returns null for any other id. miSetType is reset
     * to 0 to match the preselected first item, so pressing OK without choosing sets the ringtone.
     */
    protected AlertDialog onCreateDialog(int iParam)
    {

        AlertDialog dialog = null;
        switch (iParam)
        {
        case 1:
        {
            miSetType = 0;
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(
                    android.R.drawable.ic_dialog_alert).setTitle(R.string.ring_picker_title);

            builder.setSingleChoiceItems(R.array.ring_types, 0, new DialogInterface.OnClickListener()
            {

                public void onClick(DialogInterface dialog, int which)
                {
                    miSetType = which;
                }

            }).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
            {

                public void onClick(DialogInterface dialog, int which)
                {
                    // Each branch checks that the file exists, then copies it with
                    // RingPreviewerActivity.copyMP3 using a type code. It drops any media store
                    // row for the copied path, inserts a row flagged for that single use, and
                    // makes that row the system default. Codes 1, 2 and 4 equal
                    // RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
                    switch (miSetType)
                    {
                    case 0:
                    {
                        File sampleFile = new File(strMP3File);
                        if (sampleFile.isFile() && sampleFile.exists())
                        {
                            Uri mUri;
                            // 拷贝到Envirment 环境 ；
                            String strMp3 = RingPreviewerActivity
                                    .copyMP3(RingLibrary.this, sampleFile, 1);

                            int iType = 1; // 1 为铃声；
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DATA, strMp3);
                            values.put(MediaStore.MediaColumns.TITLE, sampleFile.getName());
                            values.put(MediaStore.MediaColumns.SIZE, sampleFile.length());
                            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                            values.put(MediaStore.Audio.Media.IS_ALARM, false);
                            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                            Uri fileContentUri = MediaStore.Audio.Media
                                    .getContentUriForPath(strMp3);
                            // Deleting by DATA before the insert keeps the media store from
                            // holding two rows for the same path when the file is set more than
                            // once.
                            getContentResolver().delete(fileContentUri,
                                    MediaStore.MediaColumns.DATA + "=?", new String[] { strMp3 });

                            Uri ringtoneUri = MediaStore.Audio.Media.getContentUriForPath(strMp3);
                            mUri = getContentResolver().insert(ringtoneUri, values);

                            // The URI of the newly inserted row becomes the default ringtone.
                            RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, iType,
                                    mUri);
                            Toast.makeText(RingLibrary.this, R.string.tip_set_ringtone_success,
                                    1000).show();
                        }
                        else
                        {
                            Toast.makeText(RingLibrary.this, R.string.tip_set_ring_failed,
                                    1000).show();
                        }

                    }
                        break;
                    // Same steps with only the notification flag set, and type 2.
                    case 1:
                    {

                        File sampleFile = new File(strMP3File);
                        if (sampleFile.isFile() && sampleFile.exists())
                        {
                            Uri mUri;
                            // 拷贝到Envirment 环境 ；
                            String strMp3 = RingPreviewerActivity.copyMP3(
                                    RingLibrary.this.getApplicationContext(), sampleFile, 2);

                            int iType = 2; // 2 为通知；
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DATA, strMp3);
                            values.put(MediaStore.MediaColumns.TITLE, sampleFile.getName());
                            values.put(MediaStore.MediaColumns.SIZE, sampleFile.length());
                            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                            values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                            values.put(MediaStore.Audio.Media.IS_ALARM, false);
                            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                            Uri fileContentUri = MediaStore.Audio.Media
                                    .getContentUriForPath(strMp3);
                            getContentResolver().delete(fileContentUri,
                                    MediaStore.MediaColumns.DATA + "=?", new String[] { strMp3 });

                            Uri ringtoneUri = MediaStore.Audio.Media
                                    .getContentUriForPath(strMp3);
                            mUri = getContentResolver().insert(ringtoneUri, values);
                            RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this,
                                    iType, mUri);

                            Toast.makeText(RingLibrary.this,
                                    R.string.tip_set_notification_success, 1000)
                                    .show();
                        }
                        else
                        {
                            Toast.makeText(RingLibrary.this, R.string.tip_set_notification_failed,
                                    1000).show();
                        }

                    }
                        break;
                    // Same steps with only the alarm flag set, and type 4.
                    case 2:
                    {
                        File sampleFile = new File(strMP3File);
                        if (sampleFile.isFile() && sampleFile.exists())
                        {
                            Uri mUri;
                            // 拷贝到Envirment 环境 ；
                            String strMp3 = RingPreviewerActivity.copyMP3(
                                    RingLibrary.this.getApplicationContext(), sampleFile, 4);

                            int iType = 4; // 4 为闹铃；
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DATA, strMp3);
                            values.put(MediaStore.MediaColumns.TITLE, sampleFile.getName());
                            values.put(MediaStore.MediaColumns.SIZE, sampleFile.length());
                            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                            values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                            values.put(MediaStore.Audio.Media.IS_ALARM, true);
                            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                            Uri fileContentUri = MediaStore.Audio.Media
                                    .getContentUriForPath(strMp3);
                            getContentResolver().delete(fileContentUri,
                                    MediaStore.MediaColumns.DATA + "=?", new String[] { strMp3 });

                            Uri ringtoneUri = MediaStore.Audio.Media.getContentUriForPath(strMp3);
                            mUri = getContentResolver().insert(ringtoneUri, values);

                            RingtoneManager.setActualDefaultRingtoneUri(RingLibrary.this, iType,
                                    mUri);
                            Toast.makeText(RingLibrary.this, R.string.tip_set_alarm_success,
                                    1000).show();

                        }
                        else
                        {
                            Toast.makeText(RingLibrary.this, R.string.tip_set_alarm_failed,
                                    1000).show();
                        }

                    }
                        break;
                    }
                }
            }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
            {

                public void onClick(DialogInterface dialog, int i)
                {

                }

            });

            dialog = builder.create();
        }
            break;
        }
        return dialog;
    }

    /**
     * After a yes, deletes strMP3File only if it is an existing regular file that
     * DefUtils.isInRingFolder accepts. Otherwise, or on an exception, shows the failure toast. An
     * empty path does nothing.
     */
    private void confirmDelete()
    {
        AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(R.string.title_notice)
                .setMessage(R.string.msg_del);
        b.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                try
                {
                    // 执行删除操作
                    String strDir = strMP3File;
                    if (strDir.length() > 0)
                    {

                        File sampleFile = new File(strDir);

                        try
                        {
                            if (sampleFile.isFile() && sampleFile.exists() && DefUtils.isInRingFolder(sampleFile))
                            {
                                sampleFile.delete();
                                Toast.makeText(RingLibrary.this, R.string.msg_del_success,
                                        1000).show();
                            }
                            else
                                Toast.makeText(RingLibrary.this, R.string.msg_del_fail,
                                        1000).show();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            Toast.makeText(RingLibrary.this, R.string.msg_del_fail,
                                    1000).show();
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {

            }
        }).setCancelable(true).show();
    }

    private void handleIntent(Intent intent)
    {

        // Only a search intent leads to a message. The query is read, but message 11 carries
        // nothing with it.
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            String query = intent.getStringExtra(SearchManager.QUERY);

            Message m = new Message();
            m.what = 11;
            myHandler.sendMessageDelayed(m, 0);
        }
    }

    @Override
    public boolean onSearchRequested()
    {
        String strText = "search";
        // Opens the app-local search UI prefilled with the text, with that text selected, and
        // returns true to claim the request.
        startSearch(strText, true, null, false);
        
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        Log.i(TAG, "MyLibrary.onNewIntent invoked!");

        // setIntent comes first so that later getIntent calls return the search intent rather than
        // the launch intent.
        setIntent(intent);

        handleIntent(intent);
    }

    public void assingToContact(String strFile)
    {
        // The pattern matches any DATA value ending in the path; for example, /sdcard/x.mp3
        // becomes %/sdcard/x.mp3. If there is a match, column 0 of the first row is read as the
        // row id and appended to the external audio URI.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.MediaColumns.DATA + " like ?", new String[] { "%" + strFile }, null);
        Log.i(TAG, "strFile = " + strFile);

        if (cursor.getCount() > 0)
        {
            // 媒体库中已有该文件，直接使用其 id
            cursor.moveToFirst();
            int id = cursor.getInt(0);
            cursor.close();

            Uri mUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
            Intent intent = new Intent();
            intent.setData(mUri);
            intent.setClass(this, ChooseContactActivity.class);
            startActivity(intent);
        }
        else
        {
            cursor.close();
            // The file is not indexed yet, so it is registered as a ringtone-flagged row. Any row
            // for the same absolute path is deleted first, and the inserted URI is passed to
            // ChooseContactActivity.
            File sampleFile = new File(strFile);
            if (sampleFile.exists())
            {
                // 先登记到媒体库，再选择联系人
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, sampleFile.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, sampleFile.getName());
                values.put(MediaStore.MediaColumns.SIZE, sampleFile.length());
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                values.put(MediaStore.Audio.Media.IS_ALARM, false);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                Uri fileContentUri = MediaStore.Audio.Media
                        .getContentUriForPath(sampleFile.getAbsolutePath());
                String strPath = sampleFile.getAbsolutePath();
                getContentResolver().delete(fileContentUri,
                        MediaStore.MediaColumns.DATA + "=?", new String[] { strPath });

                Uri mUri = getContentResolver().insert(fileContentUri, values);
                Intent intent = new Intent();
                intent.setData(mUri);
                intent.setClass(this, ChooseContactActivity.class);
                startActivity(intent);
            }
            else
            {
                Toast.makeText(this, "error", 1000).show();
                Log.i(TAG, "error");
            }
        }
    }

    /**
     * Methods called by the loaded page with a track location. Both store the track in strMP3File,
     * which the later menu actions read.
     */
    class DemoJSInterface
    {
        public void audit(String strMp3)
        {

            Log.i(TAG, "-----audit---------------------- " + strMp3);

            // Stored before playback starts so that the player thread and later actions work on
            // this track.
            strMP3File = strMp3;
            if (mStreamingProgressDlg == null)
            {
                mStreamingProgressDlg = new ProgressDialog(RingLibrary.this);
                mStreamingProgressDlg.setMessage(getString(R.string.tip_get_stream));
                mStreamingProgressDlg.setIndeterminate(true);
                mStreamingProgressDlg.setCancelable(true);

                // Unlike the post-download preview, this stop button halts and resets the player
                // without reopening any menu.
                mStreamingProgressDlg.setButton(getString(R.string.btn_stop),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                previewPlayer.stop();
                                previewPlayer.reset();
                                Log.i(TAG, "audit onClick");
                            }
                        });
            }

            String strFileName = strMp3.substring(strMp3.lastIndexOf('/') + 1);
            mStreamingProgressDlg.setTitle(strFileName);
            mStreamingProgressDlg.show();

          
            // Setting the data source and preparing run off the main thread. On failure the stack
            // trace is printed and the dialog closed.
            new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        Log.i(TAG, "strMP3File = " + strMP3File);
                        previewPlayer.reset();
                        previewPlayer.setDataSource(strMP3File);
                        previewPlayer.prepare();
                        previewPlayer.start();
                        previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                        {

                            
                            public void onCompletion(MediaPlayer mediaplayer)
                            {
                                try
                                {
                                    mStreamingProgressDlg.dismiss();
                                    previewPlayer.reset();
                                    Log.i(TAG, "audit onCompletion called");
                                }
                                catch (Exception e)
                                {
                                }
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        mStreamingProgressDlg.dismiss();
                        
                    }
                }
            }).start();
        }

        /**
         * Builds the local path as strRingPath/version/<app version>/<name>, inserting an
         * underscore and the hash of the URL's directory before each dot of the name. Equal names
         * from different folders therefore get different files; for example, a.mp3 with a
         * directory hash of 42 becomes a_42.mp3. An existing file goes straight to
         * DownloadFinished. Otherwise the dialog shows 0% and QueryImgTask starts three threads.
         */
        public void download(String strMp3)
        {
            QueryImgTask task = new QueryImgTask();

            Object params[] = new Object[3];
            params[0] = strMp3;
            String strVersion = DefUtils.getAppVersion(getApplicationContext());
            // 避免文件名出现重复而导致出现的一系列问题；
            String strMP3Local = DefUtils.strRingPath + "version" + File.separator + strVersion
                    + File.separator;

            String strUrl = strMp3.substring(0, strMp3.lastIndexOf('/'));
            String strFileName = strMp3.substring(strMp3.lastIndexOf('/') + 1);

            strFileName = strFileName.replace(".", "_" + strUrl.hashCode() + ".");
            strMP3Local = strMP3Local + strFileName;

            params[1] = strMP3Local;
            int iThreadnum = 3;
            params[2] = String.valueOf(iThreadnum);

            strMP3File = strMP3Local;

            if (FileUtil.fileExist(strMP3File))
            {
                // 如果文件已经存在，直接设置；
                DownloadFinished();
            }
            else
            {
                Message m = new Message();
                m.what = MyHandler.SHOW_DIALOG;
                m.obj = "0%";
                myHandler.sendMessageDelayed(m, 0);

                task.execute(params);
            }
        }
    }

    /**
     * Created in a field initializer, so it runs on the main thread and serializes the codes
     * posted by the download, preview and search code. NOTIFY_DATA closes the dialog, shows a
     * toast and calls DownloadFinished. -2 and DISMISS_DIALOG close the dialog. 20 reopens the
     * file menu. SHOW_DIALOG shows a percent.
     */
    class MyHandler extends Handler
    {

        private static final int NOTIFY_DATA = 1;
        private static final int SHOW_PROGRESSBAR = 2;
        private static final int DISMISS_PROGRESSBAR = 3;
        private static final int SHOW_DOWNLOAD_PERCENT = 4;
        private static final int SHOW_DIALOG = 6;
        private static final int DISMISS_DIALOG = 7;

        private static final int SHOW_MSG = 8;

        private static final String INFO = "info";

        private void showMyDialog()
        {
            sendEmptyMessage(SHOW_DIALOG);
        }

        private void dismissMyDialog()
        {
            sendEmptyMessage(DISMISS_DIALOG);
        }

        private void notifyDataSetChanged()
        {
            Message msg = new Message();
            msg.what = NOTIFY_DATA;

            sendMessage(msg);
        }

        public void handleMessage(Message msg)
        {
            Log.i(TAG, "paramMessage.what: " + msg.what);
            switch (msg.what)
            {
            case NOTIFY_DATA:
                if (dialog != null)
                {
                    dialog.dismiss();
                    Toast toast = Toast.makeText(RingLibrary.this, R.string.tip_download_end,
                            2000);
                    toast.setGravity(Gravity.BOTTOM, 0, 0);
                    toast.show();

                    DownloadFinished();
                }
                break;
            // -2 comes from the polling thread after a cancel or an incomplete download.
            case -2:
                dialog.dismiss();
                break;
            // 20 is posted when the post-download preview ends or is stopped, returning the user
            // to the file menu.
            case 20:
                // 预听结束
                DownloadFinished();

                break;

            case DISMISS_DIALOG:

                Log.i(TAG, " dismiss called 1 ");
                if (dialog != null)
                {
                    Log.i(TAG, " dismiss called 2");
                    dialog.dismiss();

                }
                break;
            case SHOW_DIALOG:
                Log.i(TAG, " show called 1 ");

                // Checking bIndownload keeps a late progress message from reopening the dialog
                // after a cancel. A message without obj shows 0%.
                if (dialog != null && bIndownload)
                {
                    String strMsg = (String) msg.obj;
                    if (strMsg == null)
                        strMsg = "0%";
                    Log.i(TAG, " show called 2 ");
                    dialog.setMessage("Loading " + strMsg);
                    dialog.show();
                }
                break;

            default:
            }
            super.handleMessage(msg);
        }
    }

}
