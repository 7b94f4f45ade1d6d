package com.quarilio.hypnotize;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.GridView;

import com.quarilio.tests.OnlineJobs;
import com.quarilio.utils.DefUtils;
import com.quarilio.utils.Protocals;
import com.quarilio.utils.XMEnDecrypt;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

public class hypnotizeJobsTest extends OnlineJobs {
	public hypnotizeJobsTest() {
		super("hypnotize");
	}

	/**
	 * GridActivity skips an album entry whose file lies outside the download folder: the album's
	 * index.xml, cached from an earlier visit, also lists "../../out.jpg", whose file exists; only the
	 * album's own thumbnails show.
	 */
	@Test
	public void albumGridSkipsEntriesOutsideTheDownloadFolder() throws Exception {
		Activity start = launch();
		start.findViewById(id("id", "btn_wall")).performClick();
		Activity wall = Robolectric.buildActivity(cls("wallpaper.WallTab"), shadowOf(start).getNextStartedActivity()).setup().get();
		Activity lib = Robolectric.buildActivity(cls("wallpaper.ImageLibrary"), new Intent(wall, cls("wallpaper.ImageLibrary"))).setup().get();
		File www = new File("../../stubs/www/wallpaper/city"), thumbs = new File(DefUtils.strWallDownload, "city"), cache = new File(DefUtils.strWallLocal, "city");
		thumbs.mkdirs();
		cache.mkdirs();
		String[] sm = www.list((d, n) -> n.startsWith("sm_"));
		for (String t : sm) Files.copy(new File(www, t).toPath(), new File(thumbs, t).toPath());
		Files.copy(new File(www, sm[0]).toPath(), new File(DefUtils.strWallPath, "out.jpg").toPath());
		String xml = Files.readString(new File(www, "index.xml").toPath()).replace("</Albums>",
				"<Name>../../out.jpg</Name><Type>img</Type><CoverImg>out.jpg</CoverImg><Category>city</Category></Albums>");
		Files.write(new File(cache, "index.xml").toPath(), XMEnDecrypt.XMEncryptString(xml.getBytes("UTF-8")));
		WebView web = lib.findViewById(id("id", "web"));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Protocals.strHomeRootURL + "city/");
		Activity grid = Robolectric.buildActivity(cls("wallpaper.GridActivity"), shadowOf(lib).getNextStartedActivity()).setup().get();
		assertEquals(sm.length, ((GridView) grid.findViewById(id("id", "grid"))).getCount());
	}
}
