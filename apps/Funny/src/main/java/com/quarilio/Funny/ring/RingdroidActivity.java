/*
 * Shows a paged list of ring files read by POPOnlineUtil.getRings from a folder named after the
 * app version, with each file's length as the subtitle. getLocalRings reloads the full list into
 * mlist, optionally filters it by path, and copies the current page into mlist1, which backs the
 * adapter. The page buttons, search intents, the back key, the menu, resume and deletion all
 * change miPageIndex or mFilterTxt and then call getLocalRings or refreshListView. A tap opens
 * RingPreviewerActivity with the whole list, and a long press asks to delete the file. Dialog id 1
 * copies mStrFile and registers it as the default ringtone, notification or alarm.
 */
package com.quarilio.Funny.ring;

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
import com.quarilio.Funny.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.OtherUtil;
import com.quarilio.utils.POPOnlineUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

public class RingdroidActivity extends ListActivity {
	private static final String TAG = "RingdroidActivity";

	protected static final int REQUEST_CODE_EDIT = 1;

	/**
	 * Menu item ids; onCreateOptionsMenu adds CMD_SEARCH and CMD_RESRESH, and
	 * onOptionsItemSelected switches on those two.
	 */
	private static final int CMD_EDIT = 1, CMD_DELETE = 2, CMD_ASSIGN = 3,
			CMD_PREVIEW = 4, CMD_RESRESH = 6;
	public static final int CMD_SEARCH = 5;
	/**
	 * Matched case-insensitively as a substring of each record's "_dir" path; an empty string
	 * turns filtering off in getLocalRings.
	 */
	private String mFilterTxt = "";

	private static final int REQUEST_SEARCH_CODE = 100;
	/**
	 * Class name of the editor activity that onRecord and startRingdroidEditor pass to
	 * setClassName.
	 */
	protected static String strEdit = null;

	/**
	 * Set by setNumPage and used as the divisor in caclTotalPages, so it must be nonzero before
	 * any list load; initView sets it before onCreate calls getLocalRings.
	 */
	public static int NumPerPage = 0;

	private AdView adView;
	private Animation animation;

	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;

	private TextView mPageInfo;

	/**
	 * mlist holds every loaded ring record and is what the previewer gets; mlist1 holds only the
	 * current page and is the adapter's list, so it is cleared and refilled in place, never
	 * replaced.
	 */
	protected ArrayList<HashMap<String, Object>> mlist;
	protected ArrayList<HashMap<String, Object>> mlist1;
	private ListView lvRings;
	protected SimpleAdapter mAdapter;

	protected boolean mbGetContentIntent = true;

	/**
	 * Absolute position in mlist, computed as page index times NumPerPage plus the row on the
	 * page.
	 */
	protected int mCurItemIndex = 0;

	/**
	 * Stays false until the first onResume, so the resume that follows onCreate does not reload a
	 * list onCreate has just loaded.
	 */
	private boolean mbResume = false;
	private boolean bSearchState = false;
	private ProgressDialog mStreamingProgressDlg;
	private ProgressDialog mloadDialog;
	private LocalRunnable mLocalRunnable;
	/**
	 * One permit, so only one refreshListView reload runs at a time.
	 */
	private Semaphore semaphore = new Semaphore(1);
	private boolean bNewIntent = false;

	/**
	 * Zero-based page index; updateView clamps it into 0..miPageTotal-1.
	 */
	private int miPageIndex = 0;
	private int miPageTotal = 0;
	private String mStrFile;

	private void initView() {
		mBtnPrev = (ImageButton) findViewById(R.id.prev);
		mBtnNext = (ImageButton) findViewById(R.id.next);
		mPageInfo = (TextView) findViewById(R.id.page_info);
		// items per page depend on the screen size
		setNumPage();
		// Moves back a page and reloads from disk; updateView stops the index at 0.
		mBtnPrev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				miPageIndex--;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});

		// Moves ahead a page; if the index passes the last page, getLocalRings shows the last
		// window and updateView pulls the index back.
		mBtnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				miPageIndex++;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Example: 12 rings at 5 per page give 3 pages; at index 2 the text ends in "3/3" and Next is
	 * hidden.
	 */
	private void updateView() {
		// update view.
		if (miPageIndex <= 0) {
			mBtnPrev.setVisibility(View.GONE);
			miPageIndex = 0;
		} else {
			mBtnPrev.setVisibility(View.VISIBLE);
		}

		// On the last page Next is hidden and the index is pulled back to the last page; with zero
		// pages it stays 0, which the zero-page branch below shows as 0/0.
		if (miPageIndex < miPageTotal - 1) {
			mBtnNext.setVisibility(View.VISIBLE);
		} else {
			mBtnNext.setVisibility(View.GONE);
			miPageIndex = Math.max(miPageTotal - 1, 0);
		}

		if (miPageTotal <= 0) {
			mPageInfo.setText(getResources().getString(R.string.page_info_head)
					+ "0" + "/" + "0");
		} else {

			StringBuilder sb = new StringBuilder(getResources().getString(
					R.string.page_info_head));
			sb.append((miPageIndex + 1)).append("/");
			sb.append(miPageTotal);
			mPageInfo.setText(sb.toString());
		}
	}

	/**
	 * Picks rows per page from the shorter screen side in pixels. Example: 480x800 gives 480, so 6
	 * rows; 720x1280 gives 720, which falls to the default of 5.
	 */
	private void setNumPage() {
		// to solve different screen size and resolution
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iMinDisplay = Math.min(dm.widthPixels, dm.heightPixels);
		switch (iMinDisplay) {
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
	 * calculate the page count
	 */
	private int caclTotalPages(int value) {
		// Ceiling division. Example: 12 rings at 5 per page give 2 with remainder 2, so 3 pages; 0
		// rings give 0 pages.
		int result = value / NumPerPage;
		if (value % NumPerPage != 0) {
			result += 1;
		}
		return result;
	}

	/**
	 * Used when setup in onCreate throws; the dialog cannot be cancelled and its OK button closes
	 * the activity.
	 */
	private void showFinalAlert(CharSequence message) {
		new AlertDialog.Builder(RingdroidActivity.this)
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

	private MediaPlayer previewPlayer;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The preview player is created before the list loads, because getLocalRings prepares it
		// on each file to read durations.
		mloadDialog = new ProgressDialog(this);
		mloadDialog.setIndeterminate(true);
		mloadDialog.setMessage("Loading...");
		previewPlayer = new MediaPlayer();// preview ring
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ring_select);

		// init view
		initView();

		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);

		layout.addView(adView);
		adView.loadAd(new AdRequest());

		// Get the list of ringtones
		mlist = new ArrayList<HashMap<String, Object>>();
		mlist1 = new ArrayList<HashMap<String, Object>>();// for list view

		try {
			getLocalRings();
			// create the adapter
			String[] from = new String[] { "_artist", "_album", "_title",
					"_id" };
			int[] to = new int[] { R.id.row_artist, R.id.row_album,
					R.id.row_title, R.id.row_icon };

			mAdapter = new SimpleAdapter(this, mlist1,
					R.layout.ring_select_row, from, to);

			lvRings = getListView();
			lvRings.setAdapter(mAdapter);

			// handle the click event
			lvRings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int index, long id) {
					// Example: second page (index 1), fourth row (index 3), 5 per page gives mlist
					// index 8.
					mCurItemIndex = miPageIndex * NumPerPage + index;
					Intent intent = new Intent(RingdroidActivity.this,
							RingPreviewerActivity.class);
					intent.putExtra("cur_index", mCurItemIndex);
					// Sends the whole list, not the page, so the previewer can move past the page
					// edge from cur_index.
					intent.putExtra("cur_list", mlist);
					startActivity(intent);
				}
			});

			// handle the long press event
			lvRings.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int index, long id) {
					mCurItemIndex = miPageIndex * NumPerPage + index;
					confirmDelete();
					return true;
				}
			});

			// Created only when setup succeeds; onResume checks it for null before use.
			mLocalRunnable = new LocalRunnable();

		} catch (Exception ex) {
			// Returns before the animation because lvRings may not be set when setup fails.
			showFinalAlert(ex.toString());
			return;
		}

		// set animation
		animation = AnimationUtils.loadAnimation(RingdroidActivity.this, R.anim.grow_from_top);
		lvRings.startAnimation(animation);
	}



	/**
	 * Removes, in place, each record whose "_dir" lacks the filter text, ignoring case, then
	 * recounts pages and fills mlist1 with the first page. Each "_dir" must be non-null, or
	 * toLowerCase throws.
	 */
	private void FilterList(List list, String FilterTxt) {
		if (FilterTxt == null || FilterTxt.length() < 0)
			return;
		for (int j = 0; j < list.size(); j++) {
			HashMap values = (HashMap) list.get(j);
			String txt = (String) values.get("_dir");
			if (!txt.toLowerCase().contains(FilterTxt.toLowerCase())) {
				list.remove(j);
				// Steps back after a removal so the record that shifted into slot j is checked
				// too.
				j--;
			}
		}
		//set total page count.
		miPageTotal = caclTotalPages(list.size());
		mlist1.clear();
		// Resets to the first page; getLocalRings saves and restores its own page index around
		// this call.
		miPageIndex = 0;
		int _end = (miPageIndex + 1) * NumPerPage > mlist.size() ? mlist.size()
				: (miPageIndex + 1) * NumPerPage;
		for (int index = miPageIndex * NumPerPage; index < _end; index++) {
			mlist1.add((HashMap) list.get(index));
		}
		//update view.
		updateView();
	}

	private void refreshListView() {
		try {
			// The permit is released in finally, so a failed reload does not block later
			// refreshes; errors are only printed.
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
		// Later resumes reload the list, because files may have been added or deleted while
		// another screen was on top.
		if (mbResume && mLocalRunnable != null) {
			// run() shows the loading dialog and posts the refresh, so the dialog is drawn
			// before the refresh runs and is dismissed after it.
			mLocalRunnable.run();
			Log.v("zxl", "onResume called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			updateView();
			mAdapter.notifyDataSetChanged();
		} else {
			mbResume = true;
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Frees the player used for reading durations.
		previewPlayer.release();
		super.onDestroy();
	}

	/**
	 * Reloads the list whenever edited text is reported; the two methods below do nothing.
	 */
	public void afterTextChanged(Editable txt) {
		refreshListView();
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}



	@Override
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog dialog = null;

		switch (id) {
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert).setTitle(
							R.string.ring_picker_title);

			builder.setSingleChoiceItems(R.array.ring_types, 0,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Records the selection, which is applied only when OK is pressed.
							miSetType = which;
						}

					})
					.setPositiveButton(R.string.btn_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Each case follows the same steps: check that mStrFile is an
									// existing regular file, copy it with copyMP3 for the chosen
									// type, insert a MediaStore row with only that type's flag
									// true, and set it as the default only if the insert returned
									// a uri.
									switch (miSetType) {
									case 0:// set as ringtone
										File filTmp = new File(mStrFile);
										if (filTmp.isFile()&&filTmp.exists()) {
											String strDest = RingPreviewerActivity.copyMP3(getApplicationContext(), filTmp, RingtoneManager.TYPE_RINGTONE);
											final ContentValues values = new ContentValues();
										      values.put(MediaStore.MediaColumns.DATA, strDest);
										      values.put(MediaStore.MediaColumns.TITLE, filTmp.getName());
										      values.put(MediaStore.MediaColumns.SIZE, filTmp.length());
										      values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
										      values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
										      values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
										      values.put(MediaStore.Audio.Media.IS_ALARM, false);
										      values.put(MediaStore.Audio.Media.IS_MUSIC, false);
										      // The content uri is chosen from the copied file's
										      // path, so the row goes to the store that holds it.
										      Uri ringUri= MediaStore.Audio.Media.getContentUriForPath(strDest);
										      Uri uri = getContentResolver().insert(ringUri, values);
										      
										      if (uri != null)
											      RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this, RingtoneManager.TYPE_RINGTONE, uri);
										      Toast.makeText(RingdroidActivity.this,
												uri != null ? R.string.tip_set_ringtone_success : R.string.tip_set_ring_failed, 1000).show();
										} else {
											Toast.makeText(RingdroidActivity.this,
													R.string.tip_set_ring_failed, 1000).show();
										}
										break;
									case 1:// set as notification
										File fileTmp = new File(mStrFile);
										if (fileTmp.isFile()&&fileTmp.exists()) {
											String strDest = RingPreviewerActivity.copyMP3(getApplicationContext(), fileTmp, RingtoneManager.TYPE_NOTIFICATION);
											final ContentValues values = new ContentValues();
										      values.put(MediaStore.MediaColumns.DATA, strDest);
										      values.put(MediaStore.MediaColumns.TITLE, fileTmp.getName());
										      values.put(MediaStore.MediaColumns.SIZE, fileTmp.length());
										      values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
										      values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
										      values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
										      values.put(MediaStore.Audio.Media.IS_ALARM, false);
										      values.put(MediaStore.Audio.Media.IS_MUSIC, false);
										      Uri ringUri= MediaStore.Audio.Media.getContentUriForPath(strDest);
										      Uri uri = getContentResolver().insert(ringUri, values);
										      
										      if (uri != null)
											      RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this, RingtoneManager.TYPE_NOTIFICATION, uri);
										      Toast.makeText(RingdroidActivity.this,
												uri != null ? R.string.tip_set_notification_success : R.string.tip_set_notification_failed, 1000).show();
										} else {
											Toast.makeText(RingdroidActivity.this,
													R.string.tip_set_notification_failed, 1000).show();
										}
										break;
									case 2:// set as alarm
										File fileTmp1 = new File(mStrFile);
										if (fileTmp1.isFile()&&fileTmp1.exists()) {
											String strDest = RingPreviewerActivity.copyMP3(getApplicationContext(), fileTmp1, RingtoneManager.TYPE_ALARM);
											final ContentValues values = new ContentValues();
										      values.put(MediaStore.MediaColumns.DATA, strDest);
										      values.put(MediaStore.MediaColumns.TITLE, fileTmp1.getName());
										      values.put(MediaStore.MediaColumns.SIZE, fileTmp1.length());
										      values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
										      values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
										      values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
										      values.put(MediaStore.Audio.Media.IS_ALARM, true);
										      values.put(MediaStore.Audio.Media.IS_MUSIC, false);
										      Uri ringUri= MediaStore.Audio.Media.getContentUriForPath(strDest);
										      Uri uri = getContentResolver().insert(ringUri, values);
										      
										      if (uri != null)
											      RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this, RingtoneManager.TYPE_ALARM, uri);
										      Toast.makeText(RingdroidActivity.this,
												uri != null ? R.string.tip_set_alarm_success : R.string.tip_set_alarm_failed, 1000).show();
										} else {
											Toast.makeText(RingdroidActivity.this,
													R.string.tip_set_alarm_failed, 1000).show();
										}
										break;
									default:
										break;
									}
								}

							})
					.setNegativeButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}

							});
			dialog = builder.create();
			break;
		default:
			break;
		}
		return dialog;
	}

	private int miSetType;

	private void confirmDelete() {
		// Checks the path before asking; an empty path gets a failure toast and no dialog.
		String strFilePath = (String) mlist.get(mCurItemIndex).get("_dir");
		if (strFilePath.length() <= 0) {
			Toast.makeText(RingdroidActivity.this, R.string.msg_del_fail, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		AlertDialog.Builder dlg = new AlertDialog.Builder(RingdroidActivity.this)
				.setTitle(R.string.title_warning).setMessage(R.string.msg_del);
		dlg.setPositiveButton(R.string.btn_yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Re-reads the record at click time with the current mCurItemIndex.
							String strFilePath = (String) mlist
									.get(mCurItemIndex).get("_dir");

							Log.i(TAG, "confirmDelete: " + strFilePath);

							if (strFilePath.length() > 0) {
								File filTmp = new File(strFilePath);

								try {
									// Short-circuit order means delete runs only on an existing
									// regular file, and a false result counts as failure.
									if (filTmp.isFile()&&filTmp.exists()&&filTmp.delete()) {
										Toast
												.makeText(
														RingdroidActivity.this,
														R.string.msg_del_success,
														1000).show();
									}else {
										//file not exists, the input param is not file, or it could not be deleted
										Toast
												.makeText(
														RingdroidActivity.this,
														R.string.msg_del_fail,
														1000).show();
									}
								} catch (Exception e1) {
									e1.printStackTrace();
									Toast
											.makeText(RingdroidActivity.this,
													R.string.msg_del_fail, 1000)
											.show();
								}
								// The record is dropped whether or not the delete worked;
								// getLocalRings then reloads from disk, so the list ends up
								// matching what is actually there.
								mlist.remove(mCurItemIndex);
								mAdapter.notifyDataSetChanged();// refresh the
								// local list
								getLocalRings();

								updateView();
								mAdapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		dlg.setNegativeButton(R.string.btn_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).setCancelable(true).show();
	}

	/**
	 * Starts the editor class in strEdit with an ACTION_EDIT intent on the uri "record"; any
	 * exception from building or starting it is ignored.
	 */
	private void onRecord() {
		try {
			Uri uri = Uri.parse("record");
			Intent intent = new Intent(Intent.ACTION_EDIT, uri);
			intent.putExtra("was_get_content_intent", mbGetContentIntent);
			intent.setClassName(RingdroidActivity.this, strEdit);
			startActivityForResult(intent, REQUEST_CODE_EDIT);
		} catch (Exception ex) {

		}
	}

	/**
	 * Locks on mlist while it clears and reloads the records, applies the filter, recounts pages
	 * and rebuilds the mlist1 window. For each record on the page it also writes "_artist" as
	 * "Length: " plus the formatted duration.
	 */
	protected void getLocalRings() {

		synchronized (mlist) {
			if (mlist.size() > 0)
				mlist.clear();
			String strVersion = DefUtils
					.getAppVersion(getApplicationContext());

			// Reads from a subfolder named after the app version, e.g. strRingPath + "version/" +
			// version + "/".
			mlist.addAll(POPOnlineUtil.getRings(DefUtils.strRingPath + "version"
					+ File.separator + strVersion + File.separator));
			if (mFilterTxt != null && mFilterTxt.length() > 0) {
				// FilterList resets the page to 0, so the caller's page is saved and restored
				// around it.
				int iPage = miPageIndex;
				FilterList(mlist, mFilterTxt);
				miPageIndex = iPage;
			}
			
			//set total page count.
			miPageTotal = caclTotalPages(mlist.size());
			// get songlist.size ring to listview
			mlist1.clear();

			int _end = (miPageIndex + 1) * NumPerPage > mlist.size() ? mlist
					.size() : (miPageIndex + 1) * NumPerPage;
					// If the page start is past the end, for example after a delete, the window
					// starts one page earlier. Example: 10 rings, 5 per page, index 2: begin 10 >=
					// 10 becomes 5, end is min(15, 10) = 10, so rows 5 to 9 show, and updateView
					// then pulls the index back to 1.
					int _begin = miPageIndex * NumPerPage >= mlist.size() ? (miPageIndex - 1)* NumPerPage
							: miPageIndex * NumPerPage;
					// With an empty list on page 0 the begin works out to minus NumPerPage, so it
					// is raised to 0 and the loop adds nothing.
					if(_begin < 0) _begin = 0;
					for (int index = _begin; index < _end; index++) {

						try {
							String strLocalFile = (String) mlist.get(index).get("_dir");
							// Each source must be set on a reset player; both the success path and
							// the catch reset it.
							previewPlayer.setDataSource(strLocalFile);
							previewPlayer.prepare();
							// put duration
							mlist.get(index).put("_artist",
									"Length: "
									+ OtherUtil.FormatDuration(previewPlayer
											.getDuration() / 1000));
							previewPlayer.reset();
						} catch (Exception e) {
							e.printStackTrace();
							// leave the error state so the next file can be read
							previewPlayer.reset();
						}
						// mlist1 holds the same map objects as mlist, so the "_artist" change
						// shows in both lists.
						mlist1.add(mlist.get(index));
					}

					updateView();
		}
	}



	/**
	 * Opens the editor on the record's "_dir" path; an index past the list does nothing, and any
	 * exception is ignored.
	 */
	protected void startRingdroidEditor(int iIndexParam) {
		try {
			if (mlist.size() > iIndexParam) {
				String strRingDir = (String) mlist.get(iIndexParam).get("_dir");
				Uri uri = Uri.parse(strRingDir);
				Intent intent = new Intent(Intent.ACTION_EDIT, uri);
				intent.putExtra("was_get_content_intent", mbGetContentIntent);
				intent.setClassName(this, strEdit);
				startActivityForResult(intent, REQUEST_CODE_EDIT);
			}
		} catch (Exception ex) {

		}
	}

	// ================================================================
	// Other event handlers:

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back during a search clears the filter, reloads the full list and consumes the key, and
		// it sets bNewIntent so the next Back goes to default handling.
		boolean bHandled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (bSearchState) {
				bNewIntent = true;
				bSearchState = false;
				mFilterTxt = "";
				refreshListView();
				return bHandled;
			} else
				if (bNewIntent) {
					bNewIntent = false;
					return super.onKeyDown(keyCode, event);
				}
		}
		bHandled = super.onKeyDown(keyCode, event);
		return bHandled;
	}// onKeyDown

	public void quitSystem() {
		// Asks for confirmation, and only OK finishes the activity.
		new AlertDialog.Builder(RingdroidActivity.this).setTitle(
				getResources().getString(R.string.title_notice)).setMessage(
				getResources().getString(R.string.txt_quit_body)).setIcon(
				R.drawable.icon).setPositiveButton(
				getResources().getString(R.string.btn_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).setNegativeButton(
				getResources().getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Item ids are the CMD_ constants that onOptionsItemSelected switches on.
		menu.add(0, CMD_SEARCH, 0, R.string.search_edit_box).setIcon(R.drawable.search);
		menu.add(0, CMD_RESRESH, 0, R.string.menu_refresh).setIcon(
				R.drawable.ic_menu_refresh);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Refresh clears the filter before reloading; search opens the system search UI. Every
		// item returns true.
		switch (item.getItemId()) {
		case CMD_RESRESH:
			mFilterTxt = "";
			refreshListView();
			break;
		case CMD_SEARCH:
			onSearchRequested();
			break;
		default:
			break;

		}
		return true;
	}// onOptionsItemSelected

	private void handleIntent(Intent intent) {
		String strQuery = "";
		// Only search intents change the filter text; the list is then reloaded and filtered.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// The query text comes from the "query" extra; the page is reset to 0 so the filtered
			// results start at the first page.
			strQuery = intent.getStringExtra("query");
			mFilterTxt = strQuery;
			bSearchState = true;
			miPageIndex = 0;
			refreshListView();
		}
	}

	@Override
	public boolean onSearchRequested() {
		// Opens search with "Search" pre-filled and selected, with no app data and local search
		// only.
		this.startSearch("Search", true, null, false);
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Search results come back here to the running activity, not through onCreate.
		super.onNewIntent(intent);
		handleIntent(intent);

	}

	/**
	 * Shows the loading dialog, then posts the refresh to lvRings so it runs on the UI thread
	 * after the current message has finished.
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

}
