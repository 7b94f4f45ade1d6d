/*
 * Checks that POPOnlineUtil.getRings returns one row of string fields for each mp3 file directly
 * inside a folder, with rows in name order, and an empty list when the folder does not exist. The
 * rule gives each test its own fresh temporary folder.
 */
package com.quarilio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class POPOnlineUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void listsOnlyTheMp3FilesDirectlyInTheFolder() throws IOException {
		File dir = tmp.newFolder("1.0");
		// The upper-case extension must still count. The jpg and the mp3 inside the subfolder must
		// both be skipped.
		new File(dir, "b_123.MP3").createNewFile();
		new File(dir, "a.mp3").createNewFile();
		new File(dir, "cover.jpg").createNewFile();
		new File(dir, "ringtone").mkdir();
		new File(dir, "ringtone/a.mp3").createNewFile();
		// The path here ends in a slash, while the missing-folder test passes one without a slash.
		ArrayList<HashMap<String, Object>> rings = POPOnlineUtil.getRings(dir.getPath() + "/");
		assertEquals(2, rings.size());
		// a.mp3 was created second yet must come first, so row order follows the names rather than
		// the order of creation.
		HashMap<String, Object> first = rings.get(0);
		// _dir holds the absolute path, and _title is the file name without its extension.
		assertEquals(new File(dir, "a.mp3").getAbsolutePath(), first.get("_dir"));
		assertEquals("a", first.get("_title"));
		assertEquals("b_123", rings.get(1).get("_title"));
		for (HashMap<String, Object> row : rings) {
			for (String key : new String[] {"_id", "_dir", "_title", "_artist", "_album"})
				assertTrue(key, row.get(key) instanceof String);
		}
	}

	@Test
	public void missingFolderGivesAnEmptyList() {
		assertTrue(POPOnlineUtil.getRings(new File(tmp.getRoot(), "none").getPath()).isEmpty());
	}
}
