package com.quarilio.stubs;

import com.quarilio.utils.XMEnDecrypt;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the apps' web servers, which can't be had here: the ringtone library pages
 * (/ringtone/<package>/index1.html, calling window.apkshare.audit/download) and their mp3 files,
 * the wallpaper library under /wallpaper/ (catalogue page, per album an index.xml served encoded
 * with XMEnDecrypt, sm_ thumbnails and full images), the MoreRing recommend pages and ads.txt.
 * It serves the files of its data folder (stubs/www) on 127.0.0.1 by the request's path, whatever
 * the host, so the JVM's http.proxyHost/http.proxyPort can be aimed at it: a proxy receives the
 * absolute URLs. Byte ranges (Range: bytes=a-b) get 206; anything it doesn't hold gets 404.
 * Run alone: java -cp stubs/target/classes:utils/target/classes com.quarilio.stubs.WebStub port [dataDir]
 */
public class WebStub {
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
	private final File root;
	private HttpServer server;
	private ExecutorService pool;

	public WebStub(File dataDir) {
		root = dataDir.getAbsoluteFile();
	}

	/** Starts on 127.0.0.1:port (0 = any free port) and returns the bound port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		pool = Executors.newCachedThreadPool();
		server.setExecutor(pool);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		WebStub stub = new WebStub(new File(args.length > 1 ? args[1] : "stubs/www"));
		System.out.println("WebStub listening on 127.0.0.1:" + stub.start(Integer.parseInt(args[0])));
	}

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			ex.getRequestBody().readAllBytes();
			URI uri = ex.getRequestURI();
			String host = uri.getRawAuthority() != null ? uri.getRawAuthority() : ex.getRequestHeaders().getFirst("Host");
			String path = uri.getPath();
			File file = new File(root, path);
			boolean inRoot = file.getCanonicalPath().startsWith(root.getCanonicalPath());
			if (path.matches("/ringtone/[^/]+/index1\\.html")) {
				send(ex, 200, ringtonePage(host), "text/html; charset=utf-8");
			} else if (path.equals("/wallpaper/") || path.equals("/wallpaper/index.html")) {
				send(ex, 200, cataloguePage(host), "text/html; charset=utf-8");
			} else if (inRoot && path.startsWith("/wallpaper/") && path.endsWith("/index.xml") && file.isFile()) {
				send(ex, 200, XMEnDecrypt.XMEncryptString(Files.readAllBytes(file.toPath())), "text/xml");
			} else if (inRoot && file.isFile()) {
				send(ex, 200, Files.readAllBytes(file.toPath()), type(path));
			} else if (!path.startsWith("/ringtone/") && !path.startsWith("/wallpaper/")
					&& new File(root, "recommend/" + file.getName()).isFile() && path.endsWith(".html")) {
				send(ex, 200, Files.readAllBytes(new File(root, "recommend/" + file.getName()).toPath()), type(path));
			} else {
				send(ex, 404, ("Not found: " + path + "\n").getBytes(StandardCharsets.UTF_8), "text/plain");
			}
		}
	}

	private byte[] ringtonePage(String host) {
		StringBuilder sb = new StringBuilder("<html><head><title>Ringtones</title></head><body><h3>Ringtones</h3><ul>\n");
		for (String name : list(new File(root, "ringtone"), ".mp3")) {
			String url = "http://" + host + "/ringtone/" + name;
			sb.append("<li>").append(name, 0, name.length() - 4)
				.append(" <a href=\"#\" onclick=\"window.apkshare.audit('").append(url).append("');return false;\">Preview</a>")
				.append(" <a href=\"#\" onclick=\"window.apkshare.download('").append(url).append("');return false;\">Download</a></li>\n");
		}
		return sb.append("</ul></body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	private byte[] cataloguePage(String host) {
		StringBuilder sb = new StringBuilder("<html><head><title>Wallpapers</title></head><body><h3>Wallpapers</h3><ul>\n");
		for (String album : list(new File(root, "wallpaper"), "")) {
			if (new File(root, "wallpaper/" + album).isDirectory())
				sb.append("<li><a href=\"http://").append(host).append("/wallpaper/").append(album).append("/\">").append(album).append("</a></li>\n");
		}
		return sb.append("</ul></body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String[] list(File dir, String suffix) {
		String[] names = dir.list((d, n) -> n.endsWith(suffix));
		names = names == null ? new String[0] : names;
		Arrays.sort(names);
		return names;
	}

	private static String type(String path) {
		if (path.endsWith(".mp3")) return "audio/mpeg";
		if (path.endsWith(".jpg")) return "image/jpeg";
		if (path.endsWith(".html")) return "text/html; charset=utf-8";
		return "text/plain; charset=utf-8";
	}

	/** Sends body, or the part a "Range: bytes=a-b" (or "a-") header asks for with 206. */
	private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
		int from = 0, to = body.length - 1;
		Matcher m = RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
		if (code == 200 && m.matches()) {
			from = Integer.parseInt(m.group(1));
			to = m.group(2).isEmpty() ? to : Math.min(to, Integer.parseInt(m.group(2)));
			if (from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		int len = to - from + 1;
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(len));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, len == 0 ? -1 : len);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body, from, len);
		}
	}
}
