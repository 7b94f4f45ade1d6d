package com.quarilio.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public class POPOnlineUtil {

	/**
	 * The *.mp3 files directly in dir (not in its subfolders), sorted by name, as rows keyed like
	 * MediaStore: "_id" (position), "_dir" (absolute path), "_title" (name without ".mp3"),
	 * "_artist" ("<unknown>") and "_album" (the folder's name). Empty when there are none.
	 */
	public static ArrayList<HashMap<String, Object>> getRings(String dir) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		File folder = new File(dir);
		File[] files = folder.listFiles();
		if (files == null)
			return list;
		Arrays.sort(files);
		for (File f : files) {
			String name = f.getName();
			if (!f.isFile() || !name.toLowerCase(Locale.ROOT).endsWith(".mp3"))
				continue;
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("_id", String.valueOf(list.size()));
			map.put("_dir", f.getAbsolutePath());
			map.put("_title", name.substring(0, name.length() - 4));
			map.put("_artist", "<unknown>");
			map.put("_album", folder.getName());
			list.add(map);
		}
		return list;
	}
}
