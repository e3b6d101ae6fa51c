/*
 * Sends HTTP and HTTPS requests on a new background thread per call and reports the outcome
 * through HttpCallbackListener, so every callback runs on that worker thread rather than the
 * caller's. Each path first checks connectivity with isNetWork and calls notNet if there is none.
 * It then builds a request, runs it on a fresh DefaultHttpClient with 30-second timeouts, passes
 * the body of a 200 response to onSuccess and sends other outcomes to onError. The key-value POST
 * methods share the static SESSID, which they capture from the JSESSIONID cookie and send back as
 * a Cookie header. The map-based POST/GET/PUT/PATCH/DELETE methods all funnel into sendHttpByType
 * through a numeric type code.
 */
package com.x1032708143.pjw.base;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.apache.http.util.TextUtils;

/**
 * http连接工具类,全局采用此辅助类做网络连接操作
 */
public class HttpConnectUtil {
    /**
     * Written by the two key-value sendPost methods after a 200 response and read by those same
     * two methods to rebuild the JSESSIONID cookie; volatile because many worker threads may read
     * and write it concurrently; stays null until a response carries a JSESSIONID cookie.
     */
    public static volatile String SESSID;//接口服务cookie
    /**
     * SharedPreferences key under which the token is stored; reads use "" as the default, so a
     * missing token comes back as an empty string.
     */
    private static final String COOKIE = "cookie"; // 储存token信息的键
    /**
     * Milliseconds, applied both as the connect timeout and as the socket read timeout, so one
     * request can wait up to 30 s for each.
     */
    private static final int OUT_TIME = 30000;//超时时间

    /**
     * 判断手机是否联网
     */
    public static boolean isNetWork() {
        // Returns false both when the application context is not yet available and when there is
        // no active network; otherwise it reports the active network's availability.
        Context context = MyApplication.getContext();
        if (context != null) {
            ConnectivityManager cManager = (ConnectivityManager) context.getSystemService
                    (Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cManager.getActiveNetworkInfo();
            if (info != null)
                return info.isAvailable();
        }
        return false;
    }

    /**
     * 发送http请求，key-value形式
     * <p/>
     * 需要注意SESSID与cookie问题
     */
    public static void sendPost(final String url, @Nullable final String[] key,
                                @Nullable final String[] value,
                                final HttpCallbackListener callbackListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isNetWork()) {
                    callbackListener.notNet();
                    return;
                }
                // Log prefix that is built up as the request is assembled and printed under tag
                // "WWW" together with the outcome.
                String requestStr = "===================================================>>\n请求路径:" + url + ";\n请求方式:旧POST;\n";
                HttpPost httpPost = new HttpPost(url);
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // Parameters are added only when both arrays are non-null and non-empty; pairs are
                // matched by index, so key[0] goes with value[0], and the loop runs over key's
                // length.
                if (key != null && key.length != 0 && value != null && value.length != 0) {
                    for (int i = 0; i < key.length; i++) {
                        params.add(new BasicNameValuePair(key[i], value[i]));
                    }
                }
                // Parameters are only sent in the request body here; with no pairs, the form
                // entity is empty.
                requestStr += "请求参数集合:" + params.toString() + "\n";
                // (1)使用HttpPost对象设置发送的POST请求
                if (SESSID != null)
                    httpPost.setHeader("Cookie", "JSESSIONID=" + SESSID);
                //请求头携带token
                String token = (String) SharedPreferencesUtils.getParam(COOKIE,"");
                // The token header is omitted when the stored token is empty, unlike
                // sendHttpByType, which always adds it.
                if(!TextUtils.isEmpty(token)){
                    httpPost.addHeader("token", token);
                }

                try {
                    httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpParams httpParams = httpClient.getParams();
                    HttpConnectionParams.setConnectionTimeout(httpParams, OUT_TIME);
                    HttpConnectionParams.setSoTimeout(httpParams, OUT_TIME);
                    // Blocks this worker thread for up to OUT_TIME per connect and per read; a
                    // timeout surfaces as an exception handled in the catch below.
                    HttpResponse httpResponse = httpClient.execute(httpPost);

                    int sCode = httpResponse.getStatusLine().getStatusCode();
                    // Only exactly 200 counts as success; any other status, including other 2xx
                    // codes, is reported as an IOException.
                    if (sCode == 200) {
                        String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                        Log.d("WWW", requestStr + "连接成功,结果码200,返回数据==>>" + result);
                        callbackListener.onSuccess(result);
                        // The cast matches the DefaultHttpClient created above. The cookie store
                        // is read only after onSuccess returns, so a request started from inside
                        // onSuccess still sends the previous SESSID.
                        CookieStore mCookieStore = ((DefaultHttpClient) httpClient).getCookieStore();
                        List<Cookie> cookies = mCookieStore.getCookies();
                        // The first cookie named JSESSIONID wins; if none is present, SESSID keeps
                        // its old value.
                        for (int i = 0; i < cookies.size(); i++) {
                            if ("JSESSIONID".equals(cookies.get(i).getName())) {
                                SESSID = cookies.get(i).getValue();
                                break;
                            }
                        }
                    } else {
                        Log.d("WWW", requestStr + "连接时失败,结果码==>>" + sCode);
                        callbackListener.onError(new IOException("访问失败"));
                    }
                    // Each call owns its client, so shutting down its connection manager releases
                    // only this request's connections; the catch path does not reach this line.
                    httpClient.getConnectionManager().shutdown();
                } catch (Exception e) {
                    Log.d("WWW", requestStr + "连接时捕获异常==>>", e);
                    callbackListener.onError(e);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 发送http请求，不需要参数
     * <p/>
     * 需要注意SESSID与cookie问题
     */
    public static void sendPost(final String url, final HttpCallbackListener callbackListener) {
        // Same flow as the key-value variant, but with no body, no token header and no logging; it
        // still refreshes SESSID from a successful response.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isNetWork()) {
                    callbackListener.notNet();
                    return;
                }
                // (1)使用HttpPost对象设置发送的POST请求
                HttpPost httpPost = new HttpPost(url);
                if (SESSID != null)
                    httpPost.setHeader("Cookie", "JSESSIONID=" + SESSID);
                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpParams httpParams = httpClient.getParams();
                    HttpConnectionParams.setConnectionTimeout(httpParams, OUT_TIME);
                    HttpConnectionParams.setSoTimeout(httpParams, OUT_TIME);
                    HttpResponse httpResponse = httpClient.execute(httpPost);

                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
                        callbackListener.onSuccess(result);
                        CookieStore mCookieStore = ((DefaultHttpClient) httpClient).getCookieStore();
                        List<Cookie> cookies = mCookieStore.getCookies();
                        for (int i = 0; i < cookies.size(); i++) {
                            if ("JSESSIONID".equals(cookies.get(i).getName())) {
                                SESSID = cookies.get(i).getValue();
                                break;
                            }
                        }
                    } else {
                        callbackListener.onError(new IOException("访问失败"));
                    }
                    httpClient.getConnectionManager().shutdown();
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackListener.onError(e);
                }
            }
        }).start();
    }

    /**
     * 该方式使用于https协议获取数据
     * 注意：证书放在assets目录，文件名为zhengshu.cer
     */
    public static void sendHttpsClient(final String url, final String[] key, final String[] value,
                                       final HttpCallbackListener callbackListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isNetWork()) {
                    callbackListener.notNet();
                    return;
                }
                InputStream ins = null;
                // The context must already exist here; unlike isNetWork, this line does not check
                // it for null.
                AssetManager assetManager = MyApplication.getContext().getAssets();  //获得assets资源管理器
                try {
                    //使用IO流读取证书
                    ins = assetManager.open("zhengshu.cer");

                    // Parses the single X.509 certificate bundled in assets; a missing asset or
                    // unparsable data throws, and the catch reports it through onError.
                    CertificateFactory cerFactory = CertificateFactory.getInstance("X.509");
                    Certificate cer = cerFactory.generateCertificate(ins);
                    // Builds an in-memory PKCS12 key store from the Bouncy Castle provider,
                    // requested by name. load(null, null) initialises it empty, which must happen
                    // before any entry is added. The store then holds only the bundled certificate
                    // under alias "trust", so SSLSocketFactory accepts servers whose chain
                    // validates against that certificate.
                    KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");
                    keyStore.load(null, null);
                    keyStore.setCertificateEntry("trust", cer);
                    // Use the certificate
                    SSLSocketFactory ssf = new SSLSocketFactory(keyStore);
                    // Hostname checking uses browser-compatible rules, matching the server name
                    // against the certificate's names.
                    ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                    // Binds the custom socket factory to the "https" scheme on port 443,
                    // registered below on this client's scheme registry only, so other requests
                    // keep the default trust settings.
                    Scheme sch = new Scheme("https", ssf, 443);
                    //以上会得到一个org.apache.http.conn.scheme.Scheme对象，
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    //在该HttpClient对象的连接管理器的SchemeRegistry上注册Scheme对象
                    httpClient.getConnectionManager().getSchemeRegistry().register(sch);
                    // The URL is trimmed before use, so stray leading or trailing whitespace in
                    // the argument is dropped.
                    HttpPost httpPost = new HttpPost(url.trim());
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    // Unlike the key-value sendPost, this loop has no null or length guard. A null
                    // key array, or a value array shorter than key, throws inside the try and is
                    // reported through onError.
                    for (int i = 0; i < key.length; i++) {
                        params.add(new BasicNameValuePair(key[i], value[i]));
                    }
                    httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                    HttpParams httpParams = httpClient.getParams();
                    HttpConnectionParams.setConnectionTimeout(httpParams, OUT_TIME);
                    HttpConnectionParams.setSoTimeout(httpParams, OUT_TIME);
                    HttpResponse httpResponse = httpClient.execute(httpPost);

                    // This path sends neither the SESSID cookie nor the token header, and it does
                    // not update SESSID.
                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        HttpEntity resEntity = httpResponse.getEntity();
                        String result = EntityUtils.toString(resEntity, "UTF-8");
                        callbackListener.onSuccess(result);
                    } else {
                        callbackListener.onError(new IOException("访问失败"));
                    }
                    httpClient.getConnectionManager().shutdown();
                } catch (Exception e) {
                    callbackListener.onError(e);
                    e.printStackTrace();
                } finally {
                    // The certificate stream is closed in finally so it is released on both the
                    // success and the failure path; a close failure is only printed.
                    if (ins != null) {
                        try {
                            ins.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * 发送http请求，使用Map封装key-value形式
     * <p/>
     * 需要注意SESSID与cookie问题
     */
    public static void sendPost(final String url, @Nullable final Map<String, String> paramMap,
                                final HttpCallbackListener callbackListener) {
        // Type code 1 selects POST in sendHttpByType; the parameters go into the query string, not
        // into a form body.
        sendHttpByType(1, url, paramMap, callbackListener);
    }

    /**
     * GET请求
     *
     * @param url              请求路径
     * @param paramMap         参数集合
     * @param callbackListener 回调
     */
    public static void sendGet(final String url, @Nullable final Map<String, String> paramMap,
                               final HttpCallbackListener callbackListener) {
        // Type code 2 selects GET.
        sendHttpByType(2, url, paramMap, callbackListener);
    }

    /**
     * PUT请求
     *
     * @param url              请求路径
     * @param paramMap         参数集合
     * @param callbackListener 回调
     */
    public static void sendPut(final String url, @Nullable final Map<String, String> paramMap,
                               final HttpCallbackListener callbackListener) {
        // Type code 3 selects PUT.
        sendHttpByType(3, url, paramMap, callbackListener);
    }

    /**
     * PATCH请求
     *
     * @param url              请求路径
     * @param paramMap         参数集合
     * @param callbackListener 回调
     */
    public static void sendPatch(final String url, @Nullable final Map<String, String> paramMap,
                                 final HttpCallbackListener callbackListener) {
        // Type code 4 selects PATCH.
        sendHttpByType(4, url, paramMap, callbackListener);
    }

    /**
     * DELETE请求
     *
     * @param url              请求路径
     * @param paramMap         参数集合
     * @param callbackListener 回调
     */
    public static void sendDelete(final String url, @Nullable final Map<String, String> paramMap,
                                  final HttpCallbackListener callbackListener) {
        // Type code 5 selects DELETE.
        sendHttpByType(5, url, paramMap, callbackListener);
    }

    /**
     * 发送http请求，Map形式
     *
     * @param type             1:POST;2:GET;3:PUT;4:PATCH;5:DELETE
     * @param url              请求路径
     * @param paramMap         参数集合
     * @param callbackListener 回调
     */
    private static void sendHttpByType(final int type, final String url, @Nullable final Map<String, String> paramMap,
                                       final HttpCallbackListener callbackListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The log prefix is built before the connectivity check; with a null map, the
                // parameter part is empty.
                String requestStr = "===================================================>>\n请求路径:" + url + ";\n"
                        + "请求参数集合:" + (paramMap == null ? "" : paramMap.toString()) + "\n";
                if (!isNetWork()) {
                    callbackListener.notNet();
                    return;
                }
                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpParams httpParams = httpClient.getParams();
                    // 根据type创建对应的请求
                    HttpRequestBase httpRequest = null;
                    HttpConnectionParams.setConnectionTimeout(httpParams, OUT_TIME);
                    HttpConnectionParams.setSoTimeout(httpParams, OUT_TIME);
                    // Only codes 1 to 5 create a request; any other value leaves httpRequest null
                    // and is rejected just below.
                    switch (type) {
                        case 1:
                            httpRequest = new HttpPost();
                            requestStr += "请求方式:POST\n";
                            break;
                        case 2:
                            httpRequest = new HttpGet();
                            requestStr += "请求方式:GET\n";
                            break;
                        case 3:
                            httpRequest = new HttpPut();
                            requestStr += "请求方式:PUT\n";
                            break;
                        case 4:
                            httpRequest = new HttpPatch();
                            requestStr += "请求方式:PATCH\n";
                            break;
                        case 5:
                            httpRequest = new HttpDelete();
                            requestStr += "请求方式:DELETE\n";
                            break;
                    }
                    // An unknown type code ends with onError before any network I/O, and this
                    // early return skips the client shutdown below.
                    if (httpRequest == null) {
                        callbackListener.onError(new IOException("创建请求失败"));
                        return;
                    }
                    // The token header is always added, even when the stored value is the empty
                    // default.
                    String token = (String) SharedPreferencesUtils.getParam(COOKIE,"");
                    httpRequest.addHeader("token", token);
                    String param = URLEncodedUtils.format(setHttpParams(paramMap), "UTF-8");
                    // URI.create throws IllegalArgumentException if url is not a valid URI; the
                    // catch below then reports a generic IOException.
                    httpRequest.setURI(URI.create(url + "?" + param));
                    HttpResponse httpResponse = httpClient.execute(httpRequest);

                    // For a non-200 status, the code is appended to the error message, so a 404
                    // gives a message ending in "404".
                    int sCode = httpResponse.getStatusLine().getStatusCode();
                    if (sCode == 200) {
                        // The body is read line by line, so each line ends with "\n"; a body "ok"
                        // arrives as "ok\n".
                        String result = getHttpEntityContent(httpResponse);
                        Log.d("WWW", requestStr + "连接成功,结果码200,返回数据==>>" + result);
                        callbackListener.onSuccess(result);
                    } else {
                        callbackListener.onError(new IOException("请求超时" + sCode));
                    }
                    // Aborts the request after its body has been consumed, then shuts down this
                    // call's own client so its connections are released.
                    httpRequest.abort();
                    httpClient.getConnectionManager().shutdown();
                } catch (Exception e) {
                    // The original exception is replaced by a generic IOException, so callers
                    // cannot see the cause.
                    callbackListener.onError(new IOException("请求异常"));
                }
            }
        }).start();
    }

    /**
     * 从map拿到参数信息
     */
    private static List<NameValuePair> setHttpParams(Map<String, String> paramMap) {
        // Returns an empty list for a null map, so URLEncodedUtils.format yields an empty query
        // string; pair order follows the map's iteration order.
        List<NameValuePair> formParams = new ArrayList<>();
        if (paramMap != null) {
            Set<Map.Entry<String, String>> set = paramMap.entrySet();
            for (Map.Entry<String, String> entry : set) {
                formParams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
        }
        return formParams;
    }


    /**
     * 获取返回的信息
     *
     * @param response HttpResponse
     */
    private static String getHttpEntityContent(HttpResponse response) throws IOException {
        // Returns "" when the response has no entity; otherwise lines are decoded as UTF-8 and
        // joined with "\n", which turns "\r\n" line endings into "\n".
        String content = "";
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            InputStream is = entity.getContent();
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            try {
                String line = br.readLine();
                StringBuilder sb = new StringBuilder();
                while (line != null) {
                    sb.append(line + "\n");
                    line = br.readLine();
                }
                content = sb.toString();
            } finally {
                // The reader is closed before the underlying stream, and both close in finally, so
                // the stream is released even when readLine throws.
                br.close();
                is.close();
            }
        }
        return content;
    }


    /**
     * Implementations receive calls on the worker thread, so UI work must be posted back to the
     * main thread. notNet is called only when the connectivity check fails, before any request is
     * built.
     */
    public interface HttpCallbackListener {

        void onSuccess(String result);

        void onError(Exception e);

        void notNet();
    }
}
