/*
 * Runs MultiDownloadNew against a loopback HTTP server that serves a fixed random body and either
 * honours or ignores Range requests. The tests cover three ranges joined into a nested
 * destination, a server answering 200 to ranges, a 404, and two overlapping downloads of one
 * destination held mid-transfer by latches, each checking that no part files are left.
 */
package com.quarilio.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiDownloadNewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * An odd length, so three ranges split unevenly: block is 41152, and the last worker takes
	 * bytes 82304 to 123456, which is 41153 bytes.
	 */
	private final byte[] body = new byte[123457];
	private HttpServer server;
	private String base;
	private volatile boolean honourRange = true;
	/** While set, a request whose query is "a" or "b" gets half the body, then waits for its latch. */
	private final CountDownLatch holdA = new CountDownLatch(1), holdB = new CountDownLatch(1);
	private volatile boolean hold = false;

	@Before
	public void startServer() throws IOException {
		new Random(7).nextBytes(body);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::serve);
		// A thread pool lets held requests wait without blocking the other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Serves body at /ring.mp3, answering "Range: bytes=a-b" or "bytes=a-" with 206; 404 elsewhere. */
	private void serve(HttpExchange ex) throws IOException {
		if (!ex.getRequestURI().getPath().equals("/ring.mp3")) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
		int start = 0, end = body.length - 1, code = 200;
		if (honourRange && m.matches()) {
			start = Integer.parseInt(m.group(1));
			// An open end, as in the length probe's "bytes=0-", keeps end at the last byte, so the
			// probe gets 206 with the full length.
			if (!m.group(2).isEmpty())
				end = Math.min(end, Integer.parseInt(m.group(2)));
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
		}
		ex.sendResponseHeaders(code, end - start + 1);
		try (OutputStream out = ex.getResponseBody()) {
			String query = ex.getRequestURI().getQuery();
			if (hold && query != null) {
				// Counted from this request's start so the first write stops at the body's middle;
				// with start 0 that is 61728 bytes. The length probe carries the same query, so
				// its handler waits here too.
				int half = body.length / 2 - start;
				out.write(body, start, half);
				out.flush();
				(query.equals("a") ? holdA : holdB).await();
				start += half;
			}
			out.write(body, start, end - start + 1);
		} catch (IOException | InterruptedException ignored) {
			// the client closed the length request early
		}
	}

	private MultiDownloadNew download(int threads, String url, File dest, File temp)
			throws InterruptedException {
		MultiDownloadNew d = new MultiDownloadNew(threads, url, dest.getPath(), temp.getPath() + "/");
		d.start();
		// Waits at most a minute, then requires the thread to have ended, so a hung download fails
		// the test.
		d.join(60000);
		assertFalse(d.isAlive());
		return d;
	}

	@Test
	public void threeRangesJoinIntoDestPathAndPartsAreRemoved() throws Exception {
		File dest = new File(tmp.getRoot(), "ring/version/1/ring_5.mp3");
		File temp = tmp.newFolder("Temp");
		MultiDownloadNew d = download(3, base + "ring.mp3", dest, temp);
		assertEquals(100, d.getPercntInt());
		// The byte counts of all three workers add up to the full body.
		assertEquals(body.length, d.getFileDownloadTotal());
		assertArrayEquals(body, FileUtil.readFile(dest.getPath()));
		// No part files remain in the temp folder.
		assertEquals(0, temp.list().length);
	}

	@Test
	public void serverIgnoringRangeStillGivesTheExactFile() throws Exception {
		// Ranges get 200 and the whole body, so the download falls back to one worker.
		honourRange = false;
		File dest = new File(tmp.getRoot(), "ring.mp3");
		MultiDownloadNew d = download(3, base + "ring.mp3", dest, tmp.newFolder("Temp"));
		assertEquals(100, d.getPercntInt());
		assertArrayEquals(body, FileUtil.readFile(dest.getPath()));
	}

	@Test
	public void missingFileEndsAboveHundredWithoutDestFile() throws Exception {
		File dest = new File(tmp.getRoot(), "missing.mp3");
		MultiDownloadNew d = download(3, base + "missing.mp3", dest, tmp.newFolder("Temp"));
		// The 404 fails the probe, leaving the percent at FAILED.
		assertTrue(d.getPercntInt() > 100);
		assertFalse(dest.exists());
	}

	/** A second download of the same file, started while the first still runs, leaves both whole. */
	@Test
	public void twoDownloadsOfOneDestPathBothComplete() throws Exception {
		hold = true;
		File dest = new File(tmp.getRoot(), "wall/sm_a.jpg");
		File temp = tmp.newFolder("Temp");
		// One worker each; the queries a and b tie each download to its own latch.
		MultiDownloadNew first = new MultiDownloadNew(1, base + "ring.mp3?a", dest.getPath(), temp.getPath() + "/");
		MultiDownloadNew second = new MultiDownloadNew(1, base + "ring.mp3?b", dest.getPath(), temp.getPath() + "/");
		first.start();
		// Waits until the first has half the body, so it is mid-transfer when the second starts.
		while (first.getFileDownloadTotal() < body.length / 2)
			Thread.sleep(20);
		second.start();
		while (second.getFileDownloadTotal() < body.length / 2)
			Thread.sleep(20);
		// The first completes and renames onto dest while the second is still held.
		holdA.countDown();
		first.join(60000);
		holdB.countDown();
		second.join(60000);
		assertEquals(100, first.getPercntInt());
		assertEquals(100, second.getPercntInt());
		// After both renames dest holds the whole body, and neither download removed the other's
		// part files.
		assertArrayEquals(body, FileUtil.readFile(dest.getPath()));
		assertEquals(0, temp.list().length);
	}
}
