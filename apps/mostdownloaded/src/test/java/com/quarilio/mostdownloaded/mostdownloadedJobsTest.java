package com.quarilio.mostdownloaded;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.quarilio.tests.OnlineJobs;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.Protocals;
import com.quarilio.utils.XMEnDecrypt;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

public class mostdownloadedJobsTest extends OnlineJobs {
	public mostdownloadedJobsTest() {
		super("mostdownloaded");
	}

	/** The album grid leaves out an album whose local file lies outside the download folder, though the file is there. */
	@Test
	public void albumGridSkipsAlbumsOutsideTheDownloadFolder() throws Exception {
		Activity start = launch();
		start.findViewById(id("id", "btn_wall")).performClick();
		Robolectric.buildActivity(cls("wallpaper.WallTab"), shadowOf(start).getNextStartedActivity()).setup();
		byte[] jpg = Files.readAllBytes(new File("../../stubs/www/wallpaper/city/sm_tower.jpg").toPath());
		new File(DefUtils.strWallDownload + "city").mkdirs();
		Files.write(new File(DefUtils.strWallDownload + "city/sm_in.jpg").toPath(), jpg);
		Files.write(new File(DefUtils.strWallPath + "sm_out.jpg").toPath(), jpg);
		new File(DefUtils.strWallLocal + "city").mkdirs();
		String entry = "<Name>%s</Name><Type>img</Type><CoverImg>%1$s</CoverImg><Category>city</Category>\n";
		Files.write(new File(DefUtils.strWallLocal + "city/index.xml").toPath(), XMEnDecrypt.XMEncryptString(
				(String.format(entry, "sm_in.jpg") + String.format(entry, "../../sm_out.jpg")).getBytes("UTF-8")));
		Intent open = new Intent().putExtra("url", Protocals.strHomeRootURL + "city/").putExtra("bookmark", "city");
		Activity grid = Robolectric.buildActivity(cls("wallpaper.GridActivity"), open).setup().get();
		assertEquals(1, ((GridView) grid.findViewById(id("id", "grid"))).getCount());
	}
}
