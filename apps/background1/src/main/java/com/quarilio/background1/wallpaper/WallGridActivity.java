/*
 * Shows the JPEG images of one local folder as a grid of downsampled thumbnails, newest first,
 * above a banner ad. getAllImgs builds the path list mList, which the adapter reads through
 * getSize and getElement. A tap opens WallImgActivity with the position and the whole list, and a
 * long press asks before deleting the image file and dropping its path. After a deletion, and on
 * every resume but the first, a message 0 to mHandler makes the adapter redraw the grid.
 */
package com.quarilio.background1.wallpaper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.quarilio.background1.R;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class WallGridActivity extends BaseImgActivity {

	private static final String TAG = "WallGridActivity";
	private GridView mGridView;
	private GridAdapter mAdapter;
	/**
	 * Stays true only until the first onResume, which skips the rescan because onCreate has just
	 * built the list.
	 */
	private boolean bFirst = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.wp_grid);

		mGridView = (GridView) findViewById(R.id.grid);

		// Gives an empty list when the folder does not exist, so the grid simply shows nothing.
		mList = getAllImgs(DefUtils.strWallLocal);
		Log.i(TAG, "size=" + mList.size());

		mAdapter = new GridAdapter();
		mGridView.setAdapter(mAdapter);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {

				if(position < 0 || position >= mList.size()){
					Toast.makeText(getApplicationContext(),
							getString(R.string.grid_pos_error), 0).show();
					return;
				}

				Intent intent = new Intent(WallGridActivity.this, WallImgActivity.class);
				// The viewer gets the full list and the start index, so it can page through every
				// image from the tapped one.
				intent.putExtra("img_pos", position);
				// The cast holds because every value stored in mList is an ArrayList.
				intent.putExtra("img_list", (ArrayList<String>) mList);
				startActivity(intent);
			}
		});

		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position,
					long id) {
				// The path is taken now, and the Yes handler looks it up again by value. If
				// onResume reloaded mList in between, the right entry is still found. A null or
				// missing path gives -1, and the error toast shows instead.
				final String strSel = getElement(position);

				AlertDialog.Builder builder = new AlertDialog.Builder(WallGridActivity.this)
				.setTitle(R.string.title_warning)
				.setMessage(R.string.msg_del);
				builder.setPositiveButton(R.string.btn_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								try {
									int iIdx = mList.indexOf(strSel);
									if(iIdx < 0 || iIdx >= mList.size()){
										Toast.makeText(getApplicationContext(),
												getString(R.string.del_error), 0).show();
										return;
									}

									String strImgFile = mList.get(iIdx);
									File f = new File(strImgFile);
									// A file that is already gone counts as deleted, so only a
									// failed delete keeps the entry.
									if (f.exists() && !f.delete()) {
										Toast.makeText(getApplicationContext(), getString(R.string.del_error), Toast.LENGTH_SHORT).show();
										return;
									}

									// The entry is removed once its file is deleted or already gone.
									mList.remove(iIdx);

									// Message 0 makes the handler call notifyDataSetChanged, so
									// the removed thumbnail drops out of the grid.
									mHandler.sendEmptyMessage(0);

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).setNegativeButton(R.string.btn_cancel,
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						}).setCancelable(true).show();

				// Returning true consumes the long press, so the item click does not also fire.
				return true;
			}
		});

		LinearLayout adLayout=(LinearLayout)findViewById(R.id.adlayout);
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		mAdView = adView;
		adLayout.addView(adView);
		adView.loadAd(new AdRequest());

		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.grow_from_top);
		mGridView.startAnimation(animation);
	}

	private List<String> mList = new ArrayList<String>();
	private AdView mAdView;

	private int getSize() {
		return mList != null ? mList.size() : 0;
	}

	private String getElement(int index) {
		// Returns null for a null list or an index outside 0 to size-1, which getView and the
		// long-press handler rely on.
		return (mList != null && index >= 0 && index < mList.size()) ? mList
				.get(index) : null;
	}

	private ArrayList<String> getAllImgs(String strDir) {

		Log.i(TAG, "strDir=" + strDir);
		ArrayList<String> list = new ArrayList<String>();
		File fDir = new File(strDir);

		// When listFiles returns null, for example if the path is not a readable directory, the
		// list stays empty.
		if (fDir.exists()) {

			File[] fSubFiles = fDir.listFiles(new FilenameFilter() {

				public boolean accept(File dir, String filename) {

					// Matches the .jpg or .jpeg suffix, ignoring case.
					return filename.toLowerCase().endsWith(".jpg")
							|| filename.toLowerCase().endsWith(".jpeg");
				}
			});

			if (fSubFiles != null) {
				Arrays.sort(fSubFiles, new sortByTime());

				for (File file : fSubFiles) {
					list.add(file.getAbsolutePath());
				}
			}
		}

		return list;
	}

	// Newest files first
	private class sortByTime implements Comparator<File> {

		public int compare(File f1, File f2) {

			long t1 = f1.lastModified();
			long t2 = f2.lastModified();
			// Returns 1 when f2 is newer. For example, with t1=100 and t2=200, f1 sorts after f2.
			// Equal times give 0.
			return t2 > t1 ? 1 : (t2 < t1 ? -1 : 0);
		}
	}

	private class GridAdapter extends BaseAdapter {

		public int getCount() {

			return getSize();
		}

		public Object getItem(int index) {

			return getElement(index);
		}

		public long getItemId(int position) {

			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			// Rows are recycled: only a new row is inflated, and its ImageView is cached in the
			// tag for reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(WallGridActivity.this)
						.inflate(R.layout.wp_grid_item, null);
				holder.iv = (ImageView) convertView.findViewById(R.id.grid_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String strImgFile = getElement(position);
			if (strImgFile != null) {
				Log.i(TAG, "img=" + strImgFile);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// With inJustDecodeBounds set, this first decode only reads the width and height,
				// without allocating any pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(strImgFile, options);
				int imgWidth = options.outWidth;
				Log.i(TAG, "imgw=" + options.outWidth);
				Log.i(TAG, "imgh=" + options.outHeight);
				// Downsample larger images for the thumbnail
				if (imgWidth <= 200) {
					options.inSampleSize = 1;
				} else {
					// Any image wider than 200 pixels is decoded at a quarter of its width and height or
					// less, until the width is at most 200. Images 200 pixels wide or less are decoded at
					// full size.
					options.inSampleSize = 4;
					// For a width of 1000, 1000/4=250 is over 200, so the sample becomes 8, and
					// 1000/8=125 stops the loop. For a width of 201, the sample stays 4.
					while (imgWidth / options.inSampleSize > 200)
						options.inSampleSize *= 2;
				}
				// Cleared so that the second decode returns real pixels at the chosen sample size.
				options.inJustDecodeBounds = false;
				Bitmap bmp = BitmapFactory.decodeFile(strImgFile, options);

				holder.iv.setImageBitmap(bmp);
			}

			return convertView;
		}
	}

	private final class ViewHolder {

		public ImageView iv;
	}

	@Override
	protected synchronized void onResume() {

		super.onResume();

		if(bFirst){
			bFirst = false;
		}else{
			// A rescan picks up files added or removed while another screen was in front, such as
			// WallImgActivity.
			mList = getAllImgs(DefUtils.strWallLocal);
			mHandler.sendEmptyMessage(0);
		}

	}

	@Override
	protected void onDestroy() {
		// Destroys the ad view and clears the reference before the activity goes away.
		if (mAdView != null) {
			mAdView.destroy();
			mAdView = null;
		}
		super.onDestroy();
	}

	/**
	 * Created with the activity, so handleMessage runs on the UI thread, where the adapter may be
	 * notified.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 0:

				mAdapter.notifyDataSetChanged();

				break;

			default:
				break;
			}
		}
	};
}
