/*
 * A paged list screen for ring audio files. getLocalRings reloads every entry from the versioned
 * ring directory into mlist, keeps only those whose path contains mFilterTxt, measures the length
 * of each file on the current page and copies that page into mlist1, which the SimpleAdapter
 * shows. The paging buttons, search intents, the Back key, the refresh menu and onResume all
 * change miPageIndex or mFilterTxt and then reload through getLocalRings, and updateView clamps
 * the index and redraws the page controls. NumPerPage must be set by setNumPage before any reload,
 * because caclTotalPages divides by it. Tapping a row opens RingPreviewerActivity with the whole
 * list, and a long press offers to delete the file from disk.
 */
package com.quarilio.background2.ring;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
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
import com.quarilio.background2.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.OtherUtil;
import com.quarilio.utils.POPOnlineUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

public class RingdroidActivity extends ListActivity
{
    private ListView lvRings;
    /**
     * Backed by mlist1, so it must be told with notifyDataSetChanged each time mlist1 is refilled.
     */
    protected SimpleAdapter mAdapter;

    private ImageButton mBtnPrev;
    private ImageButton mBtnNext;
    private TextView mPageInfo; // 显示第几页
    /**
     * Created at the end of the setup in onCreate; onResume runs it only when it is not null.
     */
    private LocalRunnable mLocalRunnable;

    /**
     * Used only to read the duration of each file on the visible page; it is released in
     * onDestroy.
     */
    private MediaPlayer previewPlayer;

    /**
     * Every loaded entry, each a map holding the file path under "_dir". An absolute index into it
     * is page * NumPerPage + row position.
     */
    protected ArrayList<HashMap<String, Object>> mlist;
    /**
     * Holds only the current page's rows. It is the adapter's own list, so it is cleared and
     * refilled in place and never replaced.
     */
    protected ArrayList<HashMap<String, Object>> mlist1;
    private ProgressDialog mloadDialog;

    /**
     * An empty string means no filter. handleIntent sets it, and it is cleared by Back in search
     * state and by the refresh menu item.
     */
    private String mFilterTxt = "";
    /**
     * CMD_SEARCH and CMD_RESRESH double as menu item ids in onCreateOptionsMenu and
     * onOptionsItemSelected.
     */
    public static final int CMD_SEARCH = 5;
    private static final int CMD_DELETE = 2;
    private static final int CMD_ASSIGN = 3;
    private static final int CMD_PREVIEW = 4;
    private static final int CMD_RESRESH = 6;
    private static final int CMD_EDIT = 1;
    private static final int REQUEST_SEARCH_CODE = 100;

    private static final String TAG = "RingdroidActivity";

    private Animation animation;

    /**
     * Serves both as the dialog id in onCreateDialog and as the request code in
     * startActivityForResult.
     */
    protected static final int REQUEST_CODE_EDIT = 1;

    /**
     * Class name of the editor activity that onRecord and startRingdroidEditor launch through
     * setClassName.
     */
    protected static String strEdit;
    protected boolean mbGetContentIntent = true;

    /**
     * Absolute index into mlist, not a row position within the page.
     */
    protected int mCurItemIndex = 0;
    /**
     * Stays false until the first onResume, so that resume does not reload the list that onCreate
     * has just loaded.
     */
    private boolean mbResume = false;
    /**
     * True while a search filter is active; Back then clears the filter instead of leaving the
     * screen.
     */
    private boolean bSearchState = false;

    /**
     * It has a single permit, so only one refreshListView reload runs at a time.
     */
    private Semaphore semaphore = new Semaphore(1);

    /**
     * Set when Back clears a search; the next Back resets it and falls through to the default
     * handling.
     */
    private boolean bNewIntent = false;

    /**
     * Zero-based index of the shown page; miPageTotal is the page count, which is 0 for an empty
     * list.
     */
    private int miPageIndex = 0;
    private int miPageTotal = 0;

    /**
     * Rows per page, chosen by setNumPage. It is static, so every instance shares the last value
     * set.
     */
    public static int NumPerPage = 0;

    private AdView adView;

    private void initView() { // 绑定翻页按钮和页码显示
        mBtnPrev = (ImageButton) findViewById(R.id.prev);
        mBtnNext = (ImageButton) findViewById(R.id.next);
        mPageInfo = (TextView) findViewById(R.id.page_info);
        // Runs before onCreate calls getLocalRings, so NumPerPage is nonzero by the time
        // caclTotalPages divides by it.
        setNumPage();
        mBtnPrev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The index changes before getLocalRings so that the reload slices the new page.
                // updateView then hides the button at either end, so the index cannot pass the
                // first or last page.
                miPageIndex--;
                getLocalRings();
                updateView();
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

    // Updates the paging buttons and the page info text
    private void updateView() {
        if (miPageIndex <= 0) {
            mBtnPrev.setVisibility(View.GONE);
            miPageIndex = 0;
        } else {
            mBtnPrev.setVisibility(View.VISIBLE);
        }
        // For example, with 3 pages the next button shows on indexes 0 and 1 and is hidden on
        // index 2.
        if (miPageIndex < miPageTotal - 1) {
            mBtnNext.setVisibility(View.VISIBLE);
        } else {
            mBtnNext.setVisibility(View.GONE);
            // Clamps the index to the last page, and to 0 when there are no rings.
            miPageIndex = Math.max(miPageTotal - 1, 0);
        }
        if (miPageTotal <= 0) {
            mPageInfo.setText(getResources().getString(R.string.page_info_head) + "0/0");
        } else {
            StringBuilder sb = new StringBuilder(getResources().getString(R.string.page_info_head));
            // The label is 1-based, so index 0 of 3 pages reads "1/3".
            sb.append(miPageIndex + 1).append("/");
            sb.append(miPageTotal);
            mPageInfo.setText(sb.toString());
        }
    }

    /**
     * Uses the shorter screen side in pixels and needs an exact match. For example, 720x1280 gives
     * 720, which falls to the default of 5 rows. The 1280 case is reached only when both sides are
     * at least 1280.
     */
    private void setNumPage() {

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        
        int screenSize = Math.min(width, height);

        switch (screenSize) {
            case 240:
                NumPerPage = 4;
               
                break;
            case 320:
                NumPerPage = 5;
                
                break;
            case 480:
                NumPerPage = 6;
                
                break;

            case 1280:
                NumPerPage = 6;
                
                break;

            default:
                NumPerPage = 5;

                break;
        }

    }

    /**
     * Ceiling division. For 13 entries at 5 per page, 13 / 5 = 2 and the remainder 3 adds a page,
     * giving 3. Zero entries give 0 pages.
     */
    private int caclTotalPages(int num) {
        int page = num / NumPerPage;
        if (num % NumPerPage != 0)
            page++;
        return page;
    }

    /**
     * The dialog cannot be cancelled, and its only button finishes the activity; onCreate uses it
     * when setup throws.
     */
    private void showFinalAlert(CharSequence message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getResources().getText(R.string.alert_title_failure)).setMessage(message);

        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        }).setCancelable(false).show();
    }

    /**
     * Index of the choice made in the type dialog: 0 ringtone, 1 notification, 2 alarm. It starts
     * at 0, the item checked first.
     */
    private int miSetType;

    @Override
    public void onCreate(Bundle instanceState) {
        // The loading dialog and the player are built before any reload can need them;
        // LocalRunnable shows this dialog.
        mloadDialog = new ProgressDialog(this);
        mloadDialog.setIndeterminate(true);
        mloadDialog.setMessage("Loading...");

        previewPlayer = new MediaPlayer();
        super.onCreate(instanceState);

        setContentView(R.layout.ring_select);
        // Must follow setContentView, because initView looks up the paging views in that layout.
        initView();

        // Create the AdView
        adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");

        // The banner is added to the adlayout container from ring_select, and a plain AdRequest
        // loads it.
        LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);

        // Add the adView to it
        layout.addView(adView);

        // Initiate a generic request to load it with an ad
        com.google.ads.AdRequest request = new com.google.ads.AdRequest();

        adView.loadAd(request);

        // Both lists must exist before getLocalRings, which locks on mlist and fills both.
        mlist = new ArrayList<HashMap<String, Object>>();
        mlist1 = new ArrayList<HashMap<String, Object>>();
        try {

            getLocalRings();

            // "_artist" shows the "Length:" text written by getLocalRings, and "_id" is bound to
            // the row icon view.
            String[] fileFields = new String[] { "_artist", "_album", "_title", "_id" };
            int[] viewIds = new int[] { R.id.row_artist, R.id.row_album, R.id.row_title, R.id.row_icon };
            mAdapter = new SimpleAdapter(this, mlist1, R.layout.ring_select_row, fileFields, viewIds);
            lvRings = getListView();

            lvRings.setAdapter(mAdapter);

            lvRings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Turns a row position into an absolute index. For example, page 2 at 5 per
                    // page with row 3 gives 13.
                    mCurItemIndex = miPageIndex * NumPerPage + position;
                    Intent intent = new Intent(RingdroidActivity.this, RingPreviewerActivity.class);
                    intent.putExtra("cur_index", mCurItemIndex);
                    // putExtra takes the ArrayList as a Serializable, so every value in its maps
                    // has to be serializable.
                    intent.putExtra("cur_list", mlist);
                    startActivity(intent);
                }
            });

            lvRings.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    mCurItemIndex = miPageIndex * NumPerPage + position;
                    confirmDelete();
                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    return true;
                }
            });

            mLocalRunnable = new LocalRunnable();
        } catch (Exception e2) {
            // Returns before the animation, so a failed setup shows only this alert.
            showFinalAlert(e2.toString());
            return;
        }

        animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
        // lvRings is assigned inside the try above; if that block throws, onCreate returns before
        // this line.
        lvRings.startAnimation(animation);

    }

    /**
     * Removes from data, in place, every entry whose "_dir" does not contain the text, ignoring
     * case. After a removal i steps back so the entry shifted into slot i is checked: with [a, b,
     * c] and b removed at 1, c moves to 1 and i goes back to 0, then forward to 1. It then resets
     * to the first page and refills mlist1.
     */
    private void FilterList(List<HashMap<String, Object>> data, String sText) {
        if (sText == null || sText.length() < 0) {
            return;
        }

        int i = 0;
        for (i = 0; i < data.size(); i++) {
            String strDir = (String) data.get(i).get("_dir");
            if (!strDir.toLowerCase().contains(sText.toLowerCase())) {
                data.remove(i);
                i -= 1;
            }
        }

        miPageTotal = caclTotalPages(data.size());
        mlist1.clear();

        miPageIndex = 0;

        int max = 0;
        // Its one caller passes mlist as data, so this bound is the filtered size.
        if ((miPageIndex + 1) * NumPerPage > mlist.size()) {
            max = mlist.size();
        } else {
            max = (miPageIndex + 1) * NumPerPage;
        }
        for (i = miPageIndex * NumPerPage; i < max; i++) {
            mlist1.add(data.get(i));
        }

        updateView();

    }

    /**
     * Holds the single permit while reloading, so the reload and the notify happen as one step.
     */
    private void refreshListView() {
        try {
            semaphore.acquire();
            getLocalRings();
            Log.v("zxl", "refreshListView called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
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
        // Later resumes reload through LocalRunnable. run() is called directly: it shows the
        // dialog and posts the reload, so updateView and the notify below run before the posted
        // reload.
        if (mbResume && mLocalRunnable != null) {
            mLocalRunnable.run();
            Log.v("zxl", "onResume called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
            updateView();
            mAdapter.notifyDataSetChanged();
        } else
            mbResume = true;

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // onCreate creates the player before anything that can fail, so it exists here.
        previewPlayer.release();
        super.onDestroy();
    }

    /**
     * Reloads the list when the text changes; the two other text callbacks do nothing.
     */
    public void afterTextChanged(Editable s) {
        refreshListView();
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Only REQUEST_CODE_EDIT builds a dialog; other ids return null. The OK handler reads
     * mStrFile, so it must hold a file path before the dialog is shown.
     */
    @Override
    protected AlertDialog onCreateDialog(int id) {
        switch (id) {
            case REQUEST_CODE_EDIT:
                AlertDialog.Builder ab = new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.ring_picker_title);

                ab.setSingleChoiceItems(R.array.ring_types, 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        miSetType = which;
                    }
                }).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (miSetType) {
                            case 0:
                                // Each case copies the file with copyMP3 for its type and inserts
                                // a MediaStore row with only its own flag set. Only when the
                                // insert returns a Uri is that Uri made the default for the type;
                                // otherwise the failure toast shows.
                                File ring = new File(mStrFile);
                                if (ring.isFile() && ring.exists()) {
                                    String path = RingPreviewerActivity.copyMP3(getApplicationContext(), ring,
                                            RingtoneManager.TYPE_RINGTONE);

                                    ContentValues values = new ContentValues();
                                    values.put(MediaStore.MediaColumns.DATA, path);
                                    values.put(MediaStore.MediaColumns.TITLE, ring.getName());
                                    values.put(MediaStore.MediaColumns.SIZE, ring.length());
                                    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                                    values.put(MediaStore.Audio.Media.IS_ALARM, false);
                                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                                    // The helper picks the internal or external audio content Uri
                                    // from the copied file's path.
                                    Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);
                                    Uri newUri = getContentResolver().insert(uri, values);
                                    if (newUri != null)
                                        RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this,
                                                RingtoneManager.TYPE_RINGTONE, newUri);
                                    Toast.makeText(RingdroidActivity.this, newUri != null ? R.string.tip_set_ringtone_success : R.string.tip_set_ring_failed, 1000)
                                            .show();
                                } else
                                    Toast.makeText(RingdroidActivity.this, R.string.tip_set_ring_failed, 1000)
                                            .show();
                                break;
                            case 1:
                                File notify = new File(mStrFile);
                                if (notify.isFile() && notify.exists()) {
                                    String path = RingPreviewerActivity.copyMP3(getApplicationContext(), notify,
                                            RingtoneManager.TYPE_NOTIFICATION);

                                    ContentValues values = new ContentValues();
                                    values.put(MediaStore.MediaColumns.DATA, path);
                                    values.put(MediaStore.MediaColumns.TITLE, notify.getName());
                                    values.put(MediaStore.MediaColumns.SIZE, notify.length());
                                    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                                    values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                                    values.put(MediaStore.Audio.Media.IS_ALARM, false);
                                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                                    Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);
                                    Uri newUri = getContentResolver().insert(uri, values);
                                    if (newUri != null)
                                        RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this,
                                                RingtoneManager.TYPE_NOTIFICATION, newUri);
                                    Toast.makeText(RingdroidActivity.this, newUri != null ? R.string.tip_set_notification_success : R.string.tip_set_notification_failed,
                                            1000).show();
                                } else
                                    Toast.makeText(RingdroidActivity.this, R.string.tip_set_notification_failed,
                                            1000).show();
                                break;
                            case 2:
                                File alarm = new File(mStrFile);
                                if (alarm.isFile() && alarm.exists()) {
                                    String path = RingPreviewerActivity.copyMP3(getApplicationContext(), alarm,
                                            RingtoneManager.TYPE_ALARM);

                                    ContentValues values = new ContentValues();
                                    values.put(MediaStore.MediaColumns.DATA, path);
                                    values.put(MediaStore.MediaColumns.TITLE, alarm.getName());
                                    values.put(MediaStore.MediaColumns.SIZE, alarm.length());
                                    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                                    values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                                    values.put(MediaStore.Audio.Media.IS_ALARM, true);
                                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                                    Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);
                                    Uri newUri = getContentResolver().insert(uri, values);
                                    if (newUri != null)
                                        RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this,
                                                RingtoneManager.TYPE_ALARM, newUri);
                                    Toast.makeText(RingdroidActivity.this, newUri != null ? R.string.tip_set_alarm_success : R.string.tip_set_alarm_failed, 1000)
                                            .show();
                                } else
                                    Toast.makeText(RingdroidActivity.this, R.string.tip_set_alarm_failed, 1000)
                                            .show();
                                break;
                        }

                    }
                }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                return ab.create();
        }
        return null;
    }

    /**
     * File path that the type dialog's OK handler reads.
     */
    private String mStrFile;

    /**
     * Reads the path at mCurItemIndex and refuses an empty one. The confirm handler reads the path
     * again when the button is pressed.
     */
    private void confirmDelete() {

        String strDir = (String) mlist.get(mCurItemIndex).get("_dir");

        if (strDir.length() <= 0) {
            Toast.makeText(this, R.string.msg_del_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder ab = new AlertDialog.Builder(this).setTitle(R.string.title_warning)
                .setMessage(R.string.msg_del);
        ab.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                try {
                    String strDir = (String) mlist.get(mCurItemIndex).get("_dir");
                    Log.i(TAG, "confirmDelete: " + strDir);
                    if (strDir.length() > 0) {
                        File file = new File(strDir);

                        try {
                            if (file.isFile() && file.exists() && file.delete()) {
                                Toast.makeText(RingdroidActivity.this, R.string.msg_del_success,
                                        1000).show();

                            } else {
                                Toast.makeText(RingdroidActivity.this, R.string.msg_del_fail,
                                        1000).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(RingdroidActivity.this, R.string.msg_del_fail, 1000)
                                    .show();
                        }

                        // The entry is dropped whether or not the delete worked, but getLocalRings
                        // then clears mlist and reloads it from the ring directory.
                        mlist.remove(mCurItemIndex);
                        mAdapter.notifyDataSetChanged();
                        getLocalRings();
                        updateView();
                        mAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setCancelable(true).show();
    }

    /**
     * Starts the editor with the Uri "record" in place of a file and ignores any failure to launch
     * it.
     */
    private void onRecord() {
        try {
            Uri uri = Uri.parse("record");
            Intent intent = new Intent(Intent.ACTION_EDIT, uri);
            intent.putExtra("was_get_content_intent", mbGetContentIntent);
            intent.setClassName(this, strEdit);
            startActivityForResult(intent, REQUEST_CODE_EDIT);
        } catch (Exception e) {
        }

    }

    // Load the ring files into mlist and fill mlist1 with the
    // current page.
    protected void getLocalRings() {
        // The lock is mlist itself, and both lists change only inside it.
        synchronized (mlist) {
            if (mlist.size() > 0)
                mlist.clear();

            // Reads from the ring path followed by "version", the app version and a separator.
            String version = DefUtils.getAppVersion(getApplicationContext());
            mlist.addAll(POPOnlineUtil.getRings(DefUtils.strRingPath + "version" + File.separator + version
                    + File.separator));
            if (mFilterTxt != null && mFilterTxt.length() > 0) {
                // FilterList resets the page to 0, so the index is saved and put back, which lets
                // paging work inside filtered results.
                int iPage = miPageIndex;
                FilterList(mlist, mFilterTxt);
                miPageIndex = iPage;
            }

            miPageTotal = caclTotalPages(mlist.size());
            mlist1.clear();

            int max = 0;
            // Works out max as min((page + 1) * N, size). For example, size 13, N 5 and page 2
            // give 15 > 13, so max is 13.
            if ((miPageIndex + 1) * NumPerPage > mlist.size()) {
                max = mlist.size();
            } else {
                max = (miPageIndex + 1) * NumPerPage;
            }

            int min = 0;
            // When the page starts past the end, the slice falls back to the page before. For
            // example, size 10, N 5 and page 2 give min 5 and max 10, and updateView then clamps
            // the index to 1. An empty list at page 0 would give -N, so min is clamped to 0.
            if (miPageIndex * NumPerPage >= mlist.size()) {
                min = (miPageIndex - 1) * NumPerPage;
            } else {
                min = miPageIndex * NumPerPage;
            }
            if (min < 0)
                min = 0;
            for (int i = min; i < max; i++) {
                try {

                    String strDir = (String) mlist.get(i).get("_dir");
                    // prepare reads the file at once to get its duration in milliseconds, which is
                    // divided into seconds. reset returns the player to idle so setDataSource
                    // works on the next entry; the catch resets too, so one bad file does not stop
                    // the rest.
                    previewPlayer.setDataSource(strDir);
                    previewPlayer.prepare();
                    mlist.get(i).put("_artist",
                            "Length: " + OtherUtil.FormatDuration(previewPlayer.getDuration() / 1000));
                    previewPlayer.reset();
                } catch (Exception e) {
                    e.printStackTrace();
                    previewPlayer.reset();
                }

                // The entry is added even when measuring failed.
                mlist1.add(mlist.get(i));

            }

            updateView();
        }
    }

    /**
     * Launches the editor on the path at index when index is below the list size; any failure is
     * ignored.
     */
    protected void startRingdroidEditor(int index) {
        try {
            if (mlist.size() > index) {
                String strDir = (String) mlist.get(index).get("_dir");
                Uri uri = Uri.parse(strDir);

                Intent intent = new Intent(Intent.ACTION_EDIT, uri);
                intent.putExtra("was_get_content_intent", mbGetContentIntent);
                intent.setClassName(this, strEdit);
                startActivityForResult(intent, REQUEST_CODE_EDIT);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In search state, Back clears the filter, reloads and consumes the key. Otherwise the
        // default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (bSearchState) {
                bNewIntent = true;
                bSearchState = false;
                mFilterTxt = "";
                refreshListView();
                return true;
            } else if (bNewIntent) {
                bNewIntent = false;
                return super.onKeyDown(keyCode, event);
            }
        }

        return super.onKeyDown(keyCode, event);

    }

    /**
     * Asks for confirmation, and OK finishes the activity.
     */
    public void quitSystem() {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.title_notice))
                .setMessage(getResources().getString(R.string.txt_quit_body)).setIcon(R.drawable.icon)
                .setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.btn_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.add(Menu.NONE, CMD_SEARCH, 0, R.string.search_edit_box).setIcon(R.drawable.search);

        menu.add(Menu.NONE, CMD_RESRESH, 0, R.string.menu_refresh).setIcon(R.drawable.ic_menu_refresh);

        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {

            case CMD_SEARCH:
                onSearchRequested();
                break;

            case CMD_RESRESH:
                // Clearing the filter before the reload makes getLocalRings show every ring.
                mFilterTxt = "";
                refreshListView();
                break;
        }
        return true;

    }

    /**
     * Stores the filter text, enters the search state and reloads the list, which getLocalRings
     * filters with it.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

            String query = intent.getStringExtra("query");
            mFilterTxt = query;
            bSearchState = true;
            // Starts the filtered results on the first page, since getLocalRings puts back
            // whatever index it held before filtering.
            miPageIndex = 0;
            refreshListView();
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Opens the app's own search box with "Search" as the initial query, selected so that
        // typing replaces it.
        startSearch("Search", true, null, false);
        return true;
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);

        // Intents delivered to this existing instance go to handleIntent, which acts only on
        // search intents.
        handleIntent(i);
    }

    /**
     * The dialog is shown and the reload posted, so the dialog is drawn before the reload runs.
     */
    class LocalRunnable implements Runnable {

        public void run() {
            mloadDialog.show();
            lvRings.post(new Runnable() {
                public void run() {
                    refreshListView();
                    // Runs on the UI thread after refreshListView returns, so the dialog stays up
                    // for the whole reload.
                    mloadDialog.dismiss();
                }
            });
        }

    }

}
