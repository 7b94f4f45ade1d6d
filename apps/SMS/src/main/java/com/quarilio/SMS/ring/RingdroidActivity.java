/*
 * Lists sound files read from a directory named after the app version, shows them a page at a
 * time, and lets the user preview, delete, search and assign them as ringtone, notification or
 * alarm sound. getLocalRings is the core path: it reloads the full list mlist, applies the search
 * filter if one is set, works out the page count, and copies the current page into mlist1, the
 * list the adapter shows. updateView keeps the page index in range and sets the arrows and label
 * after each reload. Search text comes in through onNewIntent and is cleared by Back or Refresh;
 * onResume reloads the list on every resume after the first.
 */
package com.quarilio.SMS.ring;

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
import com.quarilio.SMS.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.OtherUtil;
import com.quarilio.utils.POPOnlineUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

public class RingdroidActivity extends ListActivity {
	protected static final int REQUEST_CODE_EDIT = 1;
	private static final int CMD_EDIT = 1;
	private static final int CMD_DELETE = 2;
	private static final int CMD_ASSIGN = 3;
	private static final int CMD_PREVIEW = 4;
	public static final int CMD_SEARCH = 5;
	private static final int CMD_RESRESH = 6;
	private static final int REQUEST_SEARCH_CODE = 100;
	private static final String TAG = "RingdroidActivity";
	protected static String strEdit;
	protected SimpleAdapter mAdapter;
	/**
	 * Full list of ring entries; each entry map holds at least "_dir", the file path that
	 * filtering, deletion and playback use.
	 */
	protected ArrayList<HashMap<String, Object>> mlist;
	/**
	 * Entries of the current page only; the adapter keeps this same object, so it is cleared and
	 * refilled, never replaced.
	 */
	protected ArrayList<HashMap<String, Object>> mlist1;
	protected boolean mbGetContentIntent = true;
	/**
	 * Index into mlist, not mlist1, worked out from the page index and the clicked row.
	 */
	protected int mCurItemIndex = 0;
	/**
	 * False until the first onResume, which follows onCreate, so that call skips a second reload.
	 */
	private boolean mbResume = false;
	private ProgressDialog mStreamingProgressDlg = null;

	private ImageButton mBtnNext;
	private ImageButton mBtnPrev;
	private TextView mPageInfo;
	private int miPageIndex = 0;
	private int miPageTotal = 0;
	/**
	 * Static, so it is shared by every instance; it must be set by setNumPage before
	 * caclTotalPages divides by it.
	 */
	public static int NumPerPage = 0;
	private String mStrFile;
	private int miSetType;
	private ListView lvRings;
	private LocalRunnable mLocalRunnable;
	private Animation animation;
	private ProgressDialog mloadDialog;
	private AdView adView;
	private MediaPlayer previewPlayer;

	/**
	 * Must run before the first getLocalRings, which needs the buttons for updateView and a
	 * nonzero NumPerPage.
	 */
	private void initView() {
		mBtnPrev = (ImageButton) findViewById(R.id.prev);
		mBtnNext = (ImageButton) findViewById(R.id.next);
		mPageInfo = (TextView) findViewById(R.id.page_info);
		setNumPage();
		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The index is changed before the reload so that getLocalRings fills mlist1 with
				// the new page; updateView clamps it if it runs past either end.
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

	/**
	 * Hides the arrows at each end and clamps miPageIndex into [0, miPageTotal-1]. The upper clamp
	 * runs second and never goes below 0. The page label is then shown 1-based,
	 * for example "2/3".
	 */
	private void updateView() {
		if (miPageIndex <= 0) {
			mBtnPrev.setVisibility(View.GONE);
			miPageIndex = 0;
		} else {
			mBtnPrev.setVisibility(View.VISIBLE);
		}
		if (miPageIndex < miPageTotal - 1) {
			mBtnNext.setVisibility(View.VISIBLE);
		} else {
			mBtnNext.setVisibility(View.GONE);
			miPageIndex = Math.max(miPageTotal - 1, 0);
		}
		if (miPageTotal <= 0) {
			mPageInfo.setText(this.getResources().getString(R.string.page_info_head) + "0/0");
		} else {
			StringBuilder sb = new StringBuilder(this.getResources().getString(R.string.page_info_head));
			sb.append(miPageIndex + 1).append("/");
			sb.append(miPageTotal);
			mPageInfo.setText(sb.toString());
		}
	}

	/**
	 * Picks rows per page from the smaller screen side in pixels. For 480x800 the minimum is 480,
	 * which gives 6 rows; a 720-pixel side matches no case and gets 5.
	 */
	private void setNumPage() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int iMinDisplay = Math.min(dm.widthPixels, dm.heightPixels);
		switch (iMinDisplay) {
			case 240 :
				NumPerPage = 4;
				break;
			case 320 :
				NumPerPage = 5;
				break;
			case 480 :
				NumPerPage = 6;
				break;
			case 1280 :
				NumPerPage = 6;
				break;
			default :
				NumPerPage = 5;
		}
	}

	/**
	 * Ceiling division: 11 items at 5 per page gives 2 with remainder 1, so 3 pages; 0 items gives
	 * 0 pages.
	 */
	private int caclTotalPages(int count) {
		int iPages = count / NumPerPage;
		if (count % NumPerPage != 0) {
			iPages++;
		}
		return iPages;
	}

	/**
	 * The dialog cannot be cancelled, so its OK button, which closes the activity, is the only way
	 * out.
	 */
	private void showFinalAlert(CharSequence message) {
		CharSequence title = getResources().getText(R.string.alert_title_failure);
		new AlertDialog.Builder(RingdroidActivity.this).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).setCancelable(false).show();
	}

	@Override
	public void onCreate(Bundle icicle) {
		// The dialog and the player are built first because getLocalRings, called below, reads
		// durations through previewPlayer.
		mloadDialog = new ProgressDialog(this);
		mloadDialog.setIndeterminate(true);
		mloadDialog.setMessage("Loading...");
		previewPlayer = new MediaPlayer();
		super.onCreate(icicle);
		this.setContentView(R.layout.ring_select);
		initView();
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout) this.findViewById(R.id.adlayout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
		mlist = new ArrayList<HashMap<String, Object>>();
		mlist1 = new ArrayList<HashMap<String, Object>>();
		// A failure while setting up the list is shown in an alert that closes the activity.
		try {
			getLocalRings();
			// Each key is bound to the view at the same position in the id array, so "_id" goes to
			// the row icon.
			String[] from = new String[]{"_artist", "_album", "_title", "_id"};
			mAdapter = new SimpleAdapter(RingdroidActivity.this, mlist1, R.layout.ring_select_row, from, new int[]{
					R.id.row_artist, R.id.row_album, R.id.row_title, R.id.row_icon});
			lvRings = this.getListView();
			lvRings.setAdapter(mAdapter);
			lvRings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Rows are page-relative; on page 1 with 5 per page, row 2 maps to mlist index
					// 7.
					mCurItemIndex = miPageIndex * NumPerPage + position;
					Intent intent = new Intent(RingdroidActivity.this, RingPreviewerActivity.class);
					intent.putExtra("cur_index", mCurItemIndex);
					// The whole list is passed so the previewer can move past the current page.
					intent.putExtra("cur_list", mlist);
					startActivity(intent);
				}
			});
			lvRings.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					mCurItemIndex = miPageIndex * NumPerPage + position;
					confirmDelete();
					return true;
				}
			});
			mLocalRunnable = new LocalRunnable();
		} catch (Exception e) {
			// The view setup and animation below are skipped, and mLocalRunnable stays null, which
			// onResume checks.
			showFinalAlert(e.toString());
			return;
		}
		animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		lvRings.startAnimation(animation);
	}

	/**
	 * Shows the dialog and posts the reload, so the dialog is drawn before the reload runs
	 * and is dismissed after it.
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

	/**
	 * Removes in place each entry whose "_dir" does not contain strFilter, ignoring case; i is
	 * stepped back after a removal so the entry shifted into that slot is checked too. It then
	 * resets to page 0 and fills mlist1, though getLocalRings restores its page and rebuilds
	 * mlist1 after this call.
	 */
	private void FilterList(List list, String strFilter) {
		if (strFilter == null || strFilter.length() < 0) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			String strTitle = (String) ((HashMap) list.get(i)).get("_dir");
			if (!strTitle.toLowerCase().contains(strFilter.toLowerCase())) {
				list.remove(i);
				i--;
			}
		}
		miPageTotal = caclTotalPages(list.size());
		mlist1.clear();
		miPageIndex = 0;
		int iMax;
		if ((miPageIndex + 1) * NumPerPage > mlist.size()) {
			iMax = mlist.size();
		} else {
			iMax = (miPageIndex + 1) * NumPerPage;
		}
		for (int i = miPageIndex * NumPerPage; i < iMax; i++) {
			mlist1.add(((HashMap) list.get(i)));
		}
		updateView();
	}

	/**
	 * One permit, so refreshListView runs one reload at a time; the release is in finally so a
	 * failed reload does not hold the permit.
	 */
	private Semaphore semaphore = new Semaphore(1);

	private void refreshListView() {
		try {
			this.semaphore.acquire();
			getLocalRings();
			Log.v("zxl", "refreshListView called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			mAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.semaphore.release();
		}
	}

	@Override
	public void onResume() {
		Log.v("zxl", "onResume called start\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		// run() is called directly, so it shows the dialog and only posts the reload; the
		// updateView and notify here run before that posted reload.
		if (mbResume && mLocalRunnable != null) {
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
		// Frees the player that getLocalRings reuses for durations.
		previewPlayer.release();
		super.onDestroy();
	}

	public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence cs, int start, int before, int count) {
	}

	/**
	 * Any text edit reloads the list; the two callbacks above do nothing.
	 */
	public void afterTextChanged(Editable edt) {
		refreshListView();
	}

	@Override
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		AlertDialog alert = null;
		switch (id) {
			case REQUEST_CODE_EDIT :
				builder = new AlertDialog.Builder(RingdroidActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.ring_picker_title);
				// The chosen row index goes to miSetType, which the OK handler reads as 0
				// ringtone, 1 notification, 2 alarm.
				builder.setSingleChoiceItems(R.array.ring_types, 0, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						miSetType = which;
					}
				}).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The three branches differ only in the RingtoneManager type, which IS_
						// flag is true and the toast messages, so a change to one usually belongs
						// in all three.
						switch (miSetType) {
							case 0 :
								File file = new File(mStrFile);
								if (file.isFile() && file.exists()) {
									// The copy's path, not the original's, becomes the DATA column
									// and the URI path of the inserted record.
									String strDest = RingPreviewerActivity.copyMP3(getApplicationContext(), file,
											RingtoneManager.TYPE_RINGTONE);
									// Save the sound file in a media provider
									// record.
									ContentValues values = new ContentValues();
									values.put(MediaStore.MediaColumns.DATA, strDest);
									values.put(MediaStore.MediaColumns.TITLE, file.getName());
									values.put(MediaStore.MediaColumns.SIZE, file.length());
									values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
									values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
									values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
									values.put(MediaStore.Audio.Media.IS_ALARM, false);
									values.put(MediaStore.Audio.Media.IS_MUSIC, false);
									Uri uri = MediaStore.Audio.Media.getContentUriForPath(strDest);
									// insert returns null on failure; the default sound is then
									// left unchanged and the failure toast is shown.
									Uri newUri = getContentResolver().insert(uri, values);
									// Set the default ringtone
									if (newUri != null)
										RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this,
												RingtoneManager.TYPE_RINGTONE, newUri);
									// Display toast
									Toast.makeText(RingdroidActivity.this, newUri != null ? R.string.tip_set_ringtone_success : R.string.tip_set_ring_failed, 1000)
											.show();
								} else {
									Toast.makeText(RingdroidActivity.this, R.string.tip_set_ring_failed, 1000).show();
								}
								break;
							case 1 :
								File file1 = new File(mStrFile);
								if (file1.isFile() && file1.exists()) {
									String strDest = RingPreviewerActivity.copyMP3(getApplicationContext(), file1,
											RingtoneManager.TYPE_NOTIFICATION);
									// Save the sound file in a media provider
									// record.
									ContentValues values = new ContentValues();
									values.put(MediaStore.MediaColumns.DATA, strDest);
									values.put(MediaStore.MediaColumns.TITLE, file1.getName());
									values.put(MediaStore.MediaColumns.SIZE, file1.length());
									values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
									values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
									values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
									values.put(MediaStore.Audio.Media.IS_ALARM, false);
									values.put(MediaStore.Audio.Media.IS_MUSIC, false);
									Uri uri = MediaStore.Audio.Media.getContentUriForPath(strDest);
									Uri newUri = getContentResolver().insert(uri, values);
									// Set the default notification sound
									if (newUri != null)
										RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this,
												RingtoneManager.TYPE_NOTIFICATION, newUri);
									// Display toast
									Toast.makeText(RingdroidActivity.this, newUri != null ? R.string.tip_set_notification_success : R.string.tip_set_notification_failed,
											1000).show();
								} else {
									Toast.makeText(RingdroidActivity.this, R.string.tip_set_notification_failed, 1000)
											.show();
								}
								break;
							case 2 :
								File file2 = new File(mStrFile);
								if (file2.isFile() && file2.exists()) {
									String strDest = RingPreviewerActivity.copyMP3(getApplicationContext(), file2,
											RingtoneManager.TYPE_ALARM);
									// Save the sound file in a media provider
									// record.
									ContentValues values = new ContentValues();
									values.put(MediaStore.MediaColumns.DATA, strDest);
									values.put(MediaStore.MediaColumns.TITLE, file2.getName());
									values.put(MediaStore.MediaColumns.SIZE, file2.length());
									values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
									values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
									values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
									values.put(MediaStore.Audio.Media.IS_ALARM, true);
									values.put(MediaStore.Audio.Media.IS_MUSIC, false);
									Uri uri = MediaStore.Audio.Media.getContentUriForPath(strDest);
									Uri newUri = getContentResolver().insert(uri, values);
									// Set the default alarm sound
									if (newUri != null)
										RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this,
												RingtoneManager.TYPE_ALARM, newUri);
									// Display toast
									Toast.makeText(RingdroidActivity.this, newUri != null ? R.string.tip_set_alarm_success : R.string.tip_set_alarm_failed, 1000)
											.show();
								} else {
									Toast.makeText(RingdroidActivity.this, R.string.tip_set_alarm_failed, 1000).show();
								}
								break;
						}
					}
				}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				alert = builder.create();
				break;
			default :
				break;
		}
		return alert;
	}

	private void confirmDelete() {
		// An entry with an empty path fails at once with a toast and no confirmation dialog.
		if (((String) mlist.get(mCurItemIndex).get("_dir")).length() <= 0) {
			Toast.makeText(RingdroidActivity.this, R.string.msg_del_fail, Toast.LENGTH_SHORT).show();
		} else {
			new AlertDialog.Builder(RingdroidActivity.this).setTitle(R.string.title_warning)
					.setMessage(R.string.msg_del)
					.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								String strDir = (String) mlist.get(mCurItemIndex).get("_dir");
								Log.i(TAG, "confirmDelete: " + strDir);
								if (strDir.length() > 0) {
									File file = new File(strDir);
									try {
										if (file.isFile() && file.exists() && file.delete()) {
											Toast.makeText(RingdroidActivity.this, R.string.msg_del_success, 1000)
													.show();
										} else {
											Toast.makeText(RingdroidActivity.this, R.string.msg_del_fail, 1000)
													.show();
										}
									} catch (Exception e) {
										e.printStackTrace();
										Toast.makeText(RingdroidActivity.this, R.string.msg_del_fail, 1000).show();
									}
									// The entry is removed whether or not the file was deleted;
									// getLocalRings then reads the directory again and rebuilds
									// mlist and the current page.
									mlist.remove(mCurItemIndex);
									mAdapter.notifyDataSetChanged();
									getLocalRings();
									updateView();
									mAdapter.notifyDataSetChanged();
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).setCancelable(true).show();
		}
	}

	/**
	 * Starts the activity class named by strEdit with a "record" URI; any failure to start it,
	 * such as an unknown class, is ignored.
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

	protected void getLocalRings() {
		// Locked on mlist so that two reloads cannot clear and fill it at the same time.
		synchronized (mlist) {
			if (mlist.size() > 0) {
				mlist.clear();
			}
			String strVersion = DefUtils.getAppVersion(getApplicationContext());
			// The directory path is the ring path, then "version", then the app version, each
			// followed by a separator.
			mlist.addAll(POPOnlineUtil.getRings(DefUtils.strRingPath + "version" + File.separator + strVersion
					+ File.separator));
			if (mFilterTxt != null && mFilterTxt.length() > 0) {
				// FilterList resets the page to 0, so the current page is saved and put back here.
				int iPage = miPageIndex;
				FilterList(mlist, mFilterTxt);
				miPageIndex = iPage;
			}
			miPageTotal = caclTotalPages(mlist.size());
			mlist1.clear();
			int iMax, iMin;
			// Select the current page into mlist1.
			if ((miPageIndex + 1) * NumPerPage > mlist.size()) {
				iMax = mlist.size();
			} else {
				iMax = (miPageIndex + 1) * NumPerPage;
			}
			// When the page start lies beyond the list, the previous page is shown. With 5 items,
			// 5 per page and page 1, iMax is 5 and iMin is 0, so items 0 to 4 appear and
			// updateView then clamps the index to 0.
			if (miPageIndex * NumPerPage >= mlist.size()) {
				iMin = (miPageIndex - 1) * NumPerPage;
			} else {
				iMin = (miPageIndex) * NumPerPage;
			}
			if (iMin < 0) {
				iMin = 0;
			}
			for (int i = iMin; i < iMax; i++) {
				try {
					String strLocalFile = (String) mlist.get(i).get("_dir");
					// Only entries on the current page are opened, which limits the cost of
					// reading durations to at most NumPerPage files.
					previewPlayer.setDataSource(strLocalFile);
					previewPlayer.prepare();
					// getDuration is in milliseconds, so 95000 gives 95 seconds to FormatDuration;
					// the label is stored under "_artist", the key bound to the artist view.
					mlist.get(i).put("_artist", "Length: " + OtherUtil.FormatDuration(previewPlayer.getDuration()/1000));
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Reset in finally so the next setDataSource works even after a failed
					// prepare; an entry whose file fails is still added, without a length.
					previewPlayer.reset();
				}
				mlist1.add(mlist.get(i));
			}
			updateView();
		}
	}

	protected void startRingdroidEditor(int index) {
		try {
			// Indexes past the end are ignored; failures while starting the editor are swallowed.
			if (mlist.size() > index) {
				String strRingDir = (String) mlist.get(index).get("_dir");
				Uri uri = Uri.parse(strRingDir);
				Intent intent = new Intent(Intent.ACTION_EDIT, uri);
				intent.putExtra("was_get_content_intent", mbGetContentIntent);
				intent.setClassName(this, strEdit);
				startActivityForResult(intent, REQUEST_CODE_EDIT);
			}
		} catch (Exception e) {
		}
	}

	private String mFilterTxt = "";
	private boolean bSearchState = false;
	private boolean bNewIntent = false;

	/**
	 * In search mode Back clears the filter and reloads the full list and consumes the key;
	 * otherwise the key goes to the default handling, clearing bNewIntent if it was set.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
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

	public void quitSystem() {
		// Asks before closing; only OK finishes the activity.
		new AlertDialog.Builder(this)
				.setTitle(this.getResources().getString(R.string.title_notice))
				.setMessage(this.getResources().getString(R.string.txt_quit_body))
				.setIcon(R.drawable.icon)
				.setPositiveButton(this.getResources().getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								finish();
							}
						})
				.setNegativeButton(this.getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).show();
	}

	// setup menu
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, CMD_SEARCH, 0, R.string.search_edit_box).setIcon(R.drawable.search);
		menu.add(0, CMD_RESRESH, 0, R.string.menu_refresh).setIcon(R.drawable.ic_menu_refresh);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case CMD_SEARCH :
				onSearchRequested();
				break;
			case CMD_RESRESH :
				// Refresh clears the filter but leaves bSearchState as it is.
				mFilterTxt = "";
				refreshListView();
				break;
		}
		return true;
	}

	/**
	 * Stores the query and reloads the list, which getLocalRings filters by it.
	 */
	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String strQuery = intent.getStringExtra(SearchManager.QUERY);
			mFilterTxt = strQuery;
			bSearchState = true;
			// Results start at the first page whatever page was shown before.
			miPageIndex = 0;
			refreshListView();
		}
	}

	public boolean onSearchRequested() {
		// Opens the app's own search dialog with the text "Search" already selected, so typing
		// replaces it; no extra data is attached.
		startSearch("Search", true, null, false);
		return true;
	}

	/**
	 * A search delivered to this running activity arrives here rather than through onCreate.
	 */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

}
