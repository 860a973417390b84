/*
 * Runs synchronous HTTP GET and POST requests and file downloads through OkHttp, and returns each
 * request's outcome as a ResultFactory string built from a code, a message and the body. The get
 * and post entry points go through requestWithFallback, which calls doGet or doPost. If the first
 * answer lacks error_code 0 with content and IpResolver can resolve the URL, it repeats the
 * request once with the host replaced by an IP. doGet and doPost build the request with default
 * headers and stored cookies, pick the shared plain or TLS client, and pass the call to
 * handleResponse. handleResponse maps HTTP status and exceptions to codes, parses and decodes the
 * body, and keeps the response cookies for the next request. The OkHttp clients and the cache and
 * download directories are static and shared, while cookies, user agent, redirect setting and
 * trust manager belong to each instance.
 */
package com.qihoo.gamecenter.sdk.common.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.gamecenter.sdk.common.SdkCore;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.common.cloud.CryptoUtils;
import com.qihoo.gamecenter.sdk.common.cloud.Logger;
import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.common.cloud.ResultFactory;
import com.qihoo.gamecenter.sdk.common.network.HttpMessages;
import com.qihoo.gamecenter.sdk.common.network.IpResolver;
import com.qihoo.gamecenter.sdk.common.translator.UrlTranslator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OkHttp的封装类
 */
public class OkHttpExecuter {


    /**
     * Shared by every instance for plain requests and downloads; built once in the static block
     * with 15-second timeouts, the retrying interceptor and a 100 MB disk cache, and also the
     * source of the cache handed to the TLS and IP clients.
     */
    private static final OkHttpClient defaultClient;

    /**
     * The httpCache folder under the app files directory, created at class load before the Cache
     * is pointed at it.
     */
    private static final String cacheDir;

    /**下载文件的默认存放位置*/
    private static final String downloadDir;

    /**
     * Built lazily by getSslClient on the first HTTPS request of any instance and then reused by
     * all instances.
     */
    private static OkHttpClient sslClient;

    /**ContentType: PNG图片类型*/
    private static final MediaType pngMediaType = MediaType.parse("image/png");

    /**
     * Created on first use by getMainHandler and bound to the main looper.
     */
    private static Handler uiHandler;

    /**获取主线程的handler*/
    public static Handler getMainHandler() {
        // The outer null check skips the lock once the handler exists; the inner check, under the
        // class lock, keeps two threads from each creating one.
        if (uiHandler == null) {
            synchronized (OkHttpExecuter.class) {
                if (uiHandler == null) {
                    uiHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return uiHandler;
    }


    static {
        // Runs once at class load; getBaseDir reads SdkCore.getContext(), so the class can only
        // initialise once that call returns a context.
        cacheDir = getBaseDir() + "httpCache" + File.separator;
        File cacheDirFile = new File(cacheDir);
        if (!cacheDirFile.exists()) {
            cacheDirFile.mkdirs(); // 将系统缓存路径的所有父目录创建
        }

        downloadDir = getBaseDir() + "download" + File.separator;
        File downloadDirFile = new File(downloadDir);
        if (!downloadDirFile.exists()) {
            downloadDirFile.mkdirs();
        }

        // Redirect following and the other OkHttp defaults stay on here; doGet and doPost derive
        // no-redirect clients from this one when an instance asks for it.
        defaultClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .addInterceptor(new RetryInterceptor(2)) //设置重试器,重试次数为2次
                .cache(new Cache(new File(cacheDir), 100 * 1024 * 1024))//cache file 100M
                .build();

        sslClient = null;
    }


    /**
     * Used for IpResolver lookups and network-availability checks; the private constructor leaves
     * it null.
     */
    private Context context;

    /**
     * Cookie strings sent with the next request; replaced by setCookies or by each successful
     * response in handleResponse, and joined by getCookieHeader.
     */
    private String []cookies;

    private OkHttpExecuter(){}

    /**添加拦截器，自动对接失败的接口做重试*/
    private static class RetryInterceptor implements Interceptor {

        /**
         * Number of repeats after the first attempt, so 2 means at most three requests.
         */
        private int maxRetries;

        public RetryInterceptor(int maxRetries){
            this.maxRetries = maxRetries;
        }

        /**
         * Sends the request, then repeats it while the answer is neither 2xx nor 3xx and fewer
         * than maxRetries repeats were made. With maxRetries 2, a server answering 500 three times
         * gets three requests, and the third response is returned. An IOException from proceed is
         * not caught, so a network failure is thrown at once without a repeat.
         */
        @Override
        public Response intercept(Chain chain) throws IOException {

            Request request = chain.request();

            Response response = chain.proceed(request);

            Map data = new HashMap();
            data.put("url", chain.request().url().toString());

            int retryNum = 0;
            while (!response.isSuccessful() && !response.isRedirect() && retryNum < maxRetries) {
                retryNum++;

                // Each failed response is closed before the next attempt so its body and
                // connection are released; only the last one reaches the caller.
                response.close();
                response = chain.proceed(request);

                Logger.verbose("OkHttpExecuter", "重试次数：" + retryNum);
            }

            // The event is sent only when at least one repeat happened, and it carries the repeat
            // count and whether the final try succeeded.
            if(retryNum > 0){
                data.put("retryNum", "" + retryNum);
                data.put("isSuccess", "" + response.isSuccessful());
                SdkCore.reportEvent(null, "sdk_690_okhttp_retry", data);
            }

            return response;
        }
    }

    /**
     * Each instance keeps its own cookies, user agent and redirect setting; the OkHttp clients it
     * uses are static and shared.
     */
    public OkHttpExecuter(Context context){
        this.context = context;
    }

    /**
     * Java evaluates createSslSocketFactory() before reading trustManager, so that call sets the
     * field just before it is passed, and the factory and manager come from the same call. The
     * client is built once under the class lock and then reused by all instances.
     */
    private OkHttpClient getSslClient() {
        if(sslClient == null) {
            synchronized (OkHttpExecuter.class) {
                if(sslClient == null) {

                    sslClient = new OkHttpClient.Builder()
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .writeTimeout(15, TimeUnit.SECONDS)
                            .readTimeout(15, TimeUnit.SECONDS)
                            .addInterceptor(new RetryInterceptor(2)) //设置重试器,重试次数为2次
                            .cache(defaultClient.cache())//the default client's cache: one Cache per directory
                            .sslSocketFactory(createSslSocketFactory(), trustManager) //ssl support
                            .hostnameVerifier(new PlatformHostnameVerifier()) //ssl hostname verifier
                            .build();
                }
            }
        }

        return sslClient;
    }


    /**定义HTTP请求的回调*/
    public interface HttpCallback{
        void onFailure(IOException exception);

        void onSuccess(String result);

        void onProgress(Call call, long total, long current, int process);

    }


    /**GET请求接口*/
    public String get(String url) {
        // Plain GET with no parser and no key, so DefaultResponseParser reads the body and
        // UrlTranslator may rewrite it.
        return get(url, null);
    }


    /**GET请求接口*/
    public String get(String url, String key) {
        return getWithHandler(url, null, key);
    }

    /**GET请求接口*/
    public String getWithHandler(String url, ResponseParser handler, String key) {
        return getWithHandler(url, handler, key, false);
    }

    /**GET请求接口*/
    public String getWithHandler(String url, ResponseParser handler, String key, boolean isHttps){
        // The method code 2 marks GET in requestWithFallback and handleResponse; 1 marks POST.
        return requestWithFallback(2, url, handler, null, null, key, isHttps);
    }

    /**
     * state 1 第一次尝试
     * 检查返回结果，如果有Content或者无法替换IP，尝试完毕
     *
     * state 2 地址替换IP
     * 重定向IP，将IP替换域名地址，再进行请求。
     * 请求完毕没有得到正确的返回结果，进入state 3
     *
     * state 3 不再进行新的尝试
     *
     * state 4 尝试完毕
     *
     */
    private String requestWithFallback(int method, String url, ResponseParser responseHandler
            , Map headers, Map params, String key, boolean isHttps) {
        // An empty or null url is answered with code 1 and no network call.
        if(TextUtils.isEmpty(url)) {
            return ResultFactory.buildResult(1, "url cannot be empty", "");
        }

        // Trace: a GET whose first result parses with error_code 2, for a URL IpResolver can
        // resolve, goes 1→2. If the IP request returns error_code 0 with content, it goes 2→4 and
        // the next pass breaks, returning the IP result. If the first result is already good, it
        // goes 1→4 and only one request is sent.
        int state = 1;
        String result = null;
        while (true) {

            if(method == 2){
                Logger.debug("OkHttpExecuter", "syncGet(while true) -- url = " + url + "  state = " + state);
            }else if(method == 1){
                Logger.debug("OkHttpExecuter", "syncPost(while true) -- url = " + url + "  state = " + state);
            }

            if (1 == state) {
                if(method == 2){
                    result = doGet(url, responseHandler, false, key, isHttps);
                }else if(method == 1){
                    result = doPost(url, responseHandler, headers, params, false, key, isHttps);
                }

                // content_flag is true only when the result parses as JSON with error_code 0 and
                // non-empty content. A parse failure leaves it false and reports the exception
                // event, so a non-JSON result can still lead to the IP retry.
                boolean content_flag = false;
                try {
                    JSONObject new_json = new JSONObject(result);
                    int error_code = new_json.optInt("error_code", -1);
                    String content = new_json.optString("content", "");
                    if (error_code == 0 && !TextUtils.isEmpty(content)) {
                        content_flag = true;
                    }
                }catch (Exception e){
                    Map data = new HashMap();
                    data.put("url", url);
                    data.put("exceptionMsg", e.getMessage());
                    SdkCore.reportEvent(null, "sdk_690_okhttp_host_hijack_result_ecception", data);

                    Logger.debug("OkHttpExecuter", "判断是否被域名劫持时 - e.getMessage() = " + e.getMessage());
                    e.printStackTrace();
                }

                // The resolver is asked only when the first try failed; any Throwable from it
                // counts as not resolvable and ends the loop with the first result.
                boolean resolvable = false;
                if (!content_flag) {
                    try{
                        resolvable = IpResolver.getInstance(context).canResolve(url);
                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                }

                if (content_flag || !resolvable) {
                    state = 4;
                } else {
                    state = 2;
                }
            } else if (2 == state) {
                if(method == 2){
                    result = doGet(url, responseHandler, true, key, isHttps);
                }else if(method == 1){
                    result = doPost(url, responseHandler, headers, params, true, key, isHttps);
                }

                // The IP attempt's result replaces the first one whatever it holds, so the caller
                // sees the second outcome even when it also failed.
                if(TextUtils.isEmpty(result)) {
                    state = 3;
                } else {
                    try {
                        JSONObject new_json = new JSONObject(result);
                        int ec = new_json.optInt("error_code", -1);
                        String content = new_json.optString("content", "");
                        if (ec == 0 && !TextUtils.isEmpty(content)) {
                            state = 4;
                        } else {
                            state = 3;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        state = 3;
                    }
                }
            } else if (3 == state) {
                // State 3 only moves on to 4, so no third request is ever sent.
                state = 4;
            } else {
                break;
            }
        }

        return result;
    }


    /**
     * Builds a GET with caching off and default headers, picks the plain or TLS client, optionally
     * swaps the host for an IP, and passes the call to handleResponse. For an http URL the url
     * passed on is the IP form, so UrlTranslator and the logs see that form.
     */
    private String doGet(String url, ResponseParser responseHandler, boolean replaceHost, String key, boolean isHttps) {

        CacheControl.Builder cacheBuilder = new CacheControl.Builder();
        cacheBuilder.noCache();//不使用缓存，全部走网络
        cacheBuilder.noStore();//不使用缓存，也不存储缓存
        CacheControl cacheControl = cacheBuilder.build();

        Request.Builder requestBuilder = new Request.Builder()
                .cacheControl(cacheControl)
                .url(url)
                .get();//默认就是GET请求，可以不写

        // The map starts empty, so the request carries only the defaults from addDefaultHeaders,
        // including a form Content-Type even though a GET has no body. If Headers.of throws, the
        // request is sent without any of them.
        Map headersMap = new HashMap();
        headersMap = addDefaultHeaders(headersMap);
        if(null != headersMap && headersMap.size() > 0) {
            try {
                Headers headers = Headers.of(headersMap);
                requestBuilder.headers(headers);
            }catch(Exception exp) {
                Log.d("OkHttpExecuter", "header exe:" + exp.toString());
            }
        }

        // isHttps comes from the caller and chooses the client; the URL's own scheme decides which
        // branch of the IP substitution runs below.
        OkHttpClient httpClient = defaultClient;
        if(isHttps){
            httpClient = getSslClient();
        }

        // Only true on the second state of requestWithFallback. For an http URL the host in the
        // URL text is swapped for the IP; for https a separate client rewrites it per request so
        // the certificate can still be checked against the domain. Failures are reported, and the
        // request is still sent.
        if(replaceHost){
            Map data = new HashMap();
            data.put("url", url);

            //dns解析异常再处理一遍
            try{
                String ipHost = IpResolver.getInstance(context).getIp(url);
                String oldHost = Uri.parse(url).getHost();

                if(!TextUtils.isEmpty(ipHost)){
                    if(!HttpUtils.isHttps(url)){
                        String tmpUrl = replaceHostWithIp(requestBuilder, url, oldHost, ipHost);
                        if(!TextUtils.isEmpty(tmpUrl)){
                            url = tmpUrl;
                        }
                    }else{
                        OkHttpClient ipHttpClient = createIpClient(requestBuilder, url, oldHost , ipHost);
                        if(null != ipHttpClient) {
                            httpClient = ipHttpClient;
                        }
                    }

                    data.put("ip", ipHost);
                    SdkCore.reportEvent(null, "sdk_690_okhttp_host_hijack", data);
                }else{
                    SdkCore.reportEvent(null, "sdk_690_okhttp_host_hijack_no_ip", data);
                }
            }catch (Exception e){
                data.put("exceptionMsg", "" + e.getMessage());
                SdkCore.reportEvent(null, "sdk_690_okhttp_host_hijack_ecception", data);

                Logger.debug("OkHttpExecuter", "域名劫持 -- e.getMessage() = " + e.getMessage());
                e.printStackTrace();
            }
        }

        Request request = requestBuilder.build();

        // newBuilder derives a client that shares the chosen client's pool and cache and turns off
        // only redirect following, so a 3xx reaches handleResponse as the answer.
        if (!followRedirects) {
            httpClient = httpClient.newBuilder().followRedirects(false).followSslRedirects(false).build();
        }
        Call call = httpClient.newCall(request);

        return handleResponse(2, url, call, responseHandler, key);
    }


    /**POST请求接口*/
    public String post(String url, Map params) {
        return post(url, params, null);
    }


    /**POST请求接口*/
    public String post(String url, Map params, String key) {
        return postWithHandler(url, null, params, key);
    }

    /**POST请求接口*/
    public String postWithHandler(String url, ResponseParser respHandler, Map params, String key) {
        // A fresh map is passed because doPost adds the default headers into the map it is given.
        return postWithHeaders(url, respHandler, new HashMap(), params, key);
    }

    /**POST请求接口*/
    public String postWithHeaders(String url, ResponseParser responseHandler, Map headers, Map params, String key) {
        return postWithHeaders(url, responseHandler, headers, params, key, false);
    }

    public String postWithHeaders(String url, ResponseParser responseHandler, Map headers, Map params, String key, boolean isHttps) {
        return requestWithFallback(1, url, responseHandler, headers, params, key, isHttps);
    }

    /**处理post请求*/
    private String doPost(String url, ResponseParser responseHandler, Map headers, Map params, boolean replaceHost, String key, boolean isHttps) {

        // A null params map yields an empty form body.
        if(null == params){
            params = new HashMap();
        }

        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        Set entrySet = params.entrySet();
        Iterator iterator = entrySet.iterator();
        while(iterator.hasNext()){
            Map.Entry entry = (Map.Entry) iterator.next();
            Object key_one = entry.getKey();
            Object value = entry.getValue();


            // Entries whose value HttpUtils.isEmptyValue rejects are dropped; keys and values
            // become strings by concatenation, so an Integer 5 is sent as "5".
            if(HttpUtils.isEmptyValue(value)) continue;
            formBodyBuilder.add(key_one+"", value+"");
        }
        FormBody formBody = formBodyBuilder.build();

        CacheControl.Builder cacheBuilder = new CacheControl.Builder();
        cacheBuilder.noCache();//不使用缓存，全部走网络
        cacheBuilder.noStore();//不使用缓存，也不存储缓存
        CacheControl cacheControl = cacheBuilder.build();

        Request.Builder requestBuilder = new Request.Builder()
                .cacheControl(cacheControl)
                .url(url)
                .post(formBody);


        // The caller's map is used directly, so the defaults are added into it and remain after
        // the call; keys the caller already set are kept because addDefaultHeaders only fills
        // missing ones.
        Map headersMap = headers;
        headersMap = addDefaultHeaders(headersMap);
        if(null != headersMap && headersMap.size() > 0) {
            Headers httpHeaders = Headers.of(headersMap);
            requestBuilder.headers(httpHeaders);
        }

        OkHttpClient httpClient = defaultClient;
        if(isHttps){
            httpClient = getSslClient();
        }

        // Same host substitution as in doGet, again only on the second state of
        // requestWithFallback.
        if(replaceHost){
            Map data = new HashMap();
            data.put("url", url);
            //dns解析异常再处理一遍
            try{
                String ipHost = IpResolver.getInstance(context).getIp(url);
                String oldHost = Uri.parse(url).getHost();

                if(!TextUtils.isEmpty(ipHost)){
                    if(!HttpUtils.isHttps(url)){
                        String tmpUrl = replaceHostWithIp(requestBuilder, url, oldHost, ipHost);
                        if(!TextUtils.isEmpty(tmpUrl)){
                            url = tmpUrl;
                        }
                    }else{
                        OkHttpClient ipHttpClient = createIpClient(requestBuilder, url, oldHost, ipHost);
                        if(null != ipHttpClient){
                            httpClient = ipHttpClient;
                        }
                    }

                    data.put("ip", ipHost);
                    SdkCore.reportEvent(null, "sdk_690_okhttp_host_hijack", data);
                }else{
                    SdkCore.reportEvent(null, "sdk_690_okhttp_host_hijack_no_ip", data);
                }
            }catch (Exception e){
                data.put("exceptionMsg", "" + e.getMessage());
                SdkCore.reportEvent(null, "sdk_690_okhttp_host_hijack_ecception", data);

                Logger.debug("OkHttpExecuter", "域名劫持 -- e.getMessage() = " + e.getMessage());
                e.printStackTrace();
            }
        }

        Request request = requestBuilder.build();

        if (!followRedirects) {
            httpClient = httpClient.newBuilder().followRedirects(false).followSslRedirects(false).build();
        }
        Call call = httpClient.newCall(request);

        return handleResponse(1, url, call, responseHandler, key);
    }

    /**处理Http请求的响应*/
    private String handleResponse(int method, String url, Call call, ResponseParser responseParser, String key){
        // The starting values describe a failed request: code 1, the request-failure message, an
        // empty body and status 2.
        String httpResult = "";
        String msg = HttpMessages.getMessage(HttpMessages.HttpMessageKey.http_req_fail);
        String errorMsg = "";
        int code = 1;
        int status = 2;

        Map data = new HashMap();
        data.put("url", url);
        String exceptionMsg = "";
        try {
            //同步执行请求
            Response response = call.execute();

            // Status mapping: 400–499 gives 2, except 408, which gives 4 with the timeout message;
            // 500 and up gives 7; below 400 gives 1, which becomes 0 below when the response
            // counts as an answer. Example: a 404 ends with code 2, a 503 with code 7.
            int http_code = response.code();

            if (http_code >= 400 && http_code < 500) {
                code = 2;
                msg = HttpMessages.getMessage(HttpMessages.HttpMessageKey.http_io_exception);

                switch (http_code) {

                    case HttpURLConnection.HTTP_BAD_REQUEST:
                        code = 2;
                        msg = HttpMessages.getMessage(HttpMessages.HttpMessageKey.http_io_exception);
                        break;
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT: //请求超时
                        code = 4;
                        msg = HttpMessages.getMessage(HttpMessages.HttpMessageKey.http_time_out);
                        status = 4;
                        break;
                }


            } else if (http_code >= 500) {
                status = 7;
                code = 7;
                msg = HttpMessages.getMessage(HttpMessages.HttpMessageKey.http_server_error);
            } else {
                status = 1;
            }

            code = status;
            if(null == responseParser){
                responseParser = new DefaultResponseParser();
            }

            // A 2xx is an answer, and so is a 3xx when redirects are off; with following on, a
            // leftover 3xx takes the error path and ends with code 1.
            if (!response.isSuccessful() && (followRedirects || !response.isRedirect())) {//状态码不为200-300之间，属于错误请求 (a 3xx not to be followed is the answer)

                // The HTTP-code event is sent only when the device has a network.
                if(NetworkUtils.isNetworkAvailable(context)){
                    Map httpCodeData = new HashMap();
                    httpCodeData.put("url", url);
                    httpCodeData.put("httpCode", "" + http_code);
                    httpCodeData.put("responseMessage", response.message());
                    SdkCore.reportEvent(null, "sdk_690_okhttp_httpCode", httpCodeData);
                }

                // A JSON body that contains "error" supplies errorMsg, which later replaces msg; a
                // body that fails to parse is only logged.
                if (response.body() != null) {
                    String body = "";
                    try {
                        body = response.body().string();

                        if(!TextUtils.isEmpty(body) && body.contains("error") ) {
                            JSONObject jsonObject;
                            jsonObject = new JSONObject(body);
                            String error = jsonObject.optString("error");
                            errorMsg = error;

                            Logger.debug("OkHttpExecuter", errorMsg);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            } else {
                // Cookies come from HttpUtils for every answer; for POST they are then replaced by
                // the raw Set-Cookie values. Either way, the next request from this instance sends
                // them.
                cookies = HttpUtils.getCookies(response);
                code = 0;
                msg = HttpMessages.getMessage(HttpMessages.HttpMessageKey.http_req_success);
                if(method == 1) {
                    List<String> respCookies = response.headers("Set-Cookie");
                    cookies = new String[respCookies.size()];
                    respCookies.toArray(cookies);
                }
                status = 0;
            }

            // On every path that does not throw, code is taken from status, so the codes set in
            // the switch only matter through status.
            code = status;

            //具体的逻辑执行
            httpResult = responseParser.parse(response, http_code);
            // Without a key, UrlTranslator may rewrite the text for this url, and an empty
            // translation keeps the original; with a key, the text is decrypted instead.
            if(TextUtils.isEmpty(key)){
                String decodedResult = UrlTranslator.translate(url, httpResult);
                if(!TextUtils.isEmpty(decodedResult)){
                    httpResult = decodedResult;
                }
            }else{
                httpResult = decodeWithKey(url, key, httpResult);
            }
        } catch (IllegalArgumentException e) {
            // Each caught exception type sets its own code and message: illegal arguments 6,
            // unverified peer 9, other TLS errors 3, timeouts 4, unknown host 8.
            code = 6;
            msg = HttpMessages.getMessage(HttpMessages.HttpMessageKey.http_illegal_args);
            e.printStackTrace();
            exceptionMsg = e.toString();
        } catch (SSLPeerUnverifiedException e) {
            // Caught before SSLException, its superclass, so this case keeps code 9 rather than 3.
            code = 9;
            msg = HttpMessages.getMessage(HttpMessages.HttpMessageKey.http_ssl_peer);
            e.printStackTrace();
            exceptionMsg = e.toString();
        } catch (SSLException e) {
            code = 3;
            msg = HttpMessages.getMessage(HttpMessages.HttpMessageKey.http_ssl_exception);
            e.printStackTrace();
            exceptionMsg = e.toString();
        } catch (ConnectTimeoutException e) {
            code = 4;
            msg = HttpMessages.getMessage(HttpMessages.HttpMessageKey.http_time_out);
            e.printStackTrace();
            exceptionMsg = e.toString();

        } catch (SocketTimeoutException e) {
            code = 4;
            msg = HttpMessages.getMessage(HttpMessages.HttpMessageKey.http_time_out_response);
            e.printStackTrace();
            exceptionMsg = e.toString();

        } catch (UnknownHostException e) {
            code = 8;
            msg = HttpMessages.getMessage(HttpMessages.HttpMessageKey.http_no_network);
            e.printStackTrace();
            exceptionMsg = e.toString();
        } catch (Exception e) {
            // Any other exception keeps code 1, or the code already taken from status if it is
            // thrown after the mapping, for example by a parser or by decryption.
            e.printStackTrace();
            exceptionMsg = e.toString();

        }

        //有异常信息时上报
        if(!TextUtils.isEmpty(exceptionMsg) && NetworkUtils.isNetworkAvailable(context)) {
            data.put("handleResponseException", exceptionMsg);
            SdkCore.reportEvent(null, "sdk_690_okhttp_handle_response_exception", data);
        }

        //服务器返回的错误信息优先
        if(!TextUtils.isEmpty(errorMsg)){
            msg = errorMsg;
        }

        if(method == 1) {
            Logger.verbose("OkHttpExecuter", url + " - post - httpResult" + httpResult);
        }else {
            Logger.debug("OkHttpExecuter", url + " - get - httpResult" + httpResult);
        }


        // requestWithFallback parses this ResultFactory string again as JSON to decide whether to
        // retry with an IP.
        return ResultFactory.buildResult(code, msg,httpResult);
    }


    /**
     * 下载HTTP网络文件
     *
     * @param url 网络文件地址
     * @return 本地文件地址
     */
    public static String download(String url, String downloadPath) {
        // cacheEnable is false, so an existing target file is deleted and the request is sent with
        // no-cache and no-store.
        return downloadToPath(url, downloadPath, false);
    }


    /**
     * 下载HTTP网络文件
     *
     * @param url 网络文件地址
     * @return 本地文件地址
     */
    public static String downloadToPath(String url, String downloadPath, boolean cacheEnable) {

        // Returns null for an empty url or path; otherwise it returns the path of the written
        // file, or null when the request, the write or the rename fails.
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        if(TextUtils.isEmpty(downloadPath)){
            return null;
        }

        // 创建父目录
        try {
            // A missing parent directory is created, and if it still does not exist nothing is
            // downloaded; exceptions in this step are only logged.
            File targetFile = new File(downloadPath);
            if (!targetFile.exists()) {
                File parentFile = targetFile.getParentFile();
                if (!parentFile.exists()) {
                    parentFile.mkdirs();
                }

                if (!parentFile.exists()) {
                    return null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url_md5 = md5(url).toLowerCase();
        String defaultPath  = downloadDir + url_md5 + getFileExtension(url);
        if(TextUtils.isEmpty(downloadPath)){
            downloadPath = defaultPath;
        }

        // Bytes go to path + ".temp" and are renamed at the end, so the target path never holds a
        // half-written file; a temp file left from an earlier attempt is deleted first.
        String downloadPathTemp = downloadPath + ".temp";


        // 如果存在临时文件就删除重新下载
        File file = new File(downloadPathTemp);
        if (file.exists()) {
            file.delete();
        }


        //如果开启缓存，则存在缓存文件，就直接返回，如果不使用缓存，则先删除缓存数据，然后再创建
        File fileTarget = new File(downloadPath);
        // With cacheEnable, an existing file is returned without a network call; otherwise it is
        // deleted so the rename below can take its place.
        if(fileTarget.exists()) {
            if (cacheEnable) {
                return downloadPath;
            }

            fileTarget.delete();
        }



        // With cacheEnable, the request may also be served from defaultClient's disk cache.
        CacheControl.Builder cacheBuilder = new CacheControl.Builder();
        if(!cacheEnable) {
            cacheBuilder.noCache();//不使用缓存，全部走网络
            cacheBuilder.noStore();//不使用缓存，也不存储缓存
        }
        CacheControl cacheControl = cacheBuilder.build();

        Request.Builder requestBuilder = new Request.Builder()
                .cacheControl(cacheControl)
                .url(url)
                .get();
        Request request = requestBuilder.build();


        Response response;
        try {
            // defaultClient's retry interceptor may repeat a failing request up to twice before
            // this code sees the answer.
            response = defaultClient.newCall(request).execute();
            if (!response.isSuccessful()) { // an error page is no download
                response.close();
                return null;
            }
            InputStream in = response.body().byteStream();

            FileOutputStream fos = new FileOutputStream(new File(downloadPathTemp));
            // The body is copied in 2048-byte chunks until read returns -1.
            byte[] buffer = new byte[2048];
            int len;
            while ((len = in.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
            in.close();
            fos.close();

            File fileTemp = new File(downloadPathTemp);
            if (fileTemp.exists()) {
                // If renameTo returns false, the temp file stays and the method falls through to
                // null.
                boolean isRenameDone = fileTemp.renameTo(new File(downloadPath));
                if (isRenameDone) {

                    return downloadPath;
                }
            }

        } catch (IOException e) {
            // On any exception, the partial temp file is removed and null is returned.
            e.printStackTrace();
            File fileTemp = new File(downloadPathTemp);
            if (fileTemp.exists()) {
                fileTemp.delete();
            }
        }catch (Exception e){

            File fileTemp = new File(downloadPathTemp);
            if (fileTemp.exists()) {
                fileTemp.delete();
            }
        }


        return null;
    }


    /**获取url中文件的扩展名，去掉参数部分*/
    private static String getFileExtension(String pngUrl) {

        String resultUrl = pngUrl;

        int index = resultUrl.indexOf("?");
        if (index > 0 && index < resultUrl.length()) {
            resultUrl = resultUrl.substring(0, index);
        }

        index = resultUrl.lastIndexOf(".");
        if (index > 0 && index < resultUrl.length()) {
            return resultUrl.substring(index);
        }

        return "";
    }


    /**
     * 获取程序默认的存储路径
     * */
    public static String getBaseDir() {
        // Ends with a separator so callers can append names directly; it relies on
        // SdkCore.getContext() being set.
        return SdkCore.getContext().getFilesDir().getAbsolutePath() + File.separator;
    }

    /**字符串MD5*/
    public static String md5(String strObj) {
        // Returns the lowercase hex digest of the string's bytes in the platform default charset,
        // or an empty string when MD5 is unavailable.
        String resultString = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(strObj.getBytes());
            byte[] digest = md.digest();
            StringBuffer sb = new StringBuffer("");
            for (int i = 0; i < digest.length; i++) {
                // Java bytes are signed, so -1 is shifted to 255 and prints as "ff"; values under
                // 16 get a leading zero, so 10 prints as "0a" and every byte takes exactly two
                // characters.
                int c = digest[i];
                if (c < 0)
                    c += 256;
                if (c < 16)
                    sb.append("0");
                sb.append(Integer.toHexString(c));
            }
            resultString = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return resultString;
    }



    /**有key时解密返回结果*/
    private static String decodeWithKey(String url, String key, String content) {
        // handleResponse only calls this with a non-empty key, so there the result is whatever
        // CryptoUtils.decrypt returns for the body.
        String resultContent;
        if (TextUtils.isEmpty(key)) {
            resultContent = content;
        } else {
            resultContent = CryptoUtils.decrypt(content, key);
        }

        return resultContent;
    }

    /**
     * Turns a response and its status code into the body text that handleResponse then translates
     * or decrypts.
     */
    public interface ResponseParser {
        String parse(Response resp, int http_status_code);
    }

    /*header默认添加UA*/
    private Map addDefaultHeaders(Map headers){
        // Fills only missing keys, so a caller's own User-Agent, Content-Type, Accept-Encoding or
        // Cookie is kept. The given map is changed and returned; a null map is replaced by a new
        // one.
        Map headersMap = headers;

        if(null == headersMap){
            headersMap = new HashMap();
        }

        //加入user-agent内容
        String agent = TextUtils.isEmpty(userAgent) ? NetworkUtils.getUserAgent(SdkCore.getContext()) : userAgent;
        // An empty userAgent falls back to NetworkUtils.getUserAgent, which is looked up again on
        // every request.
        if(!headersMap.containsKey("User-Agent")){
            headersMap.put("User-Agent", agent);
        }

        if (!headersMap.containsKey("Content-Type")) {
            headersMap.put("Content-Type", "application/x-www-form-urlencoded");
        }

        if (!headersMap.containsKey("Accept-Encoding")) {
            // In OkHttp, setting Accept-Encoding by hand turns off the library's transparent gzip
            // decoding, so the body reaches the parser as the server sent it, and reading it is
            // left to HttpUtils.getInputStream.
            headersMap.put("Accept-Encoding", "gzip,deflate");
        }

        // A Cookie header is added only when getCookieHeader yields text.
        String cookie = getCookieHeader();
        if(!headersMap.containsKey("Cookie") && !TextUtils.isEmpty(cookie)) {
            headersMap.put("Cookie", cookie);
        }

        return headersMap;
    }

    /**
     * Joins the stored cookies, skipping empty items and the text "null", and ends each with ';'.
     * Example: {"a=1", "b=2;", "null"} gives "a=1;b=2;". If nothing is left, SdkCore.getCookie()
     * is used instead.
     */
    private String getCookieHeader(){
        String cookie = "";
        if(cookies != null && cookies.length > 0) {
            for(String cookieItem : cookies) {
                if(!TextUtils.isEmpty(cookieItem) && !cookieItem.equalsIgnoreCase("null")) {
                    if (!cookieItem.endsWith(";")) {
                        cookieItem = cookieItem.concat(";");
                    }
                    cookie = cookie.concat(cookieItem);
                }
            }
        }

        if(TextUtils.isEmpty(cookie)){
            //没有cookie时使用默认cookie
            cookie = SdkCore.getCookie();
        }

        return cookie;
    }

    /**
     * The array is kept as given until the next successful response replaces it.
     */
    public void setCookies(String []cookies){
        this.cookies = cookies;
    }

    /**
     * true by default; when false, doGet and doPost derive a client that follows neither plain nor
     * cross-protocol redirects.
     */
    private boolean followRedirects = true;

    private String userAgent;

    /** The User-Agent the requests go out with (empty: the SDK's own). */
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /** false: a 3xx answer comes back as it is (the OAuth code/token is read from its Location). */
    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    /**
     * An inner class rather than a static one because it reads the enclosing instance's context
     * for IpResolver. It resolves the IP on each request and rewrites the URL while keeping the
     * domain in the Host header; when getIp returns null, the request goes out unchanged.
     */
    private class HostReplaceInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            HttpUrl httpUrl = request.url();
            String originUrl = httpUrl.toString();
            String originHost = httpUrl.host();

            IpResolver ipResolverTask = IpResolver.getInstance(context);
            String newHost = ipResolverTask.getIp(originUrl);

            Logger.verbose("OkHttpExecuter","origin url:"+originUrl+"   origin host:"+originHost);
            Request.Builder builder = request.newBuilder();
            if(newHost != null) {
                String newUrl = originUrl.replaceFirst(originHost, newHost);
                builder.url(newUrl);
                builder.header("Host", originHost);
                Logger.verbose("OkHttpExecuter","the host has replaced with ip " + newHost);
            }else {
                Logger.verbose("OkHttpExecuter","can't get the ip , can't replace the host");
            }

            Request newRequest = builder.build();
            Logger.verbose("OkHttpExecuter","newUrl:"+newRequest.url());
            return chain.proceed(newRequest);
        }
    }


    /*默认的 ResponseParser */
    public static final class DefaultResponseParser implements ResponseParser {

        /**
         * Reads the whole body as text through HttpUtils and, for 2xx answers only, stores the
         * response cookies in CookieManager2. A null response or a read failure returns null, and
         * the stream is closed whenever it was opened.
         */
        @Override
        public String parse(Response resp, int http_status_code) {
            InputStream is = null;
            String result = null;
            if (resp != null) {
                try {
                    is = HttpUtils.getInputStream(resp);
                    result = HttpUtils.readString(is);
                    if(resp.isSuccessful()){
                        CookieManager2.saveCookies(HttpUtils.getCookies(resp));
                    }
                } catch (Exception e) {
                    Logger.error("OkHttpExecuter", e.toString());
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            Logger.error("OkHttpExecuter", e.toString());
                        }
                    }

                }
            }
            return result;
        }
    }



    /**
     * Passes each check to the platform's default verifier for the hostname of the connection.
     */
    private static class PlatformHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

    /**
     * Returns a client only for https URLs, and null otherwise so the caller keeps its own client.
     * It has no retry interceptor. Its HostReplaceInterceptor sends the request to the IP, while
     * the hostname verifier checks the certificate against the original domain, because the
     * connected name is now the IP.
     */
    private OkHttpClient createIpClient(Request.Builder builder, String url, String oldHost, String hostIp){

        Logger.info("OkHttpExecuter","modifyHttpsRequestIp");
        if(HttpUtils.isHttps(url)) {
            // Copied into a final local so the anonymous verifier below can capture it.
            final String certHost = oldHost;
            return new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)//连接超时
                    .writeTimeout(15, TimeUnit.SECONDS)//写入超时
                    .readTimeout(15, TimeUnit.SECONDS)//读取超时
                    .cache(defaultClient.cache()) //设置缓存 (the default client's: one Cache per directory)
                    .sslSocketFactory(createSslSocketFactory(), trustManager) //ssl support
                    .addInterceptor(new HostReplaceInterceptor())//设置拦截器
                    .hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(certHost, session);
                        }
                    })//按原域名校验主机名
                    .build();

        }
        return null;
    }

    /**
     * For http URLs only, it points the builder at the IP and sets Host to the domain so the
     * server still sees the name. It returns the new URL, or null for https or on any failure,
     * which leaves url unchanged in the caller.
     */
    private String replaceHostWithIp(Request.Builder builder, String url, String oldHost, String hostIp){

        Logger.info("OkHttpExecuter","modifyHttpRequestIp");
        if(!HttpUtils.isHttps(url)) {
            try {
                String newUrl = url.replaceFirst(java.util.regex.Pattern.quote(oldHost), hostIp);
                builder.header("Host", oldHost);
                builder.url(newUrl);
                Logger.debug("OkHttpExecuter","域名劫持 new url: " , newUrl);
                return newUrl;
            } catch (Throwable e) {
                Logger.debug("OkHttpExecuter","域名劫持 Throwable: " , e.getMessage());
                e.printStackTrace();
            }
        }

        return null;
    }



    /**
     * Also sets the trustManager field, which the caller passes next to this factory. The TLS
     * context has no client keys and trusts through PlatformTrustManager; null is returned if the
     * context cannot be created.
     */
    @SuppressLint("TrulyRandom")
    private SSLSocketFactory createSslSocketFactory() {
        trustManager = new PlatformTrustManager();
        SSLSocketFactory sslSocketFactory = null;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[] { trustManager }, new SecureRandom());
            sslSocketFactory = sc.getSocketFactory();

        } catch (Exception e) {
            e.printStackTrace();

        }

        return sslSocketFactory;
    }


    /**
     * Written by every createSslSocketFactory call on this instance.
     */
    private PlatformTrustManager trustManager;
    /**
     * Passes client and server checks to the platform's default X509 manager. When none was found,
     * both checks throw, so handshakes fail, and no accepted issuers are reported.
     */
    private static class PlatformTrustManager implements X509TrustManager {

        /**
         * Looked up once, when each manager is created.
         */
        private final X509TrustManager defaultManager = platformTrustManager();

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (defaultManager == null) {
                throw new CertificateException("no default trust manager");
            }
            defaultManager.checkClientTrusted(chain, authType);
        }
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (defaultManager == null) {
                throw new CertificateException("no default trust manager");
            }
            defaultManager.checkServerTrusted(chain, authType);
        }
        @Override
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            if (defaultManager == null) {
                return new X509Certificate[0];
            }
            return defaultManager.getAcceptedIssuers();
        }
    }

    /**
     * Initialising with a null KeyStore loads the system default trust store. The first
     * X509TrustManager from the factory is returned, or null when there is none or an exception
     * occurs.
     */
    private static X509TrustManager platformTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
