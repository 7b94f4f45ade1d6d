package com.quarilio.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url into destPath with threadCount Download workers, one byte range each, written to
 * part files in tempFolder and joined in order. getPercntInt() is 0..99 while running, 100 once
 * destPath is complete, and FAILED when the download failed; after stopRun() it stays below 100.
 */
public class MultiDownloadNew extends Thread {
	private static final String TAG = "MultiDownloadNew";
	/** Above 100, so the callers' "while (percent < 100)" loops end and "== 100" is false. */
	public static final int FAILED = 101;

	private final int threadCount;
	private final String url;
	private final String destPath;
	private final String tempFolder;
	private volatile int percent = 0;
	private volatile boolean stop = false;
	private volatile Download[] workers = new Download[0];

	public MultiDownloadNew(int threadCount, String url, String destPath, String tempFolder) {
		this.threadCount = threadCount;
		this.url = url;
		this.destPath = destPath;
		this.tempFolder = tempFolder;
	}

	public void run() {
		// Part and .tmp names carry this thread's id, so a second download of the same destPath
		// (the grid reloaded while the first still runs) writes and deletes only its own files.
		String partBase = new File(tempFolder, Integer.toHexString(destPath.hashCode()) + "_" + getId() + "_"
				+ new File(destPath).getName() + ".part").getPath();
		String tmpPath = destPath + "." + getId() + ".tmp";
		Download[] parts = new Download[0];
		try {
			// Range "bytes=0-" answers 206 with the whole length where ranges work; otherwise one
			// worker fetches the whole file.
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setRequestProperty("Range", "bytes=0-");
			int code = conn.getResponseCode();
			long length = conn.getContentLength();
			conn.disconnect();
			if (code / 100 != 2 || length <= 0)
				throw new IOException("HTTP " + code + ", length " + length + ": " + url);
			int count = (int) Math.min(code == 206 ? threadCount : 1, length);
			long block = length / count;
			parts = new Download[count];
			for (int i = 0; i < count; i++) {
				long end = i == count - 1 ? length - 1 : (i + 1) * block - 1;
				parts[i] = new Download(i, i * block, end, url, partBase + i);
				// A worker whose part file could not be opened would fail on its first write.
				if (!parts[i].isFlag())
					throw new IOException("cannot open " + partBase + i);
			}
			workers = parts;
			for (Download d : parts)
				d.start();
			while (!stop && anyAlive(parts)) {
				percent = (int) Math.min(99, getFileDownloadTotal() * 100 / length);
				Thread.sleep(100);
			}
			for (Download d : parts) {
				if (stop)
					d.runStop(true);
				d.join();
			}
			if (stop)
				return;
			for (Download d : parts) {
				if (d.getPercent() != 100)
					throw new IOException("range " + d.getEndPos() + " incomplete: " + url);
			}
			File dest = new File(destPath);
			File tmp = new File(tmpPath);
			dest.getAbsoluteFile().getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(tmp)) {
				for (int i = 0; i < parts.length; i++) {
					try (InputStream in = new FileInputStream(partBase + i)) {
						FileUtil.copy(in, out);
					}
				}
			}
			if (!tmp.renameTo(dest))
				throw new IOException("cannot rename to " + destPath);
			percent = 100;
		} catch (Exception e) {
			Log.i(TAG, e.toString());
			percent = FAILED;
		} finally {
			FileUtil.delFile(tmpPath);
			for (int i = 0; i < parts.length; i++)
				FileUtil.delFile(partBase + i);
		}
	}

	private static boolean anyAlive(Download[] parts) {
		for (Download d : parts) {
			if (d.isAlive())
				return true;
		}
		return false;
	}

	public int getPercntInt() {
		return percent;
	}

	/** Bytes received so far by all workers. */
	public long getFileDownloadTotal() {
		long total = 0;
		for (Download d : workers)
			total += d.getBytesum();
		return total;
	}

	/** Stops the workers; run() then deletes the part files and returns. */
	public void stopRun() {
		stop = true;
		for (Download d : workers)
			d.runStop(true);
	}
}
