/*
 * Runs the Undertow WebStarter in-process against the web app at APP. It checks default response
 * headers, the exit status of a failed start, and how configuration shapes headers, session
 * cookies, timeouts, post size, listeners and Redis-backed sessions. The start helper writes a
 * Properties set to undertow.properties in a fresh temporary directory. That directory is exposed
 * through the context loader only while the starter is built and started. SessionServletListener,
 * added through starter.listeners, supplies the /session servlet plus static counters of created
 * and destroyed sessions. Here start() returns, so no server thread is needed.
 */
package io.github.zenlerix.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Starts the Undertow WebStarter against the stand-in web app in stubs/, each start with its own
 * undertow.properties handed in through the thread's context class loader.
 */
public class WebStarterTest {
	private static final String APP = "../stubs/app";

	@Test
	public void startsWithoutConfigAndServesThroughInitServlet() throws Exception {
		int port = freePort();
		// No configuration is supplied by this test.
		WebStarter starter = new WebStarter(port, APP, "/app", null);
		starter.start();
		HttpURLConnection conn = request(port, "/app/index.html", null, null);
		assertEquals(200, conn.getResponseCode());
		// Without configuration, the expected headers are a fixed Server value, an all-digit St,
		// and no Said header.
		assertEquals("XSM Server", conn.getHeaderField("Server"));
		assertTrue(conn.getHeaderField("St").matches("\\d+"));
		assertNull(conn.getHeaderField("Said"));
		assertTrue(conn.getContentType().toLowerCase().contains("charset=utf-8"));
		assertTrue(body(conn).contains("替身"));
		starter.stop();
		// After stop(), the port must refuse connections; getResponseCode opens the socket, so the
		// ConnectException is thrown there.
		try {
			request(port, "/app/index.html", null, null).getResponseCode();
			fail();
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void stopBeforeStartThrows() {
		try {
			new WebStarter(APP).stop();
			fail();
		} catch (RuntimeException e) {
			assertEquals("App is not running.", e.getMessage());
		}
	}

	@Test
	public void failedStartExitsWithFailureStatus() throws Exception {
		// Holding this socket open keeps its port taken, so the child JVM's start must fail with
		// exit status 1; its output goes to target/failed-start.log.
		try (ServerSocket taken = new ServerSocket(0)) {
			Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
					System.getProperty("java.class.path"), WebStarter.class.getName(),
					String.valueOf(taken.getLocalPort()), APP).redirectErrorStream(true)
					.redirectOutput(new File("target/failed-start.log")).start();
			assertEquals(1, java.waitFor());
		}
	}

	@Test
	public void configShapesHeadersSessionCookieTimeoutPostSizeAndListeners() throws Exception {
		Properties config = new Properties();
		config.setProperty("starter.server.id", "node7");
		config.setProperty("starter.session.id", "SID");
		// The surrounding spaces check that the domain is trimmed: the cookie must carry
		// domain=localhost;.
		config.setProperty("starter.cookie.domain", " localhost ");
		config.setProperty("starter.cookie.maxage", "600");
		config.setProperty("starter.cookie.httponly", "false");
		config.setProperty("starter.cookie.secure", "true");
		config.setProperty("starter.session.timeout", "120");
		// A limit of 16 bytes: the 16-character body below passes and the 17-character one is
		// refused.
		config.setProperty("starter.max-http-post-size", "16");
		// These thread and buffer settings only have to be accepted at startup; no assertion reads
		// them back.
		config.setProperty("starter.io-threads", "1");
		config.setProperty("starter.worker-threads", "2");
		config.setProperty("starter.buffer-size", "8192");
		config.setProperty("starter.direct-buffers", "false");
		// The first class cannot be loaded; the second is still added.
		config.setProperty("starter.listeners", "no.such.Listener,," + SessionServletListener.class.getName());
		int port = freePort();
		WebStarter starter = start(port, config);
		try {
			HttpURLConnection conn = request(port, "/session?set=v", null, null);
			assertEquals("node7", conn.getHeaderField("Said"));
			String cookie = conn.getHeaderField("Set-Cookie").toLowerCase();
			assertTrue(cookie, cookie.startsWith("sid="));
			assertTrue(cookie, cookie.contains("domain=localhost;"));
			assertTrue(cookie, cookie.contains("max-age=600"));
			assertTrue(cookie, cookie.contains("secure"));
			assertFalse(cookie, cookie.contains("httponly"));
			// Shows the stored value and the session timeout in seconds, which is 120 from
			// starter.session.timeout.
			assertEquals("v 120", body(conn));
			// Passing a body makes request send a POST, so doPost counts the bytes.
			assertEquals(200, request(port, "/session", null, "0123456789abcdef").getResponseCode());
			// Undertow fails the read of a longer body, and the request ends in an error status.
			assertTrue(request(port, "/session", null, "0123456789abcdefg").getResponseCode() >= 400);
		} finally {
			starter.stop();
		}
	}

	@Test
	public void redisSessionsExpireWithTheTimeoutSurviveARestartAndAreRemovedOnInvalidate() throws Exception {
		int redisPort = freePort();
		// A separate redis-server on a free loopback port, with snapshots and the append-only file
		// disabled so nothing is persisted; the outer finally stops it.
		Process redis = new ProcessBuilder("redis-server", "--port", String.valueOf(redisPort), "--bind", "127.0.0.1",
				"--save", "", "--appendonly", "no").redirectErrorStream(true).redirectOutput(new File("target/redis.log")).start();
		try (Jedis jedis = new Jedis("127.0.0.1", redisPort)) {
			// Pings every 100 ms and fails the test after 100 tries, about 10 seconds.
			for (int i = 0; !ping(jedis); i++) {
				assertTrue("redis-server did not start", i < 100);
				Thread.sleep(100);
			}
			Properties config = new Properties();
			// An empty server id is expected to produce a generated id of five lowercase letters
			// in the Said header.
			config.setProperty("starter.server.id", "");
			config.setProperty("starter.session.timeout", "300");
			config.setProperty("starter.session.redis.url", "redis://127.0.0.1:" + redisPort);
			config.setProperty("redis.pool.maxTotal", "4");
			config.setProperty("starter.listeners", SessionServletListener.class.getName());
			// The counters are static and shared with other tests in this JVM, so changes are
			// measured from these baselines.
			int created = SessionServletListener.CREATED.get();
			int destroyed = SessionServletListener.DESTROYED.get();

			int port = freePort();
			WebStarter starter = start(port, config);
			HttpURLConnection conn = request(port, "/session?set=kept", null, null);
			assertEquals("kept 300", body(conn));
			assertTrue(conn.getHeaderField("Said").matches("[a-z]{5}"));
			String cookie = conn.getHeaderField("Set-Cookie").split(";")[0];
			// Rebuilds the Redis key from the cookie: JSESSIONID=abc gives session:abc, matching
			// the manager's key prefix.
			String key = "session:" + cookie.substring("JSESSIONID=".length());
			long ttl = jedis.ttl(key);
			// Allows up to 10 seconds between the key's creation and this check.
			assertTrue("ttl " + ttl, ttl > 290 && ttl <= 300);
			assertEquals(created + 1, SessionServletListener.CREATED.get());
			// The session outlives this server: the second starter reads it from Redis through the
			// same cookie.
			starter.stop();

			port = freePort();
			starter = start(port, config);
			try {
				// Each request that uses the session renews the key's expiry.
				jedis.expire(key, 10);
				assertEquals("kept 300", body(request(port, "/session", cookie, null)));
				// A TTL above 290 can only come from the renewal, since the key was just set to 10
				// seconds.
				assertTrue(jedis.ttl(key) > 290);
				assertEquals("invalidated", body(request(port, "/session?invalidate", cookie, null)));
				// Invalidation deletes the hash and fires one destroyed event; a later request
				// with the same cookie finds no session.
				assertFalse(jedis.exists(key));
				assertEquals(destroyed + 1, SessionServletListener.DESTROYED.get());
				assertEquals("none", body(request(port, "/session", cookie, null)));
			} finally {
				starter.stop();
			}
		} finally {
			redis.destroy();
			// Waiting for exit makes sure the Redis process is gone before the test returns.
			redis.waitFor();
		}
	}

	/**
	 * A listener the tests add through starter.listeners: it adds a servlet at /session that
	 * stores the "set" parameter in the session, shows the session's value and timeout, invalidates
	 * it, or reads a posted body; and it counts sessions created and destroyed.
	 */
	public static class SessionServletListener implements ServletContextListener, HttpSessionListener {
		/**
		 * Static because the container creates its own instance from the class name; the tests
		 * read the counts through the class.
		 */
		static final AtomicInteger CREATED = new AtomicInteger();
		static final AtomicInteger DESTROYED = new AtomicInteger();

		public void contextInitialized(ServletContextEvent sce) {
			sce.getServletContext().addServlet("session", new HttpServlet() {
				private static final long serialVersionUID = 1L;

				@Override
				protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
					InputStream in = req.getInputStream();
					int length = 0;
					// Counts bytes one at a time until end of stream; over the size limit the read
					// fails and the request ends in an error status.
					while (in.read() >= 0)
						length++;
					resp.getWriter().print(length);
				}

				@Override
				protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
					if (req.getParameter("invalidate") != null) {
						// getSession() creates a session when none exists, so invalidate always
						// has one to act on.
						req.getSession().invalidate();
						resp.getWriter().print("invalidated");
						return;
					}
					if (req.getParameter("set") != null)
						req.getSession().setAttribute("value", req.getParameter("set"));
					// false looks the session up without creating one, so a request with no
					// session, or a dead one, prints none.
					HttpSession session = req.getSession(false);
					resp.getWriter().print(session == null ? "none"
							: session.getAttribute("value") + " " + session.getMaxInactiveInterval());
				}
			}).addMapping("/session");
		}

		public void contextDestroyed(ServletContextEvent sce) {
		}

		public void sessionCreated(HttpSessionEvent se) {
			CREATED.incrementAndGet();
		}

		public void sessionDestroyed(HttpSessionEvent se) {
			DESTROYED.incrementAndGet();
		}
	}

	private static WebStarter start(int port, Properties config) throws IOException {
		File dir = Files.createTempDirectory("undertow").toFile();
		try (OutputStream out = new FileOutputStream(new File(dir, "undertow.properties"))) {
			config.store(out, null);
		}
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		// Makes undertow.properties in the temporary directory visible as a classpath resource
		// through the context loader.
		thread.setContextClassLoader(new URLClassLoader(new URL[] { dir.toURI().toURL() }, loader));
		try {
			WebStarter starter = new WebStarter(port, APP);
			starter.start();
			return starter;
		} finally {
			// Restored in finally, so neither a later test nor a failed start is left with this
			// loader installed.
			thread.setContextClassLoader(loader);
		}
	}

	private static boolean ping(Jedis jedis) {
		try {
			return "PONG".equals(jedis.ping());
		} catch (Exception e) {
			// Disconnecting after a refused attempt lets the next ping open a fresh connection.
			jedis.disconnect();
			return false;
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static HttpURLConnection request(int port, String path, String cookie, String post) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		if (cookie != null)
			conn.setRequestProperty("Cookie", cookie);
		if (post != null) {
			conn.setDoOutput(true);
			// Opening the output stream turns the request into a POST; without a body it stays a
			// GET.
			conn.getOutputStream().write(post.getBytes(StandardCharsets.UTF_8));
		}
		return conn;
	}

	private static String body(HttpURLConnection conn) throws IOException {
		try (Scanner scanner = new Scanner(conn.getInputStream(), StandardCharsets.UTF_8.name())) {
			// hasNext is checked first, so an empty body yields an empty string instead of an
			// exception.
			return scanner.hasNext() ? scanner.useDelimiter("\\A").next() : "";
		}
	}
}
