package com.quarilio.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for the download, cache and ringtone folders.
 */
public class FileUtil {

	/** True for an existing file or folder. */
	public static boolean fileExist(String path) {
		return new File(path).exists();
	}

	public static boolean createFolder(String path) {
		return new File(path).mkdirs();
	}

	public static boolean createFolders(String path) {
		return new File(path).mkdirs();
	}

	public static void folderExistOrCreate(String dir) {
		File f = new File(dir);
		if (!f.exists())
			f.mkdirs();
	}

	public static void delFile(String path) {
		new File(path).delete();
	}

	/** Deletes dir with everything below it. */
	public static void delFolder(String dir) {
		delete(new File(dir));
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children)
				delete(child);
		}
		f.delete();
	}

	/** Copies src over dest; dest's folder must exist. */
	public static void copyFile(String src, String dest) throws IOException {
		try (InputStream in = new FileInputStream(src);
				OutputStream out = new FileOutputStream(dest)) {
			copy(in, out);
		}
	}

	public static boolean fileRename(String from, String to) {
		return new File(from).renameTo(new File(to));
	}

	/** The whole file, or null when it cannot be read. */
	public static byte[] readFile(String path) {
		try (InputStream in = new FileInputStream(path)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
	}
}
