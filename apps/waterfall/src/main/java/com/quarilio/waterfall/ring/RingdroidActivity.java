/*
 * Shows ring audio files from a version-specific folder as a paged list. The full list, filtered
 * by a case-insensitive match on each entry's path, is kept in mlist. The rows of the current page
 * are copied into mlist1, which backs the adapter. getLocalRings is the central step: each page
 * change, resume, search, refresh or delete rescans the folder, rebuilds mlist1 and measures each
 * shown row's duration with the shared MediaPlayer. A tap opens the previewer with the whole list
 * and an absolute index, a long-press deletes the file, and dialog id 1 registers a file as
 * ringtone, notification or alarm. NumPerPage must be set by setNumPage before any page arithmetic
 * runs.
 */
package com.quarilio.waterfall.ring;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.OtherUtil;
import com.quarilio.utils.POPOnlineUtil;
import com.quarilio.waterfall.R;
import com.quarilio.waterfall.SplashActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Lists the locally stored rings page by page. Tapping an entry opens the
 * previewer, a long-press offers to delete the file.
 */
public class RingdroidActivity extends ListActivity {

    private static final String TAG = "RingdroidActivity";
    private static final int CMD_EDIT = 1;
    private static final int CMD_DELETE = 2;
    private static final int CMD_ASSIGN = 3;
    private static final int CMD_PREVIEW = 4;
    /**
     * CMD_SEARCH and CMD_RESRESH serve as the menu item ids in onCreateOptionsMenu and
     * onOptionsItemSelected.
     */
    public static final int CMD_SEARCH = 5;
    private static final int CMD_RESRESH = 6;

    /**
     * Class name that onRecord and startRingdroidEditor target through setClassName for their edit
     * intents.
     */
    protected static String strEdit;

    /**
     * Every entry for the current filter. Each map holds "_dir" (the file path) and the row keys,
     * and absolute indices from clicks point into this list.
     */
    protected ArrayList<HashMap<String, Object>> mlist;
    /**
     * Only the current page. The adapter holds this same instance, so it is cleared and refilled
     * in place, never reassigned, and then notifyDataSetChanged is called.
     */
    protected ArrayList<HashMap<String, Object>> mlist1;
    protected SimpleAdapter mAdapter;
    private ListView lvRings;
    private ProgressDialog mloadDialog;
    /**
     * Created only after list setup in onCreate succeeds, which is why onResume checks it for
     * null.
     */
    private LocalRunnable mLocalRunnable;
    /**
     * Used only to read durations in getLocalRings and released in onDestroy. One instance is
     * reused through reset().
     */
    private MediaPlayer previewPlayer;
    /**
     * Index chosen in dialog 1. The default 0 matches the item that is checked at first, and 0, 1,
     * 2 select ringtone, notification and alarm.
     */
    private int miSetType;
    /**
     * Path that dialog 1 copies and registers. It must be set before OK is pressed, because new
     * File(null) throws a NullPointerException.
     */
    private String mStrFile;
    private AdView adView;

    private Animation animation;

    // 每页显示的最大数量
    public static int NumPerPage = 0;
    private static final int REQUEST_SEARCH_CODE = 100;

    /**
     * An empty string means no filter. Otherwise only entries whose "_dir" contains this text,
     * ignoring case, stay in mlist.
     */
    private String mFilterTxt = "";
    protected boolean mbGetContentIntent = true;
    protected int mCurItemIndex = 0;// 当前playlist的下标
    /**
     * False until the first onResume, which only sets it, because onCreate has already loaded the
     * list.
     */
    private boolean mbResume = false;
    /**
     * True after a search intent. The next Back then clears the filter instead of leaving the
     * activity.
     */
    private boolean bSearchState = false;
    /**
     * A single permit, so only one refreshListView reload holds it at a time.
     */
    private Semaphore semaphore = new Semaphore(1);

    private ProgressDialog mStreamingProgressDlg;
    // 新的intent,可能是搜索的
    private boolean bNewIntent = false;

    private ImageButton mBtnPrev, mBtnNext;
    private TextView mPageInfo;
    // 当前页码
    private int miPageIndex = 0;
    // 总页数
    private int miPageTotal = 0;

    /**
     * setNumPage must run here, before onCreate calls getLocalRings. Each button moves the page
     * index by one, then rescans and rebuilds the page, and updateView clamps the index and sets
     * the controls.
     */
    private void initView() {
        mBtnPrev = (ImageButton) findViewById(R.id.prev);
        mBtnNext = (ImageButton) findViewById(R.id.next);
        mPageInfo = (TextView) findViewById(R.id.page_info);
        setNumPage();
        mBtnPrev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Prev is hidden on page 0, so this normally stays at 0 or above. updateView also
                // clamps negative values to 0.
                miPageIndex--;
                getLocalRings();
                updateView();
                // Needed because mlist1 was refilled in place, so the adapter has no other way to
                // learn of the change.
                mAdapter.notifyDataSetChanged();
            }
        });
        mBtnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                miPageIndex++;
                getLocalRings();
                updateView();
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 根据 miPageIndex miPageTotal 来 更新View
     */
    private void updateView() {
        // Clamps the index at the first page and hides Prev there.
        if (miPageIndex <= 0) {
            mBtnPrev.setVisibility(View.GONE);
            miPageIndex = 0;
        } else
            mBtnPrev.setVisibility(View.VISIBLE);

        // With miPageTotal 0 this keeps miPageIndex at 0. The label below shows 0/0 in that case.
        if (miPageIndex < miPageTotal - 1)
            mBtnNext.setVisibility(View.VISIBLE);
        else {
            // On the last page, or past it, Next is hidden and the index is pulled back to the
            // last valid page.
            mBtnNext.setVisibility(View.GONE);
            miPageIndex = Math.max(miPageTotal - 1, 0);
        }

        if (miPageTotal <= 0)
            mPageInfo.setText(getResources().getString(R.string.page_info_head)
                    + "0/0");
        else {
            StringBuilder sb = new StringBuilder(getResources().getString(
                    R.string.page_info_head));
            // The label shows a one-based page. For example, index 1 of 3 pages shows the head
            // text followed by "2/3".
            sb.append(miPageIndex + 1).append("/");
            sb.append(miPageTotal);
            mPageInfo.setText(sb.toString());
        }
    }

    /**
     * Uses the shorter screen side, so rotation does not change the page size. Values over 480 are
     * capped to 480. Exactly 240 gives 4 rows, 320 gives 5 and 480 gives 6, and any other value,
     * such as 360, gives 5. For example, a 1080x1920 screen gives min 1080, capped to 480, so 6
     * rows.
     */
    private void setNumPage() {
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int x = Math.min(dm.widthPixels, dm.heightPixels);
        if (x > 480)
            x = 480;
        switch (x) {
        case 240:
            NumPerPage = 4;
            break;
        case 320:
            NumPerPage = 5;
            break;
        case 480:
            NumPerPage = 6;
            break;
        default:
            NumPerPage = 5;
            break;
        }
    }

    /**
     * 参数为mlist的长度 算出总页数
     */
    private int caclTotalPages(int x) {
        // Ceiling division. For example, 13 entries with 5 per page gives 13/5 = 2, and the
        // remainder 3 adds one page, so 3. 0 entries gives 0 pages.
        int y = x / NumPerPage;
        if (x % NumPerPage != 0)
            y++;
        return y;
    }

    /**
     * 显示最终提示弹框
     * 
     * @param message
     */
    private void showFinalAlert(CharSequence message) {
        // Cannot be cancelled. Its only button finishes the activity, and onCreate uses it when
        // list setup throws.
        new AlertDialog.Builder(RingdroidActivity.this)
                .setTitle(getResources().getText(R.string.alert_title_failure))
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                /* User clicked OK so do some stuff */
                                RingdroidActivity.this.finish();
                            }
                        }).setCancelable(false).show();
    }

    @Override
    public void onCreate(Bundle instanceState) {
        // Built before the list loads, because LocalRunnable shows and dismisses this dialog on
        // later resumes.
        mloadDialog = new ProgressDialog(this);
        mloadDialog.setIndeterminate(true);
        mloadDialog.setMessage("Loading...");

        // Must exist before getLocalRings below, which prepares it for each shown row.
        previewPlayer = new MediaPlayer();
        super.onCreate(instanceState);
        setContentView(R.layout.ring_select);
        // Sets NumPerPage and finds the page views, both of which getLocalRings and updateView
        // use.
        initView();
        // 关于Ad objects
        int x = 0;
        // With x fixed at 0, only the first ad unit id is used, and only when the list is not
        // empty.
        if (x < SplashActivity.mAdsList.size()) {
            String sAds = SplashActivity.mAdsList.get(x);
            Log.v("SplashActivity", "sAds  = " + sAds);
            adView = new AdView(this, AdSize.BANNER, sAds);
            LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
            // Add the adView to it
            layout.addView(adView);
            // Initiate a generic request to load it with an ad
            adView.loadAd(new AdRequest());
        }

        // Both lists must exist before getLocalRings, which locks on mlist and clears mlist1.
        mlist = new ArrayList<HashMap<String, Object>>();
        mlist1 = new ArrayList<HashMap<String, Object>>();
        try {
            getLocalRings();
            // The keys map in order onto the view ids below: "_artist" goes to row_artist,
            // "_album" to row_album, "_title" to row_title and "_id" to row_icon.
            String from[] = new String[] { "_artist", "_album", "_title", "_id" };

            mAdapter = new SimpleAdapter(this, mlist1, R.layout.ring_select_row, from,
                    new int[] { R.id.row_artist, R.id.row_album, R.id.row_title, R.id.row_icon });
            lvRings = getListView();
            lvRings.setAdapter(mAdapter);

            lvRings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    // position counts from the top of the page. For example, page index 2 with 5
                    // per page and position 3 gives mlist index 13.
                    mCurItemIndex = miPageIndex * NumPerPage + position;
                    Intent intent = new Intent(RingdroidActivity.this, RingPreviewerActivity.class);
                    intent.putExtra("cur_index", mCurItemIndex);
                    // The whole filtered list is passed, not just the page, so the index above
                    // stays valid in the previewer.
                    intent.putExtra("cur_list", mlist);
                    startActivity(intent);
                }
            });
            lvRings.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                public boolean onItemLongClick(AdapterView<?> parent,
                        View view, int position, long id) {
                    mCurItemIndex = miPageIndex * NumPerPage + position;
                    confirmDelete();
                    // Returning true consumes the long-press, so the item click does not also
                    // fire.
                    return true;
                }
            });
            mLocalRunnable = new LocalRunnable();
        } catch (Exception e) {
            showFinalAlert(e.toString());
            return;
        }
        animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
        // lvRings is assigned inside the try above. If the list setup threw, onCreate has returned.
        lvRings.startAnimation(animation);
    }

    // 刷新列表中显示的数据
    private void FilterList(List<HashMap<String, Object>> lst, String sFilter) {
        // A null filter returns without changing the list or the page.
        if (sFilter == null || sFilter.length() < 0)
            return;
        int i = 0;
        while (i < lst.size()) {
            // Each entry must carry a String "_dir". A missing one throws a NullPointerException
            // here.
            String tmp = (String) lst.get(i).get("_dir");
            if (!tmp.toLowerCase().contains(sFilter.toLowerCase())) {
                // After removal the next element moves into slot i. The decrement and the
                // increment below cancel out, so that element is checked too. For example, in
                // [a,b,c] with b removed at i=1, c is checked next at i=1.
                lst.remove(i);
                i--;
            }
            i++;
        }

        // Resets to page 0. getLocalRings saves and restores the page around this call, so the
        // reset only lasts for other callers.
        miPageTotal = caclTotalPages(lst.size());
        mlist1.clear();
        miPageIndex = 0;
        // When called from getLocalRings, lst is mlist, so this bound uses the filtered size.
        int iMax =
                (((miPageIndex + 1) * NumPerPage) > mlist.size()) ? mlist
                        .size() : ((miPageIndex + 1) * NumPerPage);
        for (int j = miPageIndex * NumPerPage; j < iMax; j++)
            mlist1.add(lst.get(j));
        updateView();
    }

    // 刷新listview
    private void refreshListView() {
        try {
            // Holds the single permit for the whole reload, so a second refresh waits until this
            // one has rebuilt both lists.
            semaphore.acquire();
            getLocalRings();

            Log.v("zxl", "refreshListView called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
            // mlist1 was refilled in place, so the adapter must be told.
            mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            semaphore.release();
        }
    }

    @Override
    public void onResume() {
        Log.v("zxl", "onResume called start\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
        // Later resumes reload the folder. run() is called directly on the main thread: it shows
        // the dialog and posts the actual reload.
        if (mbResume && mLocalRunnable != null) {
            mLocalRunnable.run();
            Log.v("zxl", "onResume called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
            // These run before the posted reload. When that reload finishes, it calls updateView
            // and notifies the adapter again.
            updateView();
            mAdapter.notifyDataSetChanged();
        } else
            mbResume = true;
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The player is created at the start of onCreate, before any step that can fail, so it is
        // set here.
        previewPlayer.release();
        super.onDestroy();
    }

    @Override
    protected AlertDialog onCreateDialog(int id) {
        switch (id) {
        case 1:
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.ring_picker_title);
            // The initial checked index 0 matches the default of miSetType. Each tap stores the
            // chosen index for the OK handler.
            builder.setSingleChoiceItems(R.array.ring_types, 0,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichBtn) {
                            miSetType = whichBtn;
                        }
                    })
                    .setPositiveButton(R.string.btn_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    switch (miSetType) {
                                    case 0:
                                        File file = new File(mStrFile);
                                        // Only an existing regular file is registered. Anything
                                        // else gets the failure toast.
                                        if (file.isFile() && file.exists()) {
                                            // The MediaStore row points at this copy through DATA,
                                            // while TITLE and SIZE are taken from the source file.
                                            String filePath = RingPreviewerActivity
                                                    .copyMP3(getApplicationContext(),
                                                            file, RingtoneManager.TYPE_RINGTONE);
                                            ContentValues values = new ContentValues();
                                            values.put(MediaStore.MediaColumns.DATA, filePath);
                                            values.put(MediaStore.MediaColumns.TITLE,
                                                    file.getName());
                                            values.put(MediaStore.MediaColumns.SIZE,
                                                    file.length());
                                            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                                            // Exactly one of the ringtone, notification and alarm
                                            // flags is true in each branch, and IS_MUSIC is always
                                            // false.
                                            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                                            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                                            values.put(MediaStore.Audio.Media.IS_ALARM, false);
                                            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                                            // Picks the internal or external audio table from the
                                            // copy's path, and the insert adds the row there.
                                            Uri uri = MediaStore.Audio.Media.getContentUriForPath(filePath);
                                            Uri newUri = RingdroidActivity.this
                                                    .getContentResolver()
                                                    .insert(uri, values);
                                            // The default is changed only when the insert returned
                                            // a row. The toast below checks the same condition to
                                            // choose between success and failure.
                                            if (newUri != null)
                                                RingtoneManager
                                                        .setActualDefaultRingtoneUri(
                                                                RingdroidActivity.this,
                                                                RingtoneManager.TYPE_RINGTONE,
                                                                newUri);
                                            Toast.makeText(
                                                    RingdroidActivity.this,
                                                    newUri != null ? R.string.tip_set_ringtone_success : R.string.tip_set_ring_failed,
                                                    1000).show();
                                        } else {
                                            Toast.makeText(
                                                    RingdroidActivity.this,
                                                    R.string.tip_set_ring_failed,
                                                    1000).show();
                                        }
                                        break;
                                    case 1:
                                        // Same steps as case 0, but registers the file as the
                                        // default notification sound.
                                        file = new File(mStrFile);
                                        if (file.isFile() && file.exists()) {
                                            String filePath = RingPreviewerActivity
                                                    .copyMP3(getApplicationContext(),
                                                            file, RingtoneManager.TYPE_NOTIFICATION);
                                            ContentValues values = new ContentValues();
                                            values.put(MediaStore.MediaColumns.DATA, filePath);
                                            values.put(MediaStore.MediaColumns.TITLE,
                                                    file.getName());
                                            values.put(MediaStore.MediaColumns.SIZE,
                                                    file.length());
                                            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                                            values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                                            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                                            values.put(MediaStore.Audio.Media.IS_ALARM, false);
                                            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                                            Uri uri = MediaStore.Audio.Media.getContentUriForPath(filePath);
                                            Uri newUri = RingdroidActivity.this
                                                    .getContentResolver()
                                                    .insert(uri, values);
                                            if (newUri != null)
                                                RingtoneManager.setActualDefaultRingtoneUri(
                                                        RingdroidActivity.this,
                                                        RingtoneManager.TYPE_NOTIFICATION,
                                                        newUri);
                                            Toast.makeText(RingdroidActivity.this,
                                                    newUri != null ? R.string.tip_set_notification_success : R.string.tip_set_notification_failed,
                                                    1000).show();
                                        } else {
                                            Toast.makeText(RingdroidActivity.this,
                                                    R.string.tip_set_notification_failed,
                                                    1000).show();
                                        }
                                        break;
                                    case 2:
                                        // Same steps again, for the default alarm sound.
                                        file = new File(mStrFile);
                                        if (file.isFile() && file.exists()) {
                                            String filePath = RingPreviewerActivity
                                                    .copyMP3(getApplicationContext(),
                                                            file, RingtoneManager.TYPE_ALARM);
                                            ContentValues values = new ContentValues();
                                            values.put(MediaStore.MediaColumns.DATA, filePath);
                                            values.put(MediaStore.MediaColumns.TITLE,
                                                    file.getName());
                                            values.put(MediaStore.MediaColumns.SIZE,
                                                    file.length());
                                            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                                            values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                                            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                                            values.put(MediaStore.Audio.Media.IS_ALARM, true);
                                            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                                            Uri uri = MediaStore.Audio.Media.getContentUriForPath(filePath);
                                            Uri newUri = RingdroidActivity.this
                                                    .getContentResolver()
                                                    .insert(uri, values);
                                            if (newUri != null)
                                                RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this,
                                                        RingtoneManager.TYPE_ALARM, newUri);
                                            Toast.makeText(RingdroidActivity.this,
                                                    newUri != null ? R.string.tip_set_alarm_success : R.string.tip_set_alarm_failed, 1000).show();
                                        } else {
                                            Toast.makeText(RingdroidActivity.this,
                                                    R.string.tip_set_alarm_failed, 1000).show();
                                        }
                                        break;
                                    // Any other index does nothing.
                                    default:
                                        break;
                                    }
                                }

                            })
                    .setNegativeButton(R.string.btn_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                }
                            });
            return builder.create();
        }
        // Any other dialog id gets no dialog.
        return null;
    }

    /**
     * mCurItemIndex must be an absolute index into mlist, as set by the long-press handler. An
     * entry with an empty path gets an immediate failure toast and no dialog.
     */
    private void confirmDelete() {
        if (((String) mlist.get(mCurItemIndex).get("_dir")).length() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    RingdroidActivity.this)
                    .setTitle(R.string.title_warning)
                    .setMessage(R.string.msg_del);
            builder.setPositiveButton(R.string.btn_yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            try {
                                // The path is read again when the user confirms, from the same
                                // mlist index.
                                String file = (String) mlist.get(mCurItemIndex).get(
                                        "_dir");
								Log.i("RingdroidActivity", "confirmDelete: " +
										file);
                                if (file.length() > 0) {
									File f = new File(file);
									try {
										// The checks short-circuit, so delete() runs only on an
										// existing regular file. A false return from any check
										// gives the failure toast.
										if (f.isFile() && f.exists() && f.delete()) {
											Toast.makeText(RingdroidActivity.this,R.string.msg_del_success,1000).show();
                                        } else{
                                            Toast.makeText(RingdroidActivity.this,R.string.msg_del_fail,1000).show();
                                        }
									} catch (Exception e) {
										e.printStackTrace();
										Toast.makeText(RingdroidActivity.this,R.string.msg_del_fail,1000).show();
									}
                                    // The entry is dropped whatever the delete result.
                                    // getLocalRings then clears mlist and rescans the folder, so
                                    // the final list reflects what is on disk.
                                    mlist.remove(mCurItemIndex);
                                    mAdapter.notifyDataSetChanged();
                                    getLocalRings();
                                    // Clamps the page index if the deletion removed the last page.
                                    // See the worked example in getLocalRings.
                                    updateView();
                                    mAdapter.notifyDataSetChanged();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                }
                            }).setCancelable(true).show();
        } else {
            Toast.makeText(RingdroidActivity.this,
                    R.string.msg_del_fail, Toast.LENGTH_SHORT).show();
        }
    }

    private void onRecord() {
        try {
            Uri uri = Uri.parse("record");
            Intent intent = new Intent(Intent.ACTION_EDIT, uri);
            intent.putExtra("was_get_content_intent", mbGetContentIntent);
            intent.setClassName(this, strEdit);
            // The "record" URI and any exception are not checked further. A failure to start the
            // activity is silently ignored.
            startActivityForResult(intent, REQUEST_CODE_EDIT);
        } catch (Exception e) {
        }
    }

    /**
     * Holds the lock on mlist while it rescans the version folder, applies the filter, recomputes
     * the page count and rebuilds mlist1. Durations are measured only for the rows of the current
     * page, and this happens again on every call.
     */
    protected void getLocalRings() {

        synchronized (mlist) {
            if (mlist.size() > 0)
                mlist.clear();
            // The folder path is the ring root, then "version", then the app version, each
            // followed by a separator.
            String version = DefUtils.getAppVersion(getApplicationContext());
            mlist.addAll(POPOnlineUtil.getRings(DefUtils.strRingPath + "version"
                    + File.separator + version + File.separator));
            if (mFilterTxt != null && mFilterTxt.length() > 0) {
                // FilterList resets the page to 0, so the page is saved and restored to keep the
                // user's page across filtered reloads.
                int iPage = miPageIndex;
                FilterList(mlist, mFilterTxt);
                miPageIndex = iPage;
            }

            miPageTotal = caclTotalPages(mlist.size());

            mlist1.clear();
            // The upper bound is min((page+1)*NumPerPage, size). For example, page 1 with 5 per
            // page and 8 entries gives min(10, 8) = 8.
            int iMax =
                    (((miPageIndex + 1) * NumPerPage) > mlist.size()) ? mlist.size()
                            : ((miPageIndex + 1) * NumPerPage);
            // If the page start is past the end, the previous page's start is used. For example, 5
            // per page and page 2 holding only item 10: after a delete leaves 10 entries, iMax is
            // 10 and x becomes 5, so rows 5 to 9 show, and updateView then sets the page index to
            // 1.
            int x =
                    (miPageIndex * NumPerPage >= mlist.size()) ? ((miPageIndex - 1) * NumPerPage)
                            : (miPageIndex * NumPerPage);
            // On page 0 with an empty list, x would be -NumPerPage. It is clamped to 0, and the
            // loop runs zero times.
            if (x < 0)
                x = 0;
            for (int j = x; j < iMax; j++) {

                try {
                    String sTmp = (String) mlist.get(j).get("_dir");
                    // The single player is reused for every row. reset() below returns it to the
                    // idle state so the next setDataSource is allowed. If prepare throws, the catch
                    // resets it and the row is still added without a length.
                    previewPlayer.setDataSource(sTmp);
                    previewPlayer.prepare();
                    // The "_artist" field is overwritten with a length label, so the artist column
                    // shows the duration. getDuration is in milliseconds, so 95000 becomes 95
                    // seconds before it is formatted.
                    mlist.get(j).put(
                            "_artist",
                            "Length: "
                                    + OtherUtil.FormatDuration(previewPlayer
                                            .getDuration() / 1000));
                    previewPlayer.reset();
                } catch (Exception e) {
                    e.printStackTrace();
                    previewPlayer.reset();
                }

                // The row is added even when measuring failed, keeping whatever "_artist" it
                // already had.
                mlist1.add(mlist.get(j));
            }
            // Clamps the page index and updates the buttons and the label to the new page count.
            updateView();
        }
    }

    protected static final int REQUEST_CODE_EDIT = 1;

	protected void
	startRingdroidEditor(int iDirectType) {
        try {
            // iDirectType is used as an index into mlist. Out-of-range values launch nothing, and
            // any exception is swallowed.
            if (mlist.size() > iDirectType) {
                String strRingDir = (String) mlist.get(iDirectType).get("_dir");
                Uri uri = Uri.parse(strRingDir);
                Intent intent = new Intent(Intent.ACTION_EDIT, uri);
                intent.putExtra("was_get_content_intent", mbGetContentIntent);
                intent.setClassName(this, strEdit);
                startActivityForResult(intent, REQUEST_CODE_EDIT);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the loading dialog, then posts the reload to the list view's queue, so it runs on the
     * main thread after the current call returns. The dialog is dismissed once the reload
     * completes.
     */
    class LocalRunnable implements Runnable {
        public void run() {
            mloadDialog.show();
            lvRings.post(new Runnable() {
                public void run() {
                    refreshListView();
                    mloadDialog.dismiss();
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The first Back after a search clears the filter, reloads the full list and consumes
            // the key. A later Back reaches the default handling.
            if (bSearchState) {
                bNewIntent = true;
                bSearchState = false;
                mFilterTxt = "";
                refreshListView();
                return true;
            } else {
                if (bNewIntent) {
                    bNewIntent = false;
                    return super.onKeyDown(keyCode, event);
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Asks for confirmation, and only OK finishes the activity.
     */
    public void quitSystem() {
        new AlertDialog.Builder(this)
                .setTitle(
                        getResources().getString(R.string.title_notice))
                .setMessage(
                        getResources().getString(R.string.txt_quit_body))
                .setIcon(R.drawable.icon)
                .setPositiveButton(
                        getResources().getString(R.string.btn_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                RingdroidActivity.this
                                        .finish();
                            }
                        })
                .setNegativeButton(
                        getResources().getString(R.string.btn_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                            }
                        }).show();
    }

    /**
     * Ignores the edited text and reloads with the current mFilterTxt.
     */
    public void afterTextChanged(Editable s) {
        refreshListView();
    }

    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Adds two items: search, which opens the search UI, and refresh, which clears the filter.
        menu.add(0, CMD_SEARCH, 0, R.string.search_edit_box).setIcon(
                R.drawable.search);
        menu.add(0, CMD_RESRESH, 0, R.string.menu_refresh).setIcon(
                R.drawable.ic_menu_refresh);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored, and this method always reports the item as handled.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
        case CMD_SEARCH:
            onSearchRequested();
            break;
        case CMD_RESRESH:
            // Clears the filter and reloads all files. The page index is kept, and getLocalRings
            // pulls it back if it is now past the end.
            mFilterTxt = "";
            refreshListView();
            break;
        default:
            break;
        }
        return true;
    }

    private void handleIntent(Intent intent) {
        final String action = intent.getAction();
        // Only search intents change the filter. The text is stored, and the list is reloaded and
        // filtered by getLocalRings.
        if (Intent.ACTION_SEARCH.equals(action)) {
            final String query = intent.getStringExtra(SearchManager.QUERY);
            mFilterTxt = query;
            bSearchState = true;
            // Results start from the first page. getLocalRings keeps this 0 across its call to
            // FilterList.
            miPageIndex = 0;
            refreshListView();
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Opens the search UI with "Search" as the preselected initial text, no extra app data,
        // and a local search rather than a global one.
        startSearch("Search", true, null, false);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }
}
