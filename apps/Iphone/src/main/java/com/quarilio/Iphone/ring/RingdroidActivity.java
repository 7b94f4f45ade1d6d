/*
 * Lists the ringtone files stored under a folder that depends on the app version, showing a fixed
 * number of rows per page based on the screen's shorter side. getLocalRings rebuilds the full list
 * mlist from disk and optionally filters it by the search text. It then measures each visible
 * file's length with the shared MediaPlayer and copies the current page into mlist1, the adapter's
 * list, before updateView clamps the page index and sets the arrows and page label. A click opens
 * RingPreviewerActivity with the whole list and an absolute index, and a long click asks before
 * deleting the file. A type dialog can copy a file and make it the default ringtone, notification
 * or alarm sound. Search intents, Back and the refresh menu change the filter text and reload
 * through refreshListView, which holds a one-permit semaphore while it runs.
 */
package com.quarilio.Iphone.ring;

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
import com.quarilio.Iphone.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.OtherUtil;
import com.quarilio.utils.POPOnlineUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Shows the locally stored ringtones page by page; an item can be previewed
 * with a click or deleted with a long click.
 */
public class RingdroidActivity extends ListActivity {
	protected static String strEdit;

	private static final String TAG = "RingdroidActivity";
	/**
	 * Rows per page, set by setNumPage; it stays zero until then, and caclTotalPages divides by
	 * it, so initView must run before any load. Being static, it is shared by every instance.
	 */
	public static int NumPerPage = 0;

	/**
	 * Every ring entry read from disk, each a map holding at least the file path under "_dir".
	 * Indexes into it are absolute, computed as page index times NumPerPage plus the row position.
	 */
	protected ArrayList<HashMap<String, Object>> mlist;
	/**
	 * The current page's entries, the same map objects as in mlist. The adapter is bound to this
	 * list object, so it is cleared and refilled in place rather than replaced.
	 */
	protected ArrayList<HashMap<String, Object>> mlist1;
	protected SimpleAdapter mAdapter;
	protected boolean mbGetContentIntent = true;
	/**
	 * Absolute index into mlist of the row last clicked or long-clicked; confirmDelete reads it.
	 */
	protected int mCurItemIndex = 0;

	private static final int CMD_EDIT = 1;
	private static final int CMD_DELETE = 2;
	private static final int CMD_ASSIGN = 3;
	private static final int CMD_PREVIEW = 4;
	public static final int CMD_SEARCH = 5;
	private static final int CMD_RESRESH = 6;
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private TextView mPageInfo;

	private static final int REQUEST_SEARCH_CODE = 100;
	protected static final int REQUEST_CODE_EDIT = 1;

	private boolean bSearchState = false;

	/**
	 * Runs after setContentView and calls setNumPage before any page arithmetic. Each arrow moves
	 * the page by one and reloads, and getLocalRings clamps an out-of-range index through its own
	 * updateView call.
	 */
	private void initView() {
		mBtnPrev = (ImageButton) findViewById(R.id.prev);
		mBtnNext = (ImageButton) findViewById(R.id.next);
		mPageInfo = (TextView) findViewById(R.id.page_info);
		setNumPage();
		mBtnPrev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The previous arrow is hidden on page 0, so this normally stays at zero or above;
				// getLocalRings also floors the start row at 0.
				miPageIndex--;

				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});

		mBtnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				miPageIndex++;

				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Zero-based current page; miPageTotal is the page count from caclTotalPages.
	 */
	private int miPageIndex = 0;
	private int miPageTotal = 0;

	/**
	 * Clamps miPageIndex to 0..miPageTotal-1 and shows the arrows only where another page exists.
	 * With no pages the index is kept at 0.
	 */
	private void updateView() {
		if (miPageIndex <= 0) {
			mBtnPrev.setVisibility(View.GONE);
			miPageIndex = 0;
		} else {
			mBtnPrev.setVisibility(View.VISIBLE);
		}

		// Example: with 3 pages and index 2 the next arrow hides and the index stays 2; with 0
		// pages the index becomes max(-1, 0) = 0.
		if (miPageIndex < miPageTotal - 1) {
			mBtnNext.setVisibility(View.VISIBLE);
		} else {
			mBtnNext.setVisibility(View.GONE);
			miPageIndex = Math.max(miPageTotal - 1, 0);
		}

		if (miPageTotal <= 0) {
			mPageInfo.setText(getResources().getString(R.string.page_info_head)
					+ "0/0");
		} else {
			// The label is one-based, so index 1 of 3 pages reads as the head text followed by
			// "2/3".
			StringBuilder sb = new StringBuilder(getResources().getString(
					R.string.page_info_head));
			sb.append((miPageIndex + 1)).append("/");
			sb.append(miPageTotal);
			mPageInfo.setText(sb.toString());
		}
	}

	/**
	 * Row picked in the type dialog: 0 ringtone, 1 notification, 2 alarm, matching the switch in
	 * the OK handler. It starts at 0, the preselected row, and is only changed by a click on a
	 * row.
	 */
	private int miSetType;
	/**
	 * Source file path that the OK handler copies; if it is not an existing file, a failure toast
	 * is shown instead.
	 */
	private String mStrFile;

	@Override
	protected AlertDialog onCreateDialog(int id) {
		switch (id) {
		case REQUEST_CODE_EDIT: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.ring_picker_title);
			builder.setSingleChoiceItems(R.array.ring_types, 0,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only records the choice; copying and registering wait for the OK
							// button.
							miSetType = which;
						}

					});

			builder.setPositiveButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// The three cases differ only in the type passed to copyMP3 and
							// setActualDefaultRingtoneUri, and in which one of IS_RINGTONE,
							// IS_NOTIFICATION and IS_ALARM is true.
							switch (miSetType) {
							case 0: {
								File file = new File(mStrFile);
								if (file.isFile() && file.exists()) {
									String newFile = RingPreviewerActivity
											.copyMP3(getApplicationContext(),
													file,
													RingtoneManager.TYPE_RINGTONE);

									// The row points DATA at the copy, while TITLE and SIZE are
									// taken from the source file.
									ContentValues values = new ContentValues();
									values.put(MediaStore.MediaColumns.DATA,
											newFile);
									values.put(MediaStore.MediaColumns.TITLE,
											file.getName());
									values.put(MediaStore.MediaColumns.SIZE,
											file.length());
									values.put(MediaStore.MediaColumns.MIME_TYPE,
											"audio/mp3");
									values.put(MediaStore.Audio.Media.IS_RINGTONE,
											true);
									values.put(MediaStore.Audio.Media.IS_NOTIFICATION,
											false);
									values.put(MediaStore.Audio.Media.IS_ALARM,
											false);
									values.put(MediaStore.Audio.Media.IS_MUSIC,
											false);

									// The content URI is picked from the copy's path, so the row
									// goes to the internal or external audio table that matches
									// where the copy lives.
									Uri uri = MediaStore.Audio.Media
											.getContentUriForPath(newFile);

									Uri newUri = RingdroidActivity.this
											.getContentResolver()
											.insert(uri, values);
									// The default is changed only when the insert returned a row,
									// and the toast reports the same outcome.
									if (newUri != null)
										RingtoneManager.setActualDefaultRingtoneUri(
												RingdroidActivity.this,
												RingtoneManager.TYPE_RINGTONE,
												newUri);

									Toast.makeText(
											RingdroidActivity.this,
											newUri != null ? R.string.tip_set_ringtone_success : R.string.tip_set_ring_failed,
											1000).show();
								} else {
									Toast.makeText(RingdroidActivity.this,
											R.string.tip_set_ring_failed, 1000)
											.show();
								}
							}
								break;
							case 1: {
								File file = new File(mStrFile);

								if (file.isFile() && file.exists()) {
									String newFile = RingPreviewerActivity
											.copyMP3(
													getApplicationContext(),
													file,
													RingtoneManager.TYPE_NOTIFICATION);

									ContentValues values = new ContentValues();
									values.put(MediaStore.MediaColumns.DATA,
											newFile);
									values.put(MediaStore.MediaColumns.TITLE,
											file.getName());
									values.put(MediaStore.MediaColumns.SIZE,
											file.length());
									values.put(MediaStore.MediaColumns.MIME_TYPE,
											"audio/mp3");
									values.put(MediaStore.Audio.Media.IS_RINGTONE,
											false);
									values.put(MediaStore.Audio.Media.IS_NOTIFICATION,
											true);
									values.put(MediaStore.Audio.Media.IS_ALARM,
											false);
									values.put(MediaStore.Audio.Media.IS_MUSIC,
											false);

									Uri uri = MediaStore.Audio.Media
											.getContentUriForPath(newFile);

									Uri newUri = RingdroidActivity.this
											.getContentResolver()
											.insert(uri, values);
									if (newUri != null)
										RingtoneManager
												.setActualDefaultRingtoneUri(
														RingdroidActivity.this,
														RingtoneManager.TYPE_NOTIFICATION,
														newUri);

									Toast.makeText(
											RingdroidActivity.this,
											newUri != null ? R.string.tip_set_notification_success : R.string.tip_set_notification_failed,
											1000).show();
								} else {
									Toast.makeText(
											RingdroidActivity.this,
											R.string.tip_set_notification_failed,
											1000).show();
								}
							}
								break;
							case 2: {
								File file = new File(mStrFile);
								if (file.isFile() && file.exists()) {
									String newFile = RingPreviewerActivity
											.copyMP3(getApplicationContext(),
													file,
													RingtoneManager.TYPE_ALARM);

									ContentValues values = new ContentValues();
									values.put(MediaStore.MediaColumns.DATA,
											newFile);
									values.put(MediaStore.MediaColumns.TITLE,
											file.getName());
									values.put(MediaStore.MediaColumns.SIZE,
											file.length());
									values.put(MediaStore.MediaColumns.MIME_TYPE,
											"audio/mp3");
									values.put(MediaStore.Audio.Media.IS_RINGTONE,
											false);
									values.put(MediaStore.Audio.Media.IS_NOTIFICATION,
											false);
									values.put(MediaStore.Audio.Media.IS_ALARM,
											true);
									values.put(MediaStore.Audio.Media.IS_MUSIC,
											false);

									Uri uri = MediaStore.Audio.Media
											.getContentUriForPath(newFile);

									Uri newUri = RingdroidActivity.this
											.getContentResolver()
											.insert(uri, values);
									if (newUri != null)
										RingtoneManager
												.setActualDefaultRingtoneUri(
														RingdroidActivity.this,
														RingtoneManager.TYPE_ALARM,
														newUri);

									Toast.makeText(RingdroidActivity.this,
											newUri != null ? R.string.tip_set_alarm_success : R.string.tip_set_alarm_failed,
											1000).show();
								} else {
									Toast.makeText(RingdroidActivity.this,
											R.string.tip_set_alarm_failed, 1000)
											.show();
								}
							}
								break;
							}
						}
					});
			builder.setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					});
			return builder.create();
		}
		}
		return null;
	}

	private Animation animation;

	/**
	 * Only exact shorter-side sizes are matched. Example: 480x800 gives a minimum of 480 and 6
	 * rows, while 720x1280 gives 720, which falls to the default of 5.
	 */
	private void setNumPage() {
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iMinDisplay = Math.min(dm.widthPixels, dm.heightPixels);

		switch (iMinDisplay) {
		case 240:
			NumPerPage = 4;
			break;
		case 320:
			NumPerPage = 5;
			break;
		case 480: {
			NumPerPage = 6;
		}
			break;
		case 1280: {
			NumPerPage = 6;
		}
			break;
		default:
			NumPerPage = 5;
			break;
		}
	}

	/**
	 * Ceiling division. Example: 13 items at 5 per page gives 2 with remainder 3, so 3 pages; 0
	 * items gives 0 pages.
	 */
	private int caclTotalPages(int size) {
		int iPage = size / NumPerPage;

		if (size % NumPerPage != 0) {
			iPage++;
		}

		return iPage;
	}

	/**
	 * The dialog cannot be cancelled, and OK finishes the activity; onCreate uses it when setup
	 * throws.
	 */
	private void showFinalAlert(CharSequence message) {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getText(R.string.alert_title_failure))
				.setMessage(message)
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finish();
							}
						}).setCancelable(false).show();
	}

	private ProgressDialog mloadDialog;
	private ProgressDialog mStreamingProgressDlg;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The progress dialog and player are created first because the load inside the try block
		// below uses previewPlayer and LocalRunnable uses mloadDialog.
		mloadDialog = new ProgressDialog(this);
		mloadDialog.setIndeterminate(true);
		mloadDialog.setMessage("Loading...");

		previewPlayer = new MediaPlayer();

		super.onCreate(savedInstanceState);

		setContentView(R.layout.ring_select);

		initView();

		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());

		// Both lists must exist before the first getLocalRings, which locks on mlist and fills
		// mlist1.
		mlist = new ArrayList<HashMap<String, Object>>();
		mlist1 = new ArrayList<HashMap<String, Object>>();
		try {
			getLocalRings();
			// The map keys are bound in order to the row views, so "_id" goes to the icon view.
			String[] from = { "_artist", "_album", "_title", "_id" };

			int[] to = { R.id.row_artist, R.id.row_album, R.id.row_title,
					R.id.row_icon };
			mAdapter = new SimpleAdapter(RingdroidActivity.this, mlist1,
					R.layout.ring_select_row, from, to);
			lvRings = getListView();

			lvRings.setAdapter(mAdapter);

			lvRings.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The position counts within the page, so the page offset turns it into an
					// mlist index. Example: page 2 with 5 per page and row 3 gives 13.
					mCurItemIndex = miPageIndex * NumPerPage + position;
					Intent intent = new Intent(RingdroidActivity.this,
							RingPreviewerActivity.class);
					intent.putExtra("cur_index", mCurItemIndex);
					// The whole list is passed rather than the page, so the index computed above
					// is valid in the previewer.
					intent.putExtra("cur_list", mlist);
					RingdroidActivity.this.startActivity(intent);
				}
			});
			lvRings.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					mCurItemIndex = miPageIndex * NumPerPage + position;
					confirmDelete();
					return true;
				}
			});
			// mLocalRunnable is only set if this block succeeds; onResume skips the reload without it.
			mLocalRunnable = new LocalRunnable();
		} catch (Exception e1) {
			// Shows the exception text; the activity finishes when the alert is confirmed.
			showFinalAlert(e1.toString());
			return;
		}
		
		animation = AnimationUtils.loadAnimation(RingdroidActivity.this, R.anim.grow_from_top);
		// lvRings is assigned inside the try block above; if that block throws, onCreate has returned.
		lvRings.startAnimation(animation);
	}

	private ListView lvRings;

	@Override
	protected void onDestroy() {
		// Frees the player created in onCreate and reused by every getLocalRings call.
		previewPlayer.release();
		super.onDestroy();
	}

	/**
	 * Removes in place every entry whose "_dir" path does not contain the filter, ignoring case;
	 * for example, "bell" keeps a path ending in "Bell.mp3". It then recounts pages, moves to page
	 * 0 and fills mlist1 with the first page.
	 */
	private void FilterList(List list, String strFilter) {
		if (strFilter != null && strFilter.length() >= 0) {
			int j = 0;
			for (j = 0; j < list.size(); j++) {
				String strTitle = (String) ((HashMap<String, Object>) list
						.get(j)).get("_dir");
				if (!strTitle.toLowerCase().contains(strFilter.toLowerCase())) {
					list.remove(j);
					// Steps back because remove shifts the next entry into slot j, which must be
					// checked too.
					j--;
				}
			}

			miPageTotal = caclTotalPages(list.size());
			mlist1.clear();
			// getLocalRings saves the page index before this call, restores it afterwards and then
			// rebuilds mlist1 itself.
			miPageIndex = 0;
			int iLast = 0;
			if ((miPageIndex + 1) * NumPerPage > mlist.size()) {
				iLast = mlist.size();
			} else {
				iLast = (miPageIndex + 1) * NumPerPage;
			}
			int iCur = miPageIndex * NumPerPage;

			for (int i = iCur; i < iLast; i++) {
				mlist1.add((HashMap<String, Object>) list.get(i));
			}
			updateView();
		}
	}

	private String mFilterTxt = "";

	private boolean mbResume = false;

	private LocalRunnable mLocalRunnable;

	/**
	 * Shows the loading dialog, then posts the reload to the list view's queue so it runs after
	 * the current UI callback returns; the dialog is dismissed once the reload ends.
	 */
	class LocalRunnable implements Runnable {

		@Override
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

	/**
	 * One permit, held by refreshListView for the whole reload.
	 */
	private Semaphore semaphore = new Semaphore(1);

	/**
	 * Any failure, including an interrupted acquire, is printed and swallowed, and the permit is
	 * released in finally.
	 */
	private void refreshListView() {
		try {
			semaphore.acquire();
			getLocalRings();
			Log.v("RingList", "refreshListView called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			mAdapter.notifyDataSetChanged();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			semaphore.release();
		}
	}

	private boolean bNewIntent = false;

	/**
	 * The first resume comes right after onCreate, which has already loaded, so it only sets
	 * mbResume. Later resumes, such as returning from the previewer, reload through LocalRunnable;
	 * that reload is posted, so the updateView and notify calls below run before it.
	 */
	@Override
	public void onResume() {
		Log.v("RingList", "onResume called start\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		if (mbResume && mLocalRunnable != null) {
			mLocalRunnable.run();
			Log.v("RingList", "onResume called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			updateView();
			mAdapter.notifyDataSetChanged();
		} else {
			mbResume = true;
		}
		super.onResume();
	}

	/**
	 * Reloads the list with the current filter text each time this is called.
	 */
	public void afterTextChanged(Editable s) {
		refreshListView();
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * An empty path shows the failure toast without opening the dialog. The Yes handler reads the
	 * path again at mCurItemIndex when it runs.
	 */
	private void confirmDelete() {
		String strDir = (String) mlist.get(mCurItemIndex).get("_dir");
		if (strDir.length() <= 0) {
			Toast.makeText(RingdroidActivity.this, R.string.msg_del_fail, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		new AlertDialog.Builder(this)
				.setTitle(R.string.title_warning)
				.setMessage(R.string.msg_del)
				.setPositiveButton(R.string.btn_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								try {
									String strDir = (String) mlist.get(
											mCurItemIndex).get("_dir");
									Log.i(TAG, "confirmDelete: " + strDir);
									if (strDir.length() > 0) {
										File file = new File(strDir);
										try {
											if (file.isFile() && file.exists()
													&& file.delete()) {
												Toast.makeText(
														RingdroidActivity.this,
														R.string.msg_del_success,
														1000).show();
											} else {
												Toast.makeText(
														RingdroidActivity.this,
														R.string.msg_del_fail,
														1000).show();
											}
										} catch (Exception e) {
											e.printStackTrace();
											Toast.makeText(
													RingdroidActivity.this,
													R.string.msg_del_fail, 1000)
													.show();
										}
										// The entry is dropped whether or not the delete
										// succeeded; getLocalRings then rebuilds mlist from disk,
										// so a file that could not be deleted shows up again.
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
						})
				.setNegativeButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).setCancelable(true).show();
	}

	/**
	 * Starts the class named by strEdit with a "record" URI; any failure to start it is ignored.
	 */
	private void onRecord() {
		try {
			Uri uri = Uri.parse("record");

			Intent intent = new Intent(Intent.ACTION_EDIT, uri);

			intent.putExtra("was_get_content_intent", mbGetContentIntent);
			intent.setClassName(RingdroidActivity.this, strEdit);
			startActivityForResult(intent, REQUEST_CODE_EDIT);
		} catch (Exception e) {
		}
	}

	private MediaPlayer previewPlayer;
	private AdView adView;

	/**
	 * Holds the lock on mlist while rebuilding. The folder is DefUtils.strRingPath, then
	 * "version", then the app version, each followed by a separator.
	 */
	protected void getLocalRings() {
		synchronized (mlist) {
			if (mlist.size() > 0) {
				mlist.clear();
			}

			String strVersion = DefUtils.getAppVersion(getApplicationContext());
			String dir = DefUtils.strRingPath + "version"
					+ File.separator + strVersion + File.separator;
			mlist.addAll(POPOnlineUtil.getRings(dir));
			if (mFilterTxt != null && mFilterTxt.length() > 0) {
				// FilterList resets the page to 0; restoring it keeps the user on the same page
				// after the filter is applied.
				int iPage = miPageIndex;
				FilterList(mlist, mFilterTxt);
				miPageIndex = iPage;
			}

			miPageTotal = caclTotalPages(mlist.size());
			mlist1.clear();
			int iLast = 0;
			// Page bounds example: 13 items, 5 per page, page 2 gives iLast = min(15, 13) = 13 and
			// iCur = 10, so rows 10 to 12 are shown.
			if ((miPageIndex + 1) * NumPerPage > mlist.size()) {
				iLast = mlist.size();
			} else {
				iLast = (miPageIndex + 1) * NumPerPage;
			}
			int iCur = miPageIndex * NumPerPage;
			// Handles a page index past the end, such as after a delete. Example: 10 items on page
			// 2 gives iCur 10 >= 10, so iCur becomes 5 with iLast 10, showing rows 5 to 9;
			// updateView then clamps the index to 1.
			if (iCur >= mlist.size()) {
				iCur = (miPageIndex - 1) * NumPerPage;
			} else {
				iCur = miPageIndex * NumPerPage;
			}

			if (iCur < 0) {
				iCur = 0;
			}

			// Lengths are measured only for this page's rows. Each file goes through setDataSource
			// and prepare on the shared player, and reset is needed before the next setDataSource.
			// If a file fails, it is still added, just without a "Length" text.
			for (int i = iCur; i < iLast; i++) {
				try {
					// get play time
					String strLocalFile = (String) mlist.get(i).get("_dir");
					previewPlayer.setDataSource(strLocalFile);
					previewPlayer.prepare();

					mlist.get(i)
							.put("_artist", "Length: "
									+ OtherUtil.FormatDuration(previewPlayer
											.getDuration() / 1000));

					previewPlayer.reset();

				} catch (Exception e) {
					e.printStackTrace();
					previewPlayer.reset();
				}

				mlist1.add(mlist.get(i));
			}
			updateView();
		}
	}

	/**
	 * The position is an absolute mlist index; an out-of-range position does nothing, and errors
	 * are swallowed.
	 */
	protected void startRingdroidEditor(int position) {

		try {
			if (mlist.size() > position) {
				String strRingDir = (String) mlist.get(position).get("_dir");

				Uri uri = Uri.parse(strRingDir);

				Intent intent = new Intent(Intent.ACTION_EDIT, uri);

				intent.putExtra("was_get_content_intent", mbGetContentIntent);
				intent.setClassName(RingdroidActivity.this, strEdit);
				startActivityForResult(intent, REQUEST_CODE_EDIT);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back during a search clears the filter and reloads instead of leaving. It also sets
		// bNewIntent, so the next Back goes to the default handling.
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

		boolean bResult = super.onKeyDown(keyCode, event);

		return bResult;
	}

	/**
	 * Asks for confirmation; OK finishes the activity and Cancel only closes the dialog.
	 */
	public void quitSystem() {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.title_notice))
				.setMessage(getResources().getString(R.string.txt_quit_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(
						getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								RingdroidActivity.this.finish();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// These item ids are the ones onOptionsItemSelected matches.
		menu.add(0, CMD_SEARCH, 0, R.string.search_edit_box).setIcon(
				R.drawable.search);
		menu.add(0, CMD_RESRESH, 0, R.string.menu_refresh).setIcon(
				R.drawable.ic_menu_refresh);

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
			// Clears the filter and reloads the full list; unlike Back, it leaves bSearchState as
			// it is.
			mFilterTxt = "";
			refreshListView();
			break;
		case CMD_PREVIEW:

			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * Only ACTION_SEARCH intents are handled. The query becomes the filter and the page resets to
	 * 0, while a null or empty query leaves filtering off in getLocalRings.
	 */
	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			mFilterTxt = query;
			bSearchState = true;
			miPageIndex = 0;
			refreshListView();
		}
	}

	public boolean onSearchRequested() {
		// Opens the search box with "Search" prefilled and selected, no app data, as a local
		// rather than global search.
		startSearch("Search", true, null, false);
		return true;
	}

	/**
	 * Search results come in here as new intents and are handed to handleIntent.
	 */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

}
