/*
 * Shows the JPEG files of the local wallpaper folder as a grid of thumbnails, newest first, opens
 * a tapped image in the full viewer and deletes a long-pressed one after a confirmation dialog.
 * getAllImgs fills mList, and the adapter reads it only through getSize and getElement. Every
 * change to mList is followed by message 0 to mHandler, which redraws the grid. onResume rescans
 * the folder on every return except the first, because onCreate has just scanned. An ad banner is
 * added below the grid when the screen is built.
 */
package com.quarilio.background2.wallpaper;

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
import com.quarilio.background2.R;
import com.quarilio.utils.DefUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class WallGridActivity extends BaseImgActivity
{
	private static final String	TAG			= "WallGridActivity";
	/**
	 * Stays true until the first onResume, so the scan onCreate just made is not repeated at once.
	 */
	private boolean bFirst = true;

	private GridView mGridView;
	private GridAdapter mAdapter;

	/**
	 * Absolute paths of the images shown, in grid order. The list is replaced whole on each rescan
	 * and is also handed to the viewer as the list it pages through.
	 */
	private List<String> mList = new ArrayList<String>( );
	private AdView mAdView;

	/**
	 * Message 0 is the only one acted on and means mList has changed. Because the handler is
	 * created on the main thread, the redraw runs there.
	 */
	private Handler mHandler = new Handler( )
	{
		@Override
		public void handleMessage( Message msg )
		{
			switch ( msg.what )
			{
				case 0 :
					mAdapter.notifyDataSetChanged( );
					break;

				default :
					break;
			}
		}
	};

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.wp_grid );

		mGridView = (GridView) findViewById( R.id.grid );

		// DefUtils.strWallLocal names the folder. A missing folder gives an empty list and an
		// empty grid, not an error.
		mList = getAllImgs(DefUtils.strWallLocal);
		Log.i( TAG, "size=" + mList.size( ) );
		mAdapter = new GridAdapter( );

		mGridView.setAdapter( mAdapter );
		mGridView
				.setOnItemClickListener( new AdapterView.OnItemClickListener( )
				{
					public void onItemClick( AdapterView<?> adapterView,
							View v, int iPos, long lPos )
					{
						// The position is checked against the current list before it is passed on.
						// Anything outside the list shows an error toast instead of opening the
						// viewer.
						if (iPos>=0 && iPos<mList.size()) {
							Intent intent = new Intent( WallGridActivity.this,
									WallImgActivity.class );
							intent.putExtra( "img_pos", iPos );
							// The viewer gets the whole list plus the tapped index. The cast holds
							// because mList is only ever assigned an ArrayList, here and in
							// getAllImgs.
							intent.putExtra( "img_list", (ArrayList<String>) mList );

							startActivity( intent );
						} else {
							Toast.makeText( getApplicationContext(), getString(R.string.grid_pos_error), Toast.LENGTH_SHORT )
							.show( );
						}
					};
				} );
		
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View v,
					final int iPos, long lPos) {
                // The path is captured now and looked up again by value when Yes is pressed, so
                // the entry removed is the one pressed even if the list was rebuilt in between. A
                // bad position gives a null path, so indexOf returns -1 and the error toast shows.
                final String strSel = getElement(iPos);
                // dialog
				AlertDialog.Builder builder = new AlertDialog.Builder( WallGridActivity.this )
				.setTitle( R.string.title_warning )
				.setMessage( R.string.msg_del);
				builder.setPositiveButton( R.string.btn_yes,
						new DialogInterface.OnClickListener( )
						{
							public void onClick( DialogInterface dialog,
									int which )
									{
								try {
									int iIdx = mList.indexOf(strSel);
									if (iIdx>=0 && iIdx<mList.size()) {
									    String strImgFile = mList.get(iIdx);
									    File f = new File(strImgFile);
									    // A file that is already gone counts as deleted. Only a
									    // delete that fails keeps the entry and shows the toast.
									    if (f.exists() && !f.delete()) {
									        Toast.makeText(getApplicationContext(), getString(R.string.del_error), Toast.LENGTH_SHORT).show();
									        return;
									    }
									    
									    // The entry is removed once its file is deleted or already gone.
									    mList.remove(iIdx);
									    mHandler.sendEmptyMessage(0);
									} else {
										Toast.makeText( getApplicationContext(), getString(R.string.del_error), Toast.LENGTH_SHORT )
										.show( );
									}
								} catch (Exception e) {
									// Any exception is only printed, and the dialog closes with
									// the list unchanged.
									e.printStackTrace();
								}
									}
						} ).setNegativeButton( R.string.btn_cancel,
								new DialogInterface.OnClickListener( )
								{
									public void onClick( DialogInterface dialog,
											int which )
										{
										}
								} ).setCancelable( true ).show( );
				return true;
			}
		});

		LinearLayout adLayout = (LinearLayout) findViewById( R.id.adlayout );
		// The banner is built in code and kept in mAdView so onDestroy can release it.
		AdView adView = new AdView( this, AdSize.BANNER, "YOUR_AD_UNIT_ID" );
		mAdView = adView;
		adLayout.addView( adView );
		adView.loadAd( new AdRequest( ) );
		
		// animation
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		mGridView.startAnimation(animation);

	}

	private int getSize( )
	{

		// A null list counts as empty, so the grid shows zero cells.
		return mList != null ? mList.size( ) : 0;
	}

	private String getElement( int index )
	{

		// Returns null for any index outside the list. getView and the long press both handle that
		// null.
		return mList != null && index >= 0 && index < mList.size( ) ? mList
				.get( index ) : null;
	}

	/**
	 * Keeps the image view of a recycled cell, so findViewById runs once per inflated cell rather
	 * than on every bind.
	 */
	private final class ViewHolder
	{
		public ImageView iv;
	}

	private class GridAdapter extends BaseAdapter
	{

		public GridAdapter( )
		{

		}

		public int getCount( )
		{

			return getSize( );
		}

		public Object getItem( int index )
		{

			return getElement( index );
		}

		public long getItemId( int position )
		{

			return position;
		}

		public View getView( int position, View convertView, ViewGroup parent )
		{

			ViewHolder holder;

			// A new cell is inflated only when the grid has none to recycle. Otherwise the holder
			// stored in its tag is reused.
			if ( convertView == null )
			{
				holder = new ViewHolder( );
				convertView = LayoutInflater.from( WallGridActivity.this )
						.inflate( R.layout.wp_grid_item, null );
				holder.iv = (ImageView) convertView.findViewById( R.id.grid_img );

				convertView.setTag( holder );
			}
			else
			{
				holder = (ViewHolder) convertView.getTag( );
			}

			String strImgFile = getElement( position );
			if ( strImgFile != null )
			{
				Log.i( TAG, "img=" + strImgFile );
				BitmapFactory.Options options = new BitmapFactory.Options( );
				// This first decode reads only the width and height into options and allocates no
				// pixels.
				options.inJustDecodeBounds = true;

				BitmapFactory.decodeFile( strImgFile, options );
				int imgWidth = options.outWidth;
				Log.i( TAG, "imgw=" + options.outWidth );
				Log.i( TAG, "imgh=" + options.outHeight );

				// downsample wide images for the thumbnail
				if ( imgWidth <= 200 )
				{
					options.inSampleSize = 1;
				}
				else
				{
					// A sample size of 4, doubled until the decoded width is at most 200 pixels, so a
					// 1600x1200 image becomes 200x150.
					options.inSampleSize = 4;
					while (imgWidth / options.inSampleSize > 200)
						options.inSampleSize *= 2;
				}
				options.inJustDecodeBounds = false;

				Bitmap bmp = BitmapFactory.decodeFile( strImgFile, options );
				holder.iv.setImageBitmap( bmp );
			}

			return convertView;
		}
	}

	private ArrayList<String> getAllImgs(String strDir)
	{		
		Log.i(TAG, "strDir=" + strDir);
		ArrayList<String> list = new ArrayList<String>();
		File fDir = new File(strDir);
		if (fDir.exists()) {
			// Only direct children of the folder are listed. Subfolders are not searched.
			File[] fSubFiles = fDir.listFiles(new FilenameFilter() {
				@Override
		        public boolean accept(File dir, String fn) {
		            // Matches the .jpg or .jpeg suffix, ignoring case.
		            return (
		            		(fn.toLowerCase().endsWith(".jpg")) || (fn.toLowerCase().endsWith(".jpeg"))
		            );
		        }        
			});
			
			if (fSubFiles != null) {
				// Sorted by last-modified time using sortByTime, so the newest file comes first.
				Arrays.sort(fSubFiles, new sortByTime());
				
				for (File file : fSubFiles) {
					list.add(file.getAbsolutePath());
				}
			}
		}
		
		return list;
	}

	@Override
	protected synchronized void onResume( )
	{
		super.onResume( );

		// The first resume only clears the flag.
		if (bFirst) {
			bFirst = !bFirst;
		} else {
			// Later resumes rebuild the list from disk, so files added or removed while another
			// screen was in front show up.
			mList = getAllImgs(DefUtils.strWallLocal);
		    mHandler.sendEmptyMessage(0);
		}

	}

	@Override
	protected void onDestroy() {
		// The banner is released before super.onDestroy and nulled, so a second call does nothing.
		if (mAdView != null) {
			mAdView.destroy();
			mAdView = null;
		}
		super.onDestroy();
	}
	
	// newest files first
	private class sortByTime implements Comparator<File> {
		public int compare(File file1, File file2) {
			long t1 = file1.lastModified();
			long t2 = file2.lastModified();
			// Compares the two times directly instead of subtracting them. For times 100 and 200,
			// compare(file at 100, file at 200) returns 1, so the file at 200 sorts first.
			return t2 > t1 ? 1 : (t2 < t1 ? -1 : 0);
		}		
	}
}
