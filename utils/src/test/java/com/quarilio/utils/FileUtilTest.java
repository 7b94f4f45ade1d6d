/*
 * Checks FileUtil on real files in a per-test temporary folder: recursive deletion of nested
 * folders, a copy that overwrites a longer file, and reading a missing file.
 */
package com.quarilio.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void write(File f, byte[] data) throws IOException {
		// Creates the missing parent folders, so tests can write straight into nested paths like
		// ring/version/1.0.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
	}

	@Test
	public void delFolderRemovesNestedVersionFolders() throws IOException {
		File version = new File(tmp.getRoot(), "ring/version");
		write(new File(version, "1.0/a.mp3"), new byte[] {1});
		write(new File(version, "1.0/ringtone/a.mp3"), new byte[] {2});
		// An empty nested folder as well, so deletion must also handle folders that hold no files.
		new File(version, "1.1/alarm").mkdirs();
		assertTrue(FileUtil.fileExist(version.getPath()));
		FileUtil.delFolder(version.getPath());
		assertFalse(FileUtil.fileExist(version.getPath()));
		// Only the named folder is removed; its parent stays.
		assertTrue(new File(tmp.getRoot(), "ring").isDirectory());
	}

	@Test
	public void copyFileOverwritesALongerDestWithTheExactBytes() throws IOException {
		File src = new File(tmp.getRoot(), "src.mp3");
		File dest = new File(tmp.getRoot(), "ringtone/src.mp3");
		write(src, new byte[] {1, 2, 3});
		// The destination starts longer than the source, so the copy must truncate it and leave no
		// trailing bytes.
		write(dest, new byte[] {9, 9, 9, 9, 9, 9});
		FileUtil.copyFile(src.getPath(), dest.getPath());
		assertArrayEquals(new byte[] {1, 2, 3}, FileUtil.readFile(dest.getPath()));
	}

	@Test
	public void readFileGivesNullWhenTheFileIsMissing() {
		// The IOException from opening a missing file comes back as null.
		assertNull(FileUtil.readFile(new File(tmp.getRoot(), "index.xml").getPath()));
	}
}
