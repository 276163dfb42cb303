/*
 * Tests HttpConn against a small raw HTTP server on a daemon thread that records the request line,
 * headers and body of the last request and answers with a status, body, Set-Cookie lines, gzip and
 * delay set by the test. The setUp method starts a fresh server before each test and points a new
 * HttpConn at its "/p" path, and tearDown closes the listening socket, which ends the server loop.
 * The test thread writes the server's settings and reads what it recorded only around calls to
 * conn.run(). Cookie tests also share the process-wide CookieManager, and the logging test reads
 * Robolectric's captured log.
 */
package com.miribex.util;

import static org.junit.Assert.*;

import android.util.Log;
import android.webkit.CookieManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Robolectric supplies the Application context, a working CookieManager and ShadowLog's capture of
 * android.util.Log calls.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpConnTest {
	/** A raw HTTP server on 127.0.0.1: it sends Set-Cookie as written, which the JDK's HttpServer does not. */
	static class Server implements Runnable {
		final ServerSocket socket;
		/**
		 * These fields are volatile because the test thread sets the reply settings and reads the
		 * recorded request, while the server thread does the opposite.
		 */
		volatile int status = 200;
		volatile byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
		volatile boolean gzipWhenAsked = true;
		volatile long delay;
		/**
		 * A copy-on-write list lets the test add or replace cookies while the server thread
		 * iterates over them.
		 */
		final List<String> setCookies = new CopyOnWriteArrayList<>();
		volatile String requestLine;
		volatile Map<String, String> headers;
		volatile byte[] requestBody;

		Server() throws Exception {
			// Port 0 makes the system pick a free port, which base() reads back; the server
			// listens on loopback only, with a backlog of 50.
			socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			Thread t = new Thread(this);
			// As a daemon, the accept thread cannot keep the JVM alive after the tests finish.
			t.setDaemon(true);
			t.start();
		}

		String base() {
			return "http://127.0.0.1:" + socket.getLocalPort();
		}

		public void run() {
			// Once tearDown closes the socket, accept() throws, the catch swallows it and this
			// check ends the loop.
			while (!socket.isClosed()) {
				try (Socket s = socket.accept()) {
					InputStream in = s.getInputStream();
					// The head is read one byte at a time until the blank line, so no body bytes
					// are consumed before Content-Length is known.
					ByteArrayOutputStream head = new ByteArrayOutputStream();
					while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) head.write(in.read());
					String[] lines = head.toString("ISO-8859-1").split("\r\n");
					// Case-insensitive keys let lookups match whatever header case the client
					// sends; a repeated header keeps its last value.
					Map<String, String> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
					for (int i = 1; i < lines.length; i++) {
						h.put(lines[i].substring(0, lines[i].indexOf(':')), lines[i].substring(lines[i].indexOf(':') + 1).trim());
					}
					// Exactly Content-Length bytes are read, or none when the header is absent, so
					// a GET records an empty body.
					requestBody = in.readNBytes(Integer.parseInt(h.getOrDefault("Content-Length", "0")));
					// All three are recorded before the reply is written, so once run() returns,
					// the test sees this request's values.
					headers = h;
					requestLine = lines[0];
					Thread.sleep(delay);
					byte[] out = body;
					// Connection: close together with Content-Length tells the client where the
					// body ends.
					StringBuilder r = new StringBuilder("HTTP/1.1 " + status + " X\r\nConnection: close\r\n");
					// Gzip is used only for an exact "gzip" header value, so a value such as
					// "gzip, deflate" gets a plain body.
					if (gzipWhenAsked && "gzip".equals(h.get("Accept-Encoding"))) {
						ByteArrayOutputStream z = new ByteArrayOutputStream();
						try (GZIPOutputStream g = new GZIPOutputStream(z)) { g.write(body); }
						out = z.toByteArray();
						r.append("Content-Encoding: gzip\r\n");
					}
					for (String c : setCookies) r.append("Set-Cookie: ").append(c).append("\r\n");
					r.append("Content-Length: ").append(out.length).append("\r\n\r\n");
					OutputStream os = s.getOutputStream();
					os.write(r.toString().getBytes(StandardCharsets.ISO_8859_1));
					os.write(out);
				} catch (Exception e) {
					// the client gave up, or the server was stopped
				}
			}
		}
	}

	/** A file stream that records that it was closed and, as a network stream may, reports nothing available. */
	static class FileStream extends ByteArrayInputStream {
		boolean closed;
		FileStream(String s) { super(s.getBytes(StandardCharsets.UTF_8)); }
		/**
		 * Because available() reports 0, the upload assertions fail if file content is sized by
		 * available() rather than read until the stream ends.
		 */
		@Override public int available() { return 0; }
		@Override public void close() { closed = true; }
	}

	private Server server;
	private HttpConn conn;

	@Before
	public void setUp() throws Exception {
		server = new Server();
		// The upload test also builds an HttpConn with a null context.
		conn = new HttpConn(RuntimeEnvironment.getApplication());
		conn.setUrl(server.base() + "/p");
	}

	@After
	public void tearDown() throws Exception {
		server.socket.close();
	}

	private static String read(InputStream in) throws Exception {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void getSendsEncodedQueryBeforeTheAnchor() throws Exception {
		// The query must be placed before the fragment: "a b&é" becomes a+b%26%C3%A9, with the
		// space as +, & as %26 and é as its UTF-8 bytes C3 A9, and a null value gives "k=".
		conn.setUrl(server.base() + "/p#top");
		conn.addGet("q", "a b&é");
		conn.addGet("k", null);

		assertEquals("hello", read(conn.run()));
		assertEquals("GET /p?q=a+b%26%C3%A9&k= HTTP/1.1", server.requestLine);
		assertEquals(server.base() + "/p?q=a+b%26%C3%A9&k=#top", conn.getUrl());
	}

	@Test
	public void postSendsTheFormUrlEncoded() throws Exception {
		conn.addPost("a", "1");
		conn.addPost("b", null);
		// The = inside the value becomes %3D so the server does not read it as a separator.
		conn.addPost("c", "x y&z=é");

		assertEquals("hello", read(conn.run()));
		assertEquals("POST /p HTTP/1.1", server.requestLine);
		assertEquals("application/x-www-form-urlencoded", server.headers.get("Content-Type"));
		assertEquals("a=1&b=&c=x+y%26z%3D%C3%A9", new String(server.requestBody, StandardCharsets.UTF_8));
	}

	@Test
	public void uploadSendsPostFieldsAndFilesAsMultipart() throws Exception {
		FileStream doc = new FileStream("DOC");
		FileStream pic = new FileStream("PIC");
		conn.addPost("note", "a b é");
		// The key is split at the comma into the field name and the filename.
		conn.addFile("doc,a.txt", doc);
		conn.addFile("pic,b.png", pic);

		assertEquals("hello", read(conn.run()));
		assertEquals("POST /p HTTP/1.1", server.requestLine);
		assertEquals("multipart/form-data; boundary=-----------123", server.headers.get("Content-Type"));
		// The header boundary has eleven dashes before 123, and each delimiter in the body adds
		// two more, giving thirteen; the last delimiter also ends with "--".
		String b = "-------------123";
		assertEquals(b + "\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\na b é\r\n"
				+ b + "\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"a.txt\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\nDOC\r\n"
				+ b + "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\"b.png\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\nPIC\r\n" + b + "--\r\n",
				new String(server.requestBody, StandardCharsets.UTF_8));
		assertTrue(doc.closed && pic.closed);

		// A key with no comma gets the filename "fileName".
		HttpConn plain = new HttpConn(null);
		plain.setUrl(server.base() + "/p");
		plain.addFile("avatar", new FileStream("AV"));
		assertEquals("hello", read(plain.run()));
		assertEquals(b + "\r\nContent-Disposition: form-data; name=\"avatar\"; filename=\"fileName\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\nAV\r\n" + b + "--\r\n",
				new String(server.requestBody, StandardCharsets.UTF_8));
	}

	@Test
	public void cookiesAreSharedWithTheCookieManager() throws Exception {
		CookieManager cookies = CookieManager.getInstance();
		String site = "http://example.test/";
		// Cookies are stored and read under this site URL, not the server's URL.
		conn.setCookieSync(site);

		conn.run();
		assertNull("no stored cookie, no header", server.headers.get("Cookie"));

		cookies.setCookie(site, "a=1");
		cookies.setCookie(site, "b=2");
		server.setCookies.add("sid=abc; Path=/; HttpOnly");
		server.setCookies.add("t=2");
		conn.run();
		// Stored cookies are sent joined by "; ", and only the name=value parts of received
		// cookies are expected to be stored.
		assertEquals("a=1; b=2", server.headers.get("Cookie"));
		Set<String> stored = Set.of("a=1", "b=2", "sid=abc", "t=2");
		// The stored cookies are compared as sets because the order from getCookie is not
		// asserted.
		assertEquals(stored, Set.of(cookies.getCookie(site).split("; ")));

		// After unsetting, no Cookie header is sent and the received "u=3" must not be stored.
		conn.unsetCookieSync();
		server.setCookies.set(0, "u=3");
		conn.run();
		assertNull(server.headers.get("Cookie"));
		assertEquals(stored, Set.of(cookies.getCookie(site).split("; ")));
	}

	@Test
	public void gzipIsAskedForAndDecodedUnlessTurnedOff() throws Exception {
		assertEquals("hello", read(conn.run()));
		assertEquals("gzip", server.headers.get("Accept-Encoding"));
		// A server that ignores Accept-Encoding still has its plain body read correctly.
		server.gzipWhenAsked = false;
		assertEquals("a plain answer is read as it is", "hello", read(conn.run()));

		conn.setGZip(false);
		assertEquals("hello", read(conn.run()));
		assertNull(server.headers.get("Accept-Encoding"));
	}

	@Test
	public void bodyTextIsReadOnceInTheCharset() throws Exception {
		assertEquals("", conn.getResultHtml());
		// The charset also drives query encoding: é becomes the single byte %E9 in ISO-8859-1.
		conn.setChatset("ISO-8859-1");
		conn.addGet("q", "é");
		server.body = "café".getBytes(StandardCharsets.ISO_8859_1);

		assertNotNull(conn.run());
		assertEquals("GET /p?q=%E9 HTTP/1.1", server.requestLine);
		assertEquals("café", conn.getResultHtml());
		// The body text can be taken only once; a second call returns empty, and toString behaves
		// the same way.
		assertEquals("", conn.getResultHtml());

		conn.run();
		assertEquals("café", conn.toString());
		assertEquals("", conn.toString());
	}

	@Test
	public void failuresReturnNullAndEmptyText() throws Exception {
		server.status = 500;
		assertNull(conn.run());
		assertEquals("", conn.getResultHtml());

		server.status = 200;
		// The server waits 2000 ms against a 300 ms timeout; the 1500 ms bound leaves slack while
		// proving the client did not wait out the full delay.
		server.delay = 2000;
		conn.setTimeout(300);
		long start = System.currentTimeMillis();
		assertNull(conn.run());
		assertTrue(System.currentTimeMillis() - start < 1500);

		// With the socket closed, the connection is refused.
		server.socket.close();
		assertNull("refused", conn.run());
		assertEquals("", conn.toString());
	}

	@Test
	public void debugLogsEachStep() throws Exception {
		CookieManager.getInstance().setCookie("http://example.test/", "a=1");
		server.setCookies.add("sid=abc; Path=/");
		conn.setCookieSync("http://example.test/");
		conn.setDebuggable(true);
		conn.addGet("q", "1");
		conn.run();

		List<String> logged = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HttpConn")) {
			// Every message must be logged at ERROR level, in exactly this order.
			assertEquals(Log.ERROR, item.type);
			logged.add(item.msg);
		}
		assertEquals(List.of("GET: " + server.base() + "/p?q=1", "SETCOOKIE: a=1", "CONNECTION METHOD: GET",
				"G-ZIP ENABLED", "HTTP_OK", "START TO GET COOKIE", "GET COOKIE: sid=abc;", "END OF GET COOKIE",
				"END OF HTTP CONNECTION"), logged);
	}
}
