/*
 * Exercises the Jetty-based WebServer and WebStarter end to end. Each server test picks a free
 * port and runs start() on a background thread, because it blocks. It then polls over HTTP or
 * HTTPS until the server answers, checks the response, calls stop() and waits for the thread to
 * end. The SSL tests drive WebStarter through three keystore system properties, which
 * clearKeystoreProperties removes after every test. The helpers get, trustKeystore and body are
 * shared for connecting, trusting the test keystore and reading a whole response.
 */
package io.github.zenlerix.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Test;

/**
 * Runs WebServer and WebStarter against the stand-in web app in stubs/. start() blocks until stop(),
 * so each server runs on its own thread.
 */
public class JettyStartersTest {
    private static final String APP = "../stubs/app";
    /**
     * trustKeystore loads this file as the client's trust store for the HTTPS test.
     */
    private static final String KEYSTORE = "../stubs/webapp/WEB-INF/keystore";

    /**
     * Runs after every test, even a failed one, because system properties are JVM-wide and the
     * refusal test needs all three keystore properties unset at its start.
     */
    @After
    public void clearKeystoreProperties() {
        System.clearProperty("keystore.path");
        System.clearProperty("keystore.password");
        System.clearProperty("keymanager.password");
    }

    @Test
    public void webServerServesTheWebAppAtItsContextPathUntilStopped() throws Exception {
        int port = freePort();
        WebServer server = new WebServer(port, APP, "/ctx", null);
        // start() blocks until stop(), so it gets its own thread; get() then polls until the
        // server is up.
        Thread thread = startOnThread(server::start);
        HttpURLConnection conn = get("http://localhost:" + port + "/ctx/index.html", thread);
        assertEquals(200, conn.getResponseCode());
        assertTrue(body(conn).contains("替身"));
        server.stop();
        // A bounded join: if stop() did not release start(), the isAlive assertion fails instead
        // of the test hanging.
        thread.join(10000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void webStarterServesThroughInitServletWithUtf8AndLog4jListener() throws Exception {
        int port = freePort();
        WebStarter starter = new WebStarter(port, APP, "/ctx", "webapp");
        Thread thread = startOnThread(starter::start);
        HttpURLConnection conn = get("http://localhost:" + port + "/ctx/index.html", thread);
        assertEquals(200, conn.getResponseCode());
        // Only the WebStarter test checks for a UTF-8 charset on the response.
        assertTrue(conn.getContentType().toLowerCase().contains("charset=utf-8"));
        assertTrue(body(conn).contains("替身"));
        // Log4jConfigListener sets the web root property while the context runs.
        assertTrue(System.getProperty("webapp.root").endsWith("webapp"));
        starter.stop();
        thread.join(10000);
        assertFalse(thread.isAlive());
        // The property is expected to be cleared again once the context has shut down.
        assertNull(System.getProperty("webapp.root"));
    }

    @Test
    public void webStarterWithSslServesHttpsFromTheWebRootsKeystore() throws Exception {
        // Set before construction, because the refusal test shows WebStarter checks these
        // properties in its constructor.
        System.setProperty("keystore.path", "/WEB-INF/keystore");
        System.setProperty("keystore.password", "changeit");
        System.setProperty("keymanager.password", "changeit");
        int port = freePort();
        // The trailing true turns on SSL; with the root context path the page is served at
        // /index.html.
        WebStarter starter = new WebStarter(port, APP, "/", "webapp", true);
        Thread thread = startOnThread(starter::start);
        HttpsURLConnection conn = (HttpsURLConnection) get("https://localhost:" + port + "/index.html", thread);
        assertEquals(200, conn.getResponseCode());
        assertTrue(body(conn).contains("替身"));
        starter.stop();
        thread.join(10000);
    }

    @Test
    public void sslRefusesAtConstructionWhenAKeystorePropertyIsMissing() {
        // Each property is set only after its absence has been checked, so the three calls see
        // none, then the path only, then path and password.
        assertRefused("Not found keystore,");
        System.setProperty("keystore.path", "/WEB-INF/keystore");
        assertRefused("Not found keystore password,");
        System.setProperty("keystore.password", "changeit");
        assertRefused("Not found keymanager password,");
    }

    @Test
    public void stopBeforeStartThrows() {
        try {
            // For both classes, stop() on an instance that was never started must throw with this
            // exact message.
            new WebStarter(APP).stop();
            fail();
        } catch (RuntimeException e) {
            assertEquals("App is not running.", e.getMessage());
        }
        try {
            new WebServer(APP).stop();
            fail();
        } catch (RuntimeException e) {
            assertEquals("App is not running.", e.getMessage());
        }
    }

    @Test
    public void mainsPrintTheirUsageWithFewerThanTwoArguments() {
        // System.err is swapped for a buffer and restored in finally, so a failing main cannot
        // leave the JVM's error stream redirected.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            WebServer.main(new String[] { "8080" });
            WebStarter.main(new String[0]);
        } finally {
            System.setErr(err);
        }
        String printed = new String(out.toByteArray());
        // Splitting on the marker gives one more piece than occurrences while text follows the
        // last one. For example, "aXbXc" splits into 3 pieces, so 2 occurrences, which means each
        // main printed its usage once.
        assertEquals(2, printed.split("参数错误").length - 1);
    }

    private static void assertRefused(String message) {
        try {
            // Construction alone must throw, so this port is never bound.
            new WebStarter(8443, APP, "/", "webapp", true);
            fail();
        } catch (RuntimeException e) {
            assertEquals(message, e.getMessage());
        }
    }

    private static int freePort() throws IOException {
        // Port 0 lets the OS choose a free port; the socket closes on return so the server can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static Thread startOnThread(Runnable start) {
        Thread thread = new Thread(start);
        thread.start();
        return thread;
    }

    /**
     * Retries until the server on thread answers, for at most 20 seconds.
     */
    private static HttpURLConnection get(String url, Thread thread) throws Exception {
        // Retries at most 202 times, 100 ms apart: i starts at 0 and the error is rethrown once i
        // passes 200. It is rethrown at once if the server thread has already died, for example
        // from a failed start.
        for (int i = 0;; i++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // HTTPS connections get a socket factory built from the test keystore, so the server's
            // certificate is checked against it.
            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(trustKeystore().getSocketFactory());
            }
            try {
                // getResponseCode sends the request; while the server is still starting, the
                // connect failure surfaces here as an IOException.
                conn.getResponseCode();
                return conn;
            } catch (IOException e) {
                if (i > 200 || !thread.isAlive()) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private static SSLContext trustKeystore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers: the client presents no certificate and only verifies the server's.
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }

    private static String body(HttpURLConnection conn) throws IOException {
        try (Scanner scanner = new Scanner(conn.getInputStream(), StandardCharsets.UTF_8.name())) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token.
            return scanner.useDelimiter("\\A").next();
        }
    }
}
