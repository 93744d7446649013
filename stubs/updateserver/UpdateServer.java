// Stand-in for the update server: one release at /asteroid/OTA/update.php on 127.0.0.1; a GET
// answers "0" (bad request), "2" (up to date) or "1|V<version>|<url>|<md5>|<size>|<factory>".
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer {
	public static final String PATH = "/asteroid/OTA/update.php";
	private static final String[] NEEDED = {"getversion", "product", "zone", "serialNo", "version", "appversion"};

	private final int mPort;
	private final String mVersion, mUrl, mMd5, mFactory;
	private final long mSize;
	private HttpServer mServer;

	public UpdateServer(int port, String version, String url, String md5, long size, String factory) {
		if (parse(version) == null) {
			throw new IllegalArgumentException("not a dotted version: " + version);
		}
		mPort = port;
		mVersion = version;
		mUrl = url;
		mMd5 = md5;
		mSize = size;
		mFactory = factory;
	}

	public synchronized void start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", mPort), 0);
		mServer.createContext(PATH, this::handle);
		mServer.start();
	}

	public synchronized void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
	}

	public synchronized int getPort() {
		return mServer.getAddress().getPort();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + PATH;
	}

	/** The body answered to a raw query string (may be null). */
	public String answer(String rawQuery) {
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		for (String key : NEEDED) {
			if (!q.containsKey(key)) {
				return "0";
			}
		}
		int[] app = parse(q.get("appversion"));
		if (app == null) {
			return "0";
		}
		if (compare(parse(mVersion), app) <= 0) {
			return "2";
		}
		return "1|V" + mVersion + "|" + mUrl + "|" + mMd5 + "|" + mSize + "|" + mFactory;
	}

	private void handle(HttpExchange ex) throws IOException {
		boolean found = PATH.equals(ex.getRequestURI().getPath()) && "GET".equals(ex.getRequestMethod());
		byte[] body = (found ? answer(ex.getRequestURI().getRawQuery()) : "not found").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(found ? 200 : 404, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** "2.10.3" gives {2, 10, 3}; null if it is not dotted numbers. */
	static int[] parse(String version) {
		if (version == null || !version.matches("\\d{1,9}(\\.\\d{1,9})*")) {
			return null;
		}
		String[] parts = version.split("\\.");
		int[] numbers = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			numbers[i] = Integer.parseInt(parts[i]);
		}
		return numbers;
	}

	/** Part by part, a missing part counting as 0: 1.2 == 1.2.0 < 1.10. */
	static int compare(int[] a, int[] b) {
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int c = Integer.compare(i < a.length ? a[i] : 0, i < b.length ? b[i] : 0);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 6) {
			System.err.println("usage: UpdateServer <port> <version> <url> <md5> <size> <factory>");
			System.exit(2);
		}
		UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), args[1], args[2], args[3],
				Long.parseLong(args[4]), args[5]);
		server.start();
		System.out.println("Update server on " + server.getUrl());
	}
}
