/*
 * Calls each public request method of HttpConnectUtil once against a running server and prints the
 * callback each one ends with, one request at a time. run builds the http and https base URLs from
 * system properties and stores the token. It then hands each call to show as a Request lambda.
 * show blocks on a latch until that request's callback counts it down or 60 seconds pass, so the
 * printed replies normally follow the call order.
 */
package com.x1032708143.pjw.base;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The README's example: a caller of HttpConnectUtil, run under Robolectric while
 * java stubs/EchoServer.java runs. mvn test -Dtest=HttpConnectUtilExample [-Dhost= -DhttpPort= -DhttpsPort=]
 */
@RunWith(RobolectricTestRunner.class)
public class HttpConnectUtilExample {

    /**
     * Lets show start any HttpConnectUtil call with the listener it builds; each lambda in run
     * supplies only the URL and arguments.
     */
    interface Request {
        void send(HttpConnectUtil.HttpCallbackListener callback);
    }

    @Test
    public void run() throws InterruptedException {
        String host = System.getProperty("host", "localhost");
        // With no properties set, the base URLs point at localhost port 8080 for HTTP and 8443 for
        // HTTPS under /api/, the server's own defaults.
        String http = "http://" + host + ":" + System.getProperty("httpPort", "8080") + "/api/";
        String https = "https://" + host + ":" + System.getProperty("httpsPort", "8443") + "/api/";
        // HttpConnectUtil sends the value stored under "cookie" as the "token" header.
        PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext())
                .edit().putString("cookie", "my-token").commit();
        System.out.println("isNetWork: " + HttpConnectUtil.isNetWork());

        final String[] key = {"user", "pass"};
        final String[] value = {"ann", "secret"};
        // LinkedHashMap keeps insertion order, so the echoed query lists id before name, and the
        // space in "x y" shows how values are encoded.
        final Map<String, String> map = new LinkedHashMap<>();
        map.put("id", "7");
        map.put("name", "x y");
        show("sendPost(key, value)", cb -> HttpConnectUtil.sendPost(http + "login", key, value, cb));
        show("sendPost()", cb -> HttpConnectUtil.sendPost(http + "ping", cb));
        show("sendHttpsClient", cb -> HttpConnectUtil.sendHttpsClient(https + "login", key, value, cb));
        show("sendPost(map)", cb -> HttpConnectUtil.sendPost(http + "items", map, cb));
        show("sendGet", cb -> HttpConnectUtil.sendGet(http + "items", map, cb));
        show("sendPut", cb -> HttpConnectUtil.sendPut(http + "items", map, cb));
        show("sendPatch", cb -> HttpConnectUtil.sendPatch(http + "items", map, cb));
        show("sendDelete", cb -> HttpConnectUtil.sendDelete(http + "items", map, cb));
    }

    /** Sends one request, waits for its callback and prints what it received. */
    private static void show(final String name, Request request) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        request.send(new HttpConnectUtil.HttpCallbackListener() {
            @Override
            public void onSuccess(String result) {
                System.out.println("== " + name + " onSuccess:\n" + result);
                done.countDown();
            }

            @Override
            public void onError(Exception e) {
                System.out.println("== " + name + " onError: " + e);
                done.countDown();
            }

            @Override
            public void notNet() {
                System.out.println("== " + name + " notNet");
                done.countDown();
            }
        });
        // The boolean from await is ignored: after 60 seconds with no callback, show returns and
        // the next request starts anyway, so a late callback can print among later output.
        done.await(60, TimeUnit.SECONDS);
    }
}
