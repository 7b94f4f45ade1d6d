package com.quarilio.racing;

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

public class racingJobsTest extends OnlineJobs {
	public racingJobsTest() {
		super("racing");
	}

	/** The album grid skips an album whose local path leaves the download folder ("../"), though its file is there. */
	@Test
	public void albumGridSkipsAlbumsOutsideTheDownloadFolder() throws Exception {
		Activity start = launch();
		start.findViewById(id("id", "btn_wall")).performClick();
		Robolectric.buildActivity(cls("wallpaper.WallTab"), shadowOf(start).getNextStartedActivity()).setup();
		String album = "<Type>img</Type><CoverImg>c.jpg</CoverImg><Category>city</Category>";
		new File(DefUtils.strWallLocal + "city").mkdirs();
		Files.write(new File(DefUtils.strWallLocal + "city/index.xml").toPath(), XMEnDecrypt.XMEncryptString(
				("<Name>../out.jpg</Name>" + album + "<Name>sm_tower.jpg</Name>" + album).getBytes("UTF-8")));
		File jpg = new File("../../stubs/www/wallpaper/city/sm_tower.jpg");
		new File(DefUtils.strWallDownload + "city").mkdirs();
		Files.copy(jpg.toPath(), new File(DefUtils.strWallDownload + "out.jpg").toPath());
		Files.copy(jpg.toPath(), new File(DefUtils.strWallDownload + "city/sm_tower.jpg").toPath());
		Activity grid = Robolectric.buildActivity(cls("wallpaper.GridActivity"), new Intent()
				.putExtra("url", Protocals.strHomeRootURL + "city/")).setup().get();
		assertEquals(1, ((GridView) grid.findViewById(id("id", "grid"))).getCount());
	}
}
