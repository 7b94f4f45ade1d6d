/*
 * Shows locally stored rings in a paged list. getLocalRings reads every ring into mlist from a
 * version-specific folder under DefUtils.strRingPath and, when a filter is set, keeps only entries
 * whose "_dir" path contains it. It then copies the current page's slice into mlist1, which backs
 * the SimpleAdapter. The paging state (miPageIndex, miPageTotal, NumPerPage) is shared by the page
 * buttons, updateView and the row click handlers, which turn a row position back into an mlist
 * index as page*NumPerPage+position. A tap opens RingPreviewerActivity with the whole list, a long
 * press deletes the file after confirmation, and search or refresh changes mFilterTxt and reloads.
 */
package com.quarilio.terrorist.ring;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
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
import com.quarilio.terrorist.R;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.OtherUtil;
import com.quarilio.utils.POPOnlineUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * 铃声列表主界面<br>
 */
public class RingdroidActivity extends ListActivity {

	private static final String TAG = "RingdroidActivity";

	/**
	 * 编辑器Activity之类名(全)<br>
	 */
	protected static String strEdit;
	
	/**
	 * 铃声列表视图<br>
	 */
	private ListView lvRings;

	/**
	 * 当前页铃声适配器<br>
	 */
	protected SimpleAdapter mAdapter;

	/**
	 * 全部铃声List与当前页铃声List<br>
	 */
	protected ArrayList<HashMap<String, Object>> mlist;
	/**
	 * Holds only the current page, as the same HashMap objects that are in mlist, so durations
	 * written into mlist show in the rows. The adapter keeps this list object, so it is refilled
	 * in place with clear and add rather than replaced.
	 */
	protected ArrayList<HashMap<String, Object>> mlist1;
	
	private Animation animation;

	/**
	 * Sent as the "was_get_content_intent" extra on every editor intent built here.
	 */
	protected boolean mbGetContentIntent = true;

	/**
	 * 当前选择是Item<br>
	 */
	protected int mCurItemIndex = 0;

	/**
	 * One permit, so only one refreshListView reload runs at a time. Page buttons, onCreate and
	 * delete call getLocalRings directly and rely only on its lock on mlist.
	 */
	private Semaphore semaphore = new Semaphore(1);

	/**
	 * Used only to read durations in getLocalRings, where each file is set, prepared, measured and
	 * reset. It is released in onDestroy.
	 */
	private MediaPlayer previewPlayer;
	/**
	 * Created at the end of onCreate's try block. It stays null if setup threw, which onResume
	 * checks before running it.
	 */
	private LocalRunnable mLocalRunnable;

	private AdView adView;

	/**
	 * Serves both as the editor request code and as the dialog id that onCreateDialog builds the
	 * ring-type picker for.
	 */
	protected static final int REQUEST_CODE_EDIT = 1;
	private static final int CMD_EDIT = Menu.FIRST;
	private static final int CMD_DELETE = Menu.FIRST+1;
	private static final int CMD_ASSIGN = Menu.FIRST+2;
	private static final int CMD_PREVIEW = Menu.FIRST+3;
	private static final int CMD_RESRESH = Menu.FIRST+5;
	private static final int REQUEST_SEARCH_CODE = 100;
	/**
	 * CMD_SEARCH and CMD_RESRESH are the two items onCreateOptionsMenu adds. Menu.FIRST+4 and +5
	 * keep them distinct from the other command ids.
	 */
	public static final int CMD_SEARCH = Menu.FIRST+4;
	/**
	 * Source path that the ring-type dialog copies. If it is not an existing file, that dialog
	 * shows the failure toast for the chosen type.
	 */
	private String mStrFile;
	/**
	 * Empty means no filter: getLocalRings filters only when this is non-empty. The refresh menu
	 * and the back key in search state reset it to "".
	 */
	private String mFilterTxt = "";
	/**
	 * Index picked in the single-choice list. The OK handler reads 0 as ringtone, 1 as
	 * notification and 2 as alarm; any other value does nothing.
	 */
	private int miSetType;
	private ProgressDialog mStreamingProgressDlg;
	private ImageButton mBtnPrev, mBtnNext;
	private TextView mPageInfo;
	/**
	 * Shown by LocalRunnable while a reload is queued, and dismissed after it runs.
	 */
	private ProgressDialog mloadDialog;
	/**
	 * Set when back leaves search state, so the next back key goes straight to the default
	 * handling.
	 */
	private boolean bNewIntent=false;
	private boolean bSearchState=false;

	/**
	 * Rows per page, set by setNumPage. It must be nonzero before caclTotalPages divides by it,
	 * which is why initView runs before the first getLocalRings.
	 */
	public static int NumPerPage=0;
	private int miPageIndex=0;
	private int miPageTotal=0;

	
	/**
	 * Must run after setContentView, since it looks up the views. Each button steps the index,
	 * then getLocalRings rebuilds the page, and updateView clamps the index if it went past either
	 * end.
	 */
	private void initView(){
		mBtnPrev = (ImageButton) findViewById(R.id.prev);
		mBtnNext = (ImageButton) findViewById(R.id.next);
		mPageInfo = (TextView) findViewById(R.id.page_info);
		setNumPage();
		mBtnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				miPageIndex--;
				getLocalRings();
				updateView();
				mAdapter.notifyDataSetChanged();
			}
		});
		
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
	   
	 private void updateView(){
		 // Clamps the page index into 0..miPageTotal-1 and hides the buttons at each end. When
		 // there are no pages the index stays 0, and the text shows 0/0 in that case.
		 if(miPageIndex <= 0) {
				mBtnPrev.setVisibility(View.GONE);
				miPageIndex=0;
		   } else {
				mBtnPrev.setVisibility(View.VISIBLE);
		   }
			if(miPageIndex < miPageTotal - 1) {
				mBtnNext.setVisibility(View.VISIBLE);
		   } else {
				mBtnNext.setVisibility(View.GONE);
				// With 3 pages and an index of 5, the index becomes 2 and Next is hidden. With 0
				// pages, max(-1, 0) keeps it at 0.
				miPageIndex=Math.max(miPageTotal - 1, 0);
		   }
			if(miPageTotal<=0){
				mPageInfo.setText(this.getResources().getString(R.string.page_info_head)+"0/0");
			}else{
				StringBuilder s = new StringBuilder(this.getResources().getString(R.string.page_info_head));
				// The index is 0-based but shown 1-based: index 0 of 3 pages shows the head text
				// plus "1/3".
				s.append(miPageIndex+1).append("/");
				s.append(miPageTotal);
		   		mPageInfo.setText(s.toString());
			}
	   
	 }
	   
	   
	private void setNumPage(){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);//得到屏幕分辨率

		// Keyed on the shorter screen side. A 480x800 screen gives 480, so 6 rows; 720x1280 gives
		// 720, which falls to the default of 5. The 1280 case only applies when both sides are at
		// least 1280.
		switch(Math.min(dm.widthPixels, dm.heightPixels)) {
		case 240:
			NumPerPage=4;
			break;
		case 480:
			NumPerPage=6;
			break;
		case 320:
			NumPerPage=5;
			break;
		case 1280:
			NumPerPage=6;
			break;
		default:
			NumPerPage=5;
		}
	}
	   
	 /**
	  * Ceiling division: 13 items at 6 per page gives 2 remainder 1, so 3 pages. 0 items gives 0
	  * pages.
	  */
	 private int caclTotalPages(int itemcount){

		 int iPages=itemcount/NumPerPage;
		 if(itemcount%NumPerPage!=0)
			 iPages++;
		  return iPages;   
	  }

	/**
	 * The alert cannot be cancelled, and its only button finishes the activity, so a failed setup
	 * always ends the screen.
	 */
	private void showFinalAlert(CharSequence message) {
		new AlertDialog.Builder(RingdroidActivity.this)
				.setTitle(getResources().getText(R.string.alert_title_failure))
				.setMessage(message)
				.setPositiveButton(
						R.string.btn_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finish();
							}
						}).setCancelable(false).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The dialog and the player are made first because getLocalRings, called later in
		// onCreate, uses previewPlayer and LocalRunnable uses the dialog.
		mloadDialog = new ProgressDialog(this);
        mloadDialog.setIndeterminate(true);
        mloadDialog.setMessage("Loading...");
        
        previewPlayer = new MediaPlayer();

		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_select);
		initView();
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.adlayout);
		linearLayout.addView(adView);
		adView.loadAd(new AdRequest());

		// Both lists must exist before getLocalRings locks on mlist and before the adapter wraps
		// mlist1.
		mlist = new ArrayList<HashMap<String, Object>>();
		mlist1 = new ArrayList<HashMap<String, Object>>();

		// If loading or building the adapter throws, an alert reports it and onCreate returns before
		// the animation below.
		try {
			getLocalRings();
			String[] field = { "_artist", "_album", "_title", "_id" };

			// Row keys map in order to the views: "_artist" (filled with the duration text),
			// "_album", "_title", and "_id" for the icon view.
			mAdapter = new SimpleAdapter(this, mlist1, R.layout.ring_select_row, field,
					new int[] { R.id.row_artist, R.id.row_album,
							R.id.row_title, R.id.row_icon });

			lvRings = getListView();
			lvRings.setAdapter(mAdapter);
			lvRings
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Converts the row position on the page to an index in the full list:
							// page 2 with 6 rows and position 3 gives 15. The whole mlist is sent
							// so the previewer can move between rings.
							mCurItemIndex=miPageIndex*NumPerPage+position;
							Intent k = new Intent(RingdroidActivity.this, RingPreviewerActivity.class);
							k.putExtra("cur_index", mCurItemIndex);
							k.putExtra("cur_list", mlist);

							startActivity(k);
						}
					});
			lvRings
					.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Same page-to-list conversion as a tap; confirmDelete then reads
							// mlist at this index.
							mCurItemIndex=miPageIndex*NumPerPage+position;
							confirmDelete();
							return true;
						}
					});

			mLocalRunnable = new LocalRunnable();

		} catch (Exception e) {
			showFinalAlert(e.toString());
			return;
		}

		// Reached only when setup succeeded, so lvRings is set here.
		animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		lvRings.startAnimation(animation);

	}

	/**
	 * Removes, in place, each entry whose "_dir" does not contain the filter, ignoring case. It
	 * then recomputes the page count, resets to page 0 and fills mlist1 with the first page.
	 * getLocalRings restores its own page index afterwards and builds mlist1 again.
	 */
	private void FilterList(List checkList,String strFilter)
	{
			if(strFilter != null && strFilter.length() >= 0)
			{
				   for(int i=0;i<checkList.size();i++)
				   {
						String strTitle = (String)((HashMap)checkList.get(i)).get("_dir");
											
						if(!strTitle.toLowerCase().contains(strFilter.toLowerCase()))
						{
							checkList.remove(i);
							// After a removal the next entry shifts into slot i, so i steps back
							// to test it instead of skipping it.
							--i;
						}
				   }
				   
	    	   	   miPageTotal=caclTotalPages(checkList.size());
		      	   mlist1.clear();
			       miPageIndex=0;
				   int iCount=(miPageIndex+1)*NumPerPage>mlist.size()?mlist.size():(miPageIndex+1)*NumPerPage;
				   for(int i=miPageIndex*NumPerPage;i<iCount;i++){
					   mlist1.add((HashMap)checkList.get(i));
				   }
				   updateView();
			}
	}

	/**
	 * Reloads and notifies the adapter while holding the semaphore. Any exception is printed, and
	 * the permit is given back in finally.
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
	
	private boolean mbResume=false;
	@Override
	public void onResume() {

		Log.v("zxl", "onResume called start\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
		
		// The first resume comes right after onCreate has already loaded the list, so only later
		// resumes reload, for example after returning from the previewer or the editor.
		if(mbResume && mLocalRunnable != null){
			mLocalRunnable.run();
			Log.v("zxl", "onResume called\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			updateView();
			mAdapter.notifyDataSetChanged();
		}
		else
		{
			// 首次显示时列表已在onCreate中加载
			mbResume=true;
		}
    	
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		// Frees the native player used for duration reads.
		previewPlayer.release();
		super.onDestroy();
	}

	class LocalRunnable implements Runnable {


		@Override
		public void run() {

					// The reload is posted, so the dialog is drawn before it runs.
					mloadDialog.show();
					// Queued on the list view's message queue, so the reload runs on the UI thread
					// after the current event ends.
					lvRings.post(new Runnable() {
						public void run() {
							refreshListView();
							mloadDialog.dismiss();
						}
					});
		}

	}

	/**
	 * Reloads the list with the current filter; the other two text callbacks do nothing.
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
	 * Builds the ring-type picker for REQUEST_CODE_EDIT and returns null for any other id. The
	 * picker starts with item 0 checked.
	 */
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch(id) {
			case REQUEST_CODE_EDIT:
				AlertDialog.Builder b = new AlertDialog.Builder(RingdroidActivity.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.ring_picker_title);
				b.setSingleChoiceItems(R.array.ring_types, 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						miSetType=which;
					}
				});
				b.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Each case follows the same steps. It copies the file with copyMP3 for
						// its type and inserts a MediaStore row that marks only that type's flag
						// true. It makes the new row the system default only when the insert
						// returned a Uri.
						switch(miSetType){
							case 0:
								File k = new File(mStrFile);
								if(k.isFile() && k.exists()){
									String fileName = RingPreviewerActivity.copyMP3(getApplicationContext(), k, RingtoneManager.TYPE_RINGTONE);;
									ContentValues values = new ContentValues();
									values.put(MediaStore.MediaColumns.DATA, fileName);
									values.put(MediaStore.MediaColumns.TITLE, k.getName());
									values.put(MediaStore.MediaColumns.SIZE, k.length());
									values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
									values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
									values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
									values.put(MediaStore.Audio.Media.IS_ALARM, false);
									values.put(MediaStore.Audio.Media.IS_MUSIC, false);
									Uri uri = MediaStore.Audio.Media.getContentUriForPath(fileName);
									ContentResolver resolver = getContentResolver();
									Uri newUri = resolver.insert(uri, values);
									if (newUri != null)
										RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this, RingtoneManager.TYPE_RINGTONE, newUri);
									// A null Uri from insert leaves the default unchanged and
									// shows the failure text instead of the success text.
									Toast.makeText(RingdroidActivity.this, newUri != null ? R.string.tip_set_ringtone_success : R.string.tip_set_ring_failed, 1000).show();
								} else {
									Toast.makeText(RingdroidActivity.this, R.string.tip_set_ring_failed, 1000).show();
								}
								break;
							case 1:
								File n = new File(mStrFile);
								if(n.isFile() && n.exists()){
									String fileName = RingPreviewerActivity.copyMP3(getApplicationContext(), n, RingtoneManager.TYPE_NOTIFICATION);;
									ContentValues values = new ContentValues();
									values.put(MediaStore.MediaColumns.DATA, fileName);
									values.put(MediaStore.MediaColumns.TITLE, n.getName());
									values.put(MediaStore.MediaColumns.SIZE, n.length());
									values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
									values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
									values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
									values.put(MediaStore.Audio.Media.IS_ALARM, false);
									values.put(MediaStore.Audio.Media.IS_MUSIC, false);
									Uri uri = MediaStore.Audio.Media.getContentUriForPath(fileName);
									ContentResolver resolver = getContentResolver();
									Uri newUri = resolver.insert(uri, values);
									if (newUri != null)
										RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this, RingtoneManager.TYPE_NOTIFICATION, newUri);
									Toast.makeText(RingdroidActivity.this, newUri != null ? R.string.tip_set_notification_success : R.string.tip_set_notification_failed, 1000).show();
								} else {
									Toast.makeText(RingdroidActivity.this, R.string.tip_set_notification_failed, 1000).show();
								}
								break;
							case 2:
								File nn = new File(mStrFile);
								if(nn.isFile() && nn.exists()){
									String fileName = RingPreviewerActivity.copyMP3(getApplicationContext(), nn, RingtoneManager.TYPE_ALARM);
									ContentValues values = new ContentValues();
									values.put(MediaStore.MediaColumns.DATA, fileName);
									values.put(MediaStore.MediaColumns.TITLE, nn.getName());
									values.put(MediaStore.MediaColumns.SIZE, nn.length());
									values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
									values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
									values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
									values.put(MediaStore.Audio.Media.IS_ALARM, true);
									values.put(MediaStore.Audio.Media.IS_MUSIC, false);
									Uri uri = MediaStore.Audio.Media.getContentUriForPath(fileName);
									ContentResolver resolver = getContentResolver();
									Uri newUri = resolver.insert(uri, values);
									if (newUri != null)
										RingtoneManager.setActualDefaultRingtoneUri(RingdroidActivity.this, RingtoneManager.TYPE_ALARM, newUri);
									Toast.makeText(RingdroidActivity.this, newUri != null ? R.string.tip_set_alarm_success : R.string.tip_set_alarm_failed, 1000).show();
								} else {
									Toast.makeText(RingdroidActivity.this, R.string.tip_set_alarm_failed, 1000).show();
								}
								break;
							default:
						
								break;
						}
					}
				});
				b.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				dialog = b.create();
				break;
			default:
				break;
		}
		
		return dialog;
	}

	/**
	 * An entry with an empty path is refused at once with a failure toast, and no dialog is shown.
	 */
	private void confirmDelete() {
		if(((String)mlist.get(mCurItemIndex).get("_dir")).length()<=0){
			Toast.makeText(this, R.string.msg_del_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		new AlertDialog.Builder(RingdroidActivity.this).setTitle(
				R.string.title_warning).setMessage(R.string.msg_del)
				.setPositiveButton(R.string.btn_yes,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								try {
									String strFileName = (String) mlist.get(
											mCurItemIndex).get("_dir");
									Log.i(TAG, "confirmDelete: "+strFileName);
									if(strFileName.length()>0){
										File f = new File(strFileName);
										try {
											if(f.isFile()&&f.exists() && f.delete()){
												Toast.makeText(RingdroidActivity.this, R.string.msg_del_success, 1*1000).show();
											}else{
												Toast.makeText(RingdroidActivity.this, R.string.msg_del_fail, 1*1000).show();
											}
												 
										} catch (Exception e) {
											e.printStackTrace();
											Toast.makeText(RingdroidActivity.this, R.string.msg_del_fail, 1*1000).show();
										}
										// The entry is removed whether or not the file was
										// deleted. getLocalRings then rebuilds mlist from the
										// folder, so the list ends up matching what is on disk,
										// and updateView clamps the page.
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
	 * Opens the editor class in strEdit with the Uri "record" and expects a result. Any exception
	 * while starting it is swallowed.
	 */
	private void onRecord() {
		try {
			Uri uri = Uri.parse("record");
			Intent intent = new Intent(
					"android.intent.action.EDIT", uri);

			intent.putExtra("was_get_content_intent", mbGetContentIntent);

			
			intent.setClassName(this,strEdit);

			startActivityForResult(intent, REQUEST_CODE_EDIT);
		} catch (Exception e) {
			}

	}

	/**
	 * Locks mlist for the whole rebuild. It loads every ring, filters when mFilterTxt is set,
	 * recomputes the page count, then reads durations only for the rows of the current page before
	 * adding them to mlist1.
	 */
	protected void getLocalRings() {
		synchronized (mlist) {
			if (mlist.size() > 0)
				mlist.clear();

			String strVersion = DefUtils.getAppVersion(getApplicationContext());
			mlist.addAll(POPOnlineUtil.getRings(DefUtils.strRingPath + "version"
					+ File.separator + strVersion + File.separator));
			if (mFilterTxt != null && mFilterTxt.length() > 0) {
				int iPage = miPageIndex;
				FilterList(mlist, mFilterTxt);
				miPageIndex = iPage;
			}
			miPageTotal=caclTotalPages(mlist.size());
	      	mlist1.clear();
		
			int iCount=(miPageIndex+1)*NumPerPage>mlist.size()?mlist.size():(miPageIndex+1)*NumPerPage;
			// 当前页已超出列表时退回上一页
			int iBegin=miPageIndex*NumPerPage>=mlist.size()?(miPageIndex-1)*NumPerPage:miPageIndex*NumPerPage;
			if(iBegin<0)
	    		iBegin=0;
	    	for(int i=iBegin;i<iCount;i++){
	    		try{
	    		String strLocalFile = (String)mlist.get(i).get("_dir");
	    		// The duration comes in milliseconds and is divided down to seconds for
	    		// FormatDuration.
	    		previewPlayer.setDataSource(strLocalFile);
	    		previewPlayer.prepare();
	    		mlist.get(i).put("_artist", "Length: "+OtherUtil.FormatDuration(previewPlayer.getDuration() / 1000));
	    		previewPlayer.reset();	
	    		}catch (Exception e) {
					e.printStackTrace();
					// The player is reset on failure too, so the next file can be set as its data
					// source.
					previewPlayer.reset();
				}
	    		mlist1.add(mlist.get(i));
	    	}
	    	updateView();
		}
	}

	/**
	 * Opens the editor on the ring at this mlist index, with its file path as the intent Uri. An
	 * index at or past the list size does nothing, and exceptions are swallowed.
	 */
	protected void startRingdroidEditor(int index) {

		try {
			if (mlist.size() > index) {
				String strRingDir = (String) mlist.get(index).get("_dir");
				Uri uri = Uri.parse(strRingDir);
				Intent intent = new Intent(
						"android.intent.action.EDIT", uri);

				intent.putExtra("was_get_content_intent", mbGetContentIntent);

				
				intent.setClassName(this,strEdit);

				startActivityForResult(intent, REQUEST_CODE_EDIT);

			}
		} catch (Exception e) {
		}

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bret=false;
		 // Back while a search is showing clears the filter, reloads and consumes the key. It also
		 // sets bNewIntent, so the next back key goes to the default handling, which closes the
		 // activity.
		 if (keyCode == KeyEvent.KEYCODE_BACK) {
			   if (bSearchState) {
				      bNewIntent=true;
				      bSearchState=false;
				      mFilterTxt="";
				      refreshListView();
					   return true;
			  }else if(bNewIntent){
				    bNewIntent=false;
				    return super.onKeyDown(keyCode, event);
			  }
		 }
	    bret=super.onKeyDown(keyCode, event);
	    return bret;
	   }

			/**
			 * Asks before finishing the activity; Cancel only closes the dialog.
			 */
			public void quitSystem() {

				new AlertDialog.Builder(RingdroidActivity.this).setTitle(
						getResources().getString(R.string.title_notice))
						.setMessage(
								getResources().getString(R.string.txt_quit_body))
						.setIcon(R.drawable.icon).setPositiveButton(
								getResources().getString(R.string.btn_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										finish();
									}
								}).setNegativeButton(
								getResources().getString(R.string.btn_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

									}
								}).show();
			}

	@Override
	public boolean onCreateOptionsMenu(Menu m) {
		super.onCreateOptionsMenu(m);
		m.add(0, CMD_SEARCH, 0, R.string.search_edit_box).setIcon(R.drawable.search);
		m.add(0, CMD_RESRESH, 0, R.string.menu_refresh).setIcon(R.drawable.ic_menu_refresh);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, including ones not handled here.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case CMD_SEARCH: {
				onSearchRequested();
				break;
			}
			case CMD_RESRESH: {
				mFilterTxt="";
				refreshListView();
				break;
			}
		}
		return true;
	}
	
	 private void handleIntent(Intent intent) {
			if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
				String query = intent.getStringExtra(SearchManager.QUERY);
				// The filter text is stored and the list reloaded, so getLocalRings filters it.
				mFilterTxt = query;
				// The search flag lets the back key clear the filter later. The page goes back to
				// 0 so the filtered results start on their first page.
				bSearchState = true;
				miPageIndex = 0;
				refreshListView();
		   }
	 }
	   
	 @Override
	 public boolean onSearchRequested(){
		   // Opens the search box with "Search" as pre-selected text, no app data and a local,
		   // non-global search.
		   startSearch("Search",true,null,false);
		   return true;
	}
	 
	 @Override
	    protected void onNewIntent(Intent intent) {
	     // Search results delivered to the running activity arrive here; onCreate does not call
	     // handleIntent.
	     super.onNewIntent(intent);
	     handleIntent(intent);
	    }
}
