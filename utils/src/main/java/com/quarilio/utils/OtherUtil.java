package com.quarilio.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class OtherUtil {

	/** Seconds as "m:ss", e.g. 185 gives "3:05"; 0 or less gives "0:00". */
	public static String FormatDuration(int seconds) {
		if (seconds <= 0)
			return "0:00";
		int s = seconds % 60;
		return seconds / 60 + (s < 10 ? ":0" : ":") + s;
	}

	/**
	 * Decodes jpgPath scaled to targetWidth with its aspect kept, sampling large images down while
	 * decoding; a new bitmap, or null when the file cannot be decoded.
	 */
	public static Bitmap getBitmapFromLargeWidth(String jpgPath, int targetWidth) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(jpgPath, opts);
		if (opts.outWidth <= 0 || targetWidth <= 0)
			return null;
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= targetWidth)
			sample *= 2;
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		Bitmap bmp = BitmapFactory.decodeFile(jpgPath, opts);
		if (bmp == null || bmp.getWidth() == targetWidth)
			return bmp;
		int height = Math.max(1, (int) ((long) bmp.getHeight() * targetWidth / bmp.getWidth()));
		Bitmap scaled = Bitmap.createScaledBitmap(bmp, targetWidth, height, true);
		if (scaled != bmp)
			bmp.recycle();
		return scaled;
	}
}
