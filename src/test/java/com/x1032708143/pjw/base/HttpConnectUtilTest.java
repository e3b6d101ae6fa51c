/*
 * Checks HttpConnectUtil end to end against stubs/EchoServer.java, started in a child JVM, by
 * reading the text report the server echoes back for each request. startServer launches the server
 * once for the class and waits for its first output line, so no test runs before it listens. Every
 * test starts with SESSID cleared. Each request is driven through Reply, which waits on a latch
 * for the single callback, checks that it came from another thread and joins that thread, so no
 * request outlives its test.
 */
package com.x1032708143.pjw.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectUtilTest {
    private static Process server;
    private static String http;
    private static String https;

    /** Starts stubs/EchoServer.java in its own JVM on free ports. */
    @BeforeClass
    public static void startServer() throws Exception {
        int httpPort = freePort();
        int httpsPort = freePort();
        // Uses the running JDK's own launcher, which can start a single .java source file directly
        // without a separate compile step.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The relative script path resolves from the working directory, which must be the project
        // root; stderr is inherited so server failures show in the test output.
        server = new ProcessBuilder(java, "stubs/EchoServer.java", "" + httpPort, "" + httpsPort)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // readLine blocks until the server prints its listening line, which comes only after both
        // servers have started; null means the process ended first.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertNotNull("EchoServer did not start", line);
        http = "http://localhost:" + httpPort + "/api/";
        https = "https://localhost:" + httpsPort + "/api/";
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /**
     * Port 0 lets the OS pick a free port; try-with-resources closes the socket on return so the
     * server can bind that port.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Before
    public void resetSession() {
        // SESSID is static, so a session kept from an earlier test would otherwise go out as a
        // cookie and change the echoed cookie and session lines.
        HttpConnectUtil.SESSID = null;
    }

    /**
     * Writes the "cookie" preference that HttpConnectUtil sends as the token header, using the
     * same application object MyApplication.getContext returns.
     */
    private static void storeToken(String token) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("cookie", token).commit();
    }

    @Test
    public void networkCheckGatesEveryRequest() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertTrue(HttpConnectUtil.isNetWork());

        ConnectivityManager manager = (ConnectivityManager) MyApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric reports a connected network by default, as the line above shows; clearing
        // the active network info makes isNetWork false for this test.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(HttpConnectUtil.isNetWork());

        // One request per entry point shows that each checks the network first and ends in notNet
        // alone, with no result or error.
        Reply[] replies = {new Reply(), new Reply(), new Reply(), new Reply()};
        HttpConnectUtil.sendPost(http + "a", new String[]{"k"}, new String[]{"v"}, replies[0]);
        HttpConnectUtil.sendPost(http + "a", replies[1]);
        HttpConnectUtil.sendHttpsClient(https + "a", new String[]{"k"}, new String[]{"v"}, replies[2]);
        HttpConnectUtil.sendGet(http + "a", null, replies[3]);
        for (Reply reply : replies) {
            reply.await();
            assertTrue(reply.notNet);
            assertNull(reply.result);
            assertNull(reply.error);
        }
    }

    @Test
    public void formPostSendsPairsTokenAndSession() throws Exception {
        storeToken("tok");
        String first = new Reply().send(r -> HttpConnectUtil.sendPost(http + "login",
                new String[]{"user", "name"}, new String[]{"ann", "张 三"}, r));
        assertTrue(first, first.contains("method: POST\npath: /api/login\n"));
        // Pairs go out as UTF-8 form data: the space becomes + and each Chinese character becomes
        // its percent-encoded bytes.
        assertTrue(first, first.contains("body: user=ann&name=%E5%BC%A0+%E4%B8%89\n"));
        // No session exists yet, so no Cookie header is sent; the server starts one and sets it in
        // the reply.
        assertTrue(first, first.contains("token: tok\ncookie: null\n"));
        // SESSID must have been filled from the reply's session cookie by the time onSuccess runs.
        assertTrue(first, first.endsWith("session: " + HttpConnectUtil.SESSID + "\n"));

        // An empty stored token sends no token header, as the echoed null shows, while the first
        // call's session now goes out as a JSESSIONID cookie; null keys and values give an empty
        // body.
        storeToken("");
        String second = new Reply().send(r -> HttpConnectUtil.sendPost(http + "me", null, null, r));
        assertTrue(second, second.contains("body: \ntoken: null\ncookie: JSESSIONID=" + HttpConnectUtil.SESSID + "\n"));
    }

    @Test
    public void barePostSendsSessionAndNoBody() throws Exception {
        String first = new Reply().send(r -> HttpConnectUtil.sendPost(http + "ping", r));
        assertTrue(first, first.contains("method: POST\npath: /api/ping\nbody: \n"));
        String session = HttpConnectUtil.SESSID;
        assertTrue(first, first.endsWith("session: " + session + "\n"));

        // The second bare POST reuses SESSID as well, and sends no token header because nothing is
        // stored in this test.
        String second = new Reply().send(r -> HttpConnectUtil.sendPost(http + "ping", r));
        assertTrue(second, second.contains("body: \ntoken: null\ncookie: JSESSIONID=" + session + "\n"));
    }

    @Test
    public void mapMethodsPutMapInQueryWithTokenAndFailOtherThan200() throws Exception {
        storeToken("tok");
        Map<String, String> map = new LinkedHashMap<>();
        map.put("a", "1");
        map.put("b", "x y");
        String[] methods = {"POST", "GET", "PUT", "PATCH", "DELETE"};
        // The references line up by index with methods; all five share MapCall's shape, so one
        // loop covers them.
        MapCall[] calls = {HttpConnectUtil::sendPost, HttpConnectUtil::sendGet,
                HttpConnectUtil::sendPut, HttpConnectUtil::sendPatch, HttpConnectUtil::sendDelete};
        for (int i = 0; i < calls.length; i++) {
            // Copying calls[i] into a local gives the lambda an effectively final value, since i
            // changes on each pass.
            MapCall call = calls[i];
            String result = new Reply().send(r -> call.send(http + "items", map, r));
            // Every map method, POST included, puts the map in the query string in insertion
            // order, sends an empty body and adds the token header.
            assertTrue(result, result.startsWith("method: " + methods[i]
                    + "\npath: /api/items?a=1&b=x+y\nbody: \ntoken: tok\n"));
        }

        storeToken("");
        String empty = new Reply().send(r -> HttpConnectUtil.sendGet(http + "items", null, r));
        // Unlike the form POST, the map methods send an empty stored token as an empty header, and
        // a null map still leaves a bare ? on the path.
        assertTrue(empty, empty.contains("path: /api/items?\nbody: \ntoken: \n"));

        Reply reply = new Reply();
        // The replace gives a path outside /api/, which the server answers with 404, so this
        // checks that a status other than 200 ends in onError.
        HttpConnectUtil.sendGet(http.replace("/api/", "/missing"), null, reply);
        reply.await();
        assertNull(reply.result);
        assertNotNull(reply.error);
    }

    @Test
    public void httpsPostTrustsAssetCertificate() throws Exception {
        // The server's certificate is self-signed, so this call succeeds only if HttpConnectUtil's
        // HTTPS connection trusts that certificate.
        String result = new Reply().send(r -> HttpConnectUtil.sendHttpsClient(https + "secure",
                new String[]{"user", "pass"}, new String[]{"ann", "pw"}, r));
        assertTrue(result, result.startsWith("method: POST\npath: /api/secure\nbody: user=ann&pass=pw\n"));

        Reply reply = new Reply();
        // Two keys but one value: the exception from indexing past the value array must reach
        // onError rather than escape the request thread.
        HttpConnectUtil.sendHttpsClient(https + "secure", new String[]{"user", "pass"}, new String[]{"ann"}, reply);
        reply.await();
        assertNull(reply.result);
        assertTrue(reply.error instanceof ArrayIndexOutOfBoundsException);
    }

    interface MapCall {
        void send(String url, Map<String, String> map, HttpConnectUtil.HttpCallbackListener callback);
    }

    /** Records the one callback that ends a request. */
    private static class Reply implements HttpConnectUtil.HttpCallbackListener {
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Each callback writes worker and its result before countDown, and the latch makes those
         * writes visible to the thread that returns from await.
         */
        private Thread worker;
        String result;
        Exception error;
        boolean notNet;

        interface Call {
            void start(Reply reply);
        }

        /** Starts the call and returns its onSuccess result. */
        String send(Call call) throws InterruptedException {
            call.start(this);
            await();
            // An onError is rethrown as the test failure so its cause shows; after notNet both
            // result and error stay null, so the next check fails.
            if (error != null) {
                throw new AssertionError(error);
            }
            assertNotNull("no onSuccess", result);
            return result;
        }

        void await() throws InterruptedException {
            assertTrue("no callback", done.await(20, TimeUnit.SECONDS));
            // The callback must run on a thread other than the one that started the request.
            assertNotSame(Thread.currentThread(), worker);
            worker.join(20000); // the request's own thread ends after its one callback
        }

        @Override
        public void onSuccess(String result) {
            this.result = result;
            worker = Thread.currentThread();
            done.countDown();
        }

        @Override
        public void onError(Exception e) {
            error = e;
            worker = Thread.currentThread();
            done.countDown();
        }

        @Override
        public void notNet() {
            notNet = true;
            worker = Thread.currentThread();
            done.countDown();
        }
    }
}
