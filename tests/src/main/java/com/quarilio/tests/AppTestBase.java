package com.quarilio.tests;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarilio.stubs.WebStub;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What every app's job tests share: the app under test is named by its module (com.quarilio.<app>),
 * its classes are looked up by name, the web stand-in runs on loopback with the JVM's HTTP proxy
 * aimed at it, and external storage is mounted as on a phone.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	private static WebStub web;
	protected final String app;

	protected AppTestBase(String app) {
		this.app = app;
	}

	@BeforeClass
	public static void startWeb() throws Exception {
		if (web == null) {
			web = new WebStub(new File("../../stubs/www"));
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(web.start(0)));
		}
	}

	@AfterClass
	public static void stopWeb() {
		if (web != null) web.stop();
		web = null;
	}

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The app's own class, e.g. cls("ring.RingTab"). */
	@SuppressWarnings("unchecked")
	protected <T> Class<T> cls(String name) {
		try {
			return (Class<T>) Class.forName("com.quarilio." + app + "." + name);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	protected int id(String type, String name) {
		return RuntimeEnvironment.getApplication().getResources()
				.getIdentifier(name, type, "com.quarilio." + app);
	}

	/** Runs the main looper until done holds, or fails after 20 s. */
	protected static void await(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Runs the main looper until the activity has started another one, or fails after 20 s. */
	protected Intent awaitStarted(Activity a) throws InterruptedException {
		await(a.getClass().getSimpleName() + " to start another screen", () -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	/** Launches the app from SplashActivity, lets it unpack, and returns the start screen it opens. */
	protected Activity launch() throws InterruptedException {
		Activity splash = Robolectric.buildActivity(cls("SplashActivity")).setup().get();
		Intent next = awaitStarted(splash);
		assertNotNull(next.getComponent());
		return Robolectric.buildActivity(cls(next.getComponent().getShortClassName().substring(1)), next)
				.setup().get();
	}

	/** What a screen shows: the activity, then each visible text and button, one per line. */
	protected static String screen(Activity a) {
		StringBuilder sb = new StringBuilder("== " + a.getClass().getName() + "\n");
		views(a.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void views(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f
				? v.getResources().getResourceEntryName(v.getId()) : "";
		if (v instanceof TextView || v.isClickable() && !(v instanceof ViewGroup)) {
			CharSequence t = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
			sb.append("  ").append(v.getClass().getSimpleName()).append(' ').append(id)
					.append(t == null || t.length() == 0 ? "" : " \"" + t + "\"").append('\n');
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), sb);
	}
}
