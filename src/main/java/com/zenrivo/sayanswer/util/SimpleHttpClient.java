/*
 * Shares one OkHttp client, with a 10 MiB disk cache and long timeouts, across the app. The
 * request method stores the caller's callback under a new RequestData and enqueues an asynchronous
 * call. On OkHttp's thread, the outcome is written into that RequestData and posted through
 * AsynchronousHandler to the main thread. There, run() removes the callback and calls onSuccess or
 * onFailure. The get method hands OkHttp's own callback straight through, and syncGet blocks the
 * caller and returns the body stream.
 */
package com.zenrivo.sayanswer.util;

import com.zenrivo.sayanswer.App;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * This class is itself the main-thread callback that AsynchronousHandler calls for every request
 * result.
 */
public class SimpleHttpClient implements  AsynchronousHandler.AsynchroCallback{

    /**
     * These are sent as the message's what value, and run() uses them to choose failure or
     * success.
     */
    private final int REQUEST_FAIL = 1;
    private final int REQUEST_SUCCESS = 2;

    /**
     * Keyed by each request's RequestData, so two requests to the same URL each keep their own
     * callback. Read and written on both the caller and main threads without locking.
     */
    private HashMap<RequestData,HttpCallback> mCallbacks;

    /**
     * Both methods are called on the main thread. The url is the one passed to request, and the
     * second argument is either the response body or an error text.
     */
    public interface HttpCallback {
        void onFailure(String url, String msg);

        void onSuccess(String url, String result);
    }

    private OkHttpClient okHttpClient;

    private static volatile SimpleHttpClient instance;

    private SimpleHttpClient() {
        // App.instance must already be set before the first call to getInstance().
        File cacheFile = App.instance.getCacheDir();
        // 10 * 1024 * 1024 = 10,485,760 bytes of cache space.
        int cacheSize = 10 * 1024 * 1024;
        Cache cache = new Cache(cacheFile, cacheSize);

        okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(120, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(180, TimeUnit.SECONDS);
        okHttpClient.setWriteTimeout(60, TimeUnit.SECONDS);
        okHttpClient.setCache(cache);

        mCallbacks = new HashMap<>();
    }

    /**
     * Double-checked locking on a volatile field creates a single instance even when many threads
     * call this at once.
     */
    public static SimpleHttpClient getInstance() {
        if (null == instance) {
            synchronized (SimpleHttpClient.class) {
                if (null == instance) {
                    instance = new SimpleHttpClient();
                }
            }
        }
        return instance;
    }

    public void request(final String url, HashMap<String, String> body, HttpCallback callback, boolean useCache) {
        final  HttpCallback actualCallback ;
        // A no-op callback is stored when none is given, so the request still takes a slot in
        // mCallbacks until its result arrives.
        if (callback == null) actualCallback = new HttpCallback() {
            @Override
            public void onFailure(String url, String msg) {

            }

            @Override
            public void onSuccess(String url, String result) {

            }
        };
        else actualCallback = callback;

        // A new object is made for each call. RequestData keeps the default identity equality, so
        // only this exact object can find the callback again. msg stays null until the result
        // arrives.
        final RequestData requestData = new RequestData(url, null);
        mCallbacks.put(requestData,actualCallback);

        CacheControl cacheControl;
        if (useCache) {
            // Accepts a cached response up to 600 seconds (10 minutes) old. FORCE_NETWORK always
            // goes to the server.
            cacheControl = new CacheControl.Builder().maxAge(10 * 60, TimeUnit.SECONDS).build();
        } else {
            cacheControl = CacheControl.FORCE_NETWORK;
        }
        Request.Builder builder = new Request.Builder()
                .cacheControl(cacheControl)
                .url(url);
        // A non-empty map makes this a form-encoded POST. A null or empty map leaves it as a GET.
        if (null != body && !body.isEmpty()) {
            FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
            for (Iterator<String> i = body.keySet().iterator(); i.hasNext(); ) {
                String key = i.next();
                formEncodingBuilder.add(key, body.get(key));
            }
            builder.post(formEncodingBuilder.build());
        }
        Request request = builder.build();

        // The clone keeps the configured timeouts and cache.
        Call call = okHttpClient.clone().newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                // This runs on an OkHttp thread. The message is carried to the main thread inside
                // requestData.
                requestData.msg = (e == null ? "UNknow Error" : e.getMessage());
                notifyFail(requestData);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (null == response || !response.isSuccessful()) {
                    if (null != response) {
                        // The body of an unsuccessful response is closed so its connection is
                        // released.
                        response.body().close();
                    }
                    requestData.msg = "Response Error";
                    notifyFail(requestData);
                } else {
                    // Reads the whole body into memory as a String before the callback is posted.
                    requestData.msg = response.body().string();
                    notifySuccess(requestData);
                }
            }
        });
    }

    /**
     * No cache control is set here, and the callback runs on OkHttp's thread, not on the main
     * thread.
     */
    public void get(String url,Callback callback) {
        Request request = new Request.Builder()
                .url(url)
                .build();

        Call call = okHttpClient.clone().newCall(request);
        call.enqueue(callback);
    }

    /**
     * Blocks the calling thread. It returns null on any IOException or unsuccessful status, and
     * otherwise an open stream that the caller must close.
     */
    public InputStream syncGet(String url, boolean useCache) {
        CacheControl cacheControl;
        if (useCache) {
            cacheControl = new CacheControl.Builder().maxAge(10 * 60, TimeUnit.SECONDS).build();
        } else {
            cacheControl = CacheControl.FORCE_NETWORK;
        }

        Request request = new Request.Builder()
                .cacheControl(cacheControl)
                .url(url)
                .build();

        Call call = okHttpClient.clone().newCall(request);
        InputStream responseStream = null;
        try {
            Response response = call.execute();
            if (null != response && response.isSuccessful()) {
                responseStream = response.body().byteStream();
            } else if (null != response) {
                response.body().close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return responseStream;
    }

    /**
     * Carries a request's url, and later its result text, from the network thread to run().
     */
    private class RequestData{

        String url;
        String msg;

        RequestData(String url , String msg){
            this.url = url;
            this.msg = msg;
        }
    }
    private void notifyFail(RequestData requestData){
        // Uses the overload that carries an Object, so run() receives (1, 0, 0, requestData).
        AsynchronousHandler.doMainThreadAsynchronousJob(this, REQUEST_FAIL,requestData);
    }

    private void notifySuccess(RequestData requestData){

        AsynchronousHandler.doMainThreadAsynchronousJob(this, REQUEST_SUCCESS,requestData);
    }

    /**
     * Called on the main thread. The callback is removed before it is invoked, so each request gets
     * at most one notification.
     */
    @Override
    public void run(int pWhat, int pArgv1, int pArgv2, Object pObj) {

        if (REQUEST_FAIL == pWhat){
            RequestData requestData = (RequestData) pObj;

            // Removing the callback means a failure and a success can never both reach the same
            // request.
            HttpCallback httpCallback = mCallbacks.remove(requestData);
            if (null != httpCallback){
                httpCallback.onFailure(requestData.url,requestData.msg);
            }
        }else if (REQUEST_SUCCESS == pWhat){
            RequestData requestData = (RequestData) pObj;

            HttpCallback httpCallback = mCallbacks.remove(requestData);
            if (null != httpCallback){
                httpCallback.onSuccess(requestData.url,requestData.msg);
            }

        }
    }


}
