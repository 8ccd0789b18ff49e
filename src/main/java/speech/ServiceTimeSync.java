/*
 * Fetches a server clock once over an asynchronous HTTP GET and then extrapolates it with the
 * device's elapsed-time clock. syncServiceTime lazily builds a shared OkHttpClient and enqueues
 * the request. The callback parses server_time, stores it with the elapsed time at arrival, sets
 * initialized and drops the client. Until that has happened, getCurrentTime returns -1 and starts
 * a sync.
 */
package speech;

import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class ServiceTimeSync {

    private volatile static OkHttpClient httpClient;

    private static int readTimeoutMs = 1500;
    private static int connectTimeoutMs = 30000;
    /**
     * Volatile and written after serverTimeMs and elapsedBaseMs, so a thread that sees true also
     * sees both values.
     */
    private static volatile boolean initialized = false;
    private static long serverTimeMs;
    private static long elapsedBaseMs;



    public static void syncServiceTime() {
        if (isInited()) {
            Logger.info("ServiceTime", "has inited return");
            return;
        }
        // Double-checked creation, so concurrent callers share one client; the callback sets it
        // back to null after a successful parse.
        if (null == httpClient) {
            synchronized (ServiceTimeSync.class) {
                if (null == httpClient) {
                    httpClient = new OkHttpClient();
                    httpClient.setConnectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS);
                    httpClient.setReadTimeout(readTimeoutMs, TimeUnit.MILLISECONDS);
                }
            }
        }
        // The URL can be overridden through the speech.time.url system property.
        HttpUrl url = HttpUrl.parse(
                System.getProperty("speech.time.url", "http://time-service.example/get_time_info"));
        final Request request = new Request.Builder()
                .url(url)
                .get()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build();
        final OkHttpClient client;
        synchronized (ServiceTimeSync.class) {
            client = httpClient;
        }
        // A callback that has already succeeded may have cleared the client in between.
        if (null == client) {
            Logger.info("ServiceTime", "http client is null, init should be finished");
            return;
        }

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Logger.warn("ServiceTime", "get service time failed");
            }

            @Override
            public void onResponse(Response response) {
                Logger.info("ServiceTime", "response is " + response);
                if (!response.isSuccessful()) {
                    Logger.warn("ServiceTime", "response is not success");
                    return;
                }
                // A missing or non-numeric server_time throws and is logged below; a negative
                // value is rejected.
                try {
                    String body = "{}";
                    long time = -1;
                    try {
                        body = response.body().string();
                        time = Long.parseLong(JSON.parseObject(body).getString("server_time"));
                    } finally {
                        response.body().close();
                    }

                    if (time < 0) {
                        Logger.info("ServiceTime", "service time is not right abort");
                        return;
                    }
                    // Several requests can be in flight; only the first valid response sets the
                    // time, and later ones are ignored.
                    synchronized (ServiceTimeSync.class) {
                        if (!initialized) {
                            serverTimeMs = time;
                            elapsedBaseMs = SystemClock.elapsedRealtime();
                            initialized = true;
                        } else {
                            Logger.info("ServiceTime", "init has finish, abort");
                        }

                        httpClient = null;
                    }
                } catch (Exception e) {
                    Logger.warn("ServiceTime", "parse Service time failed", e);
                }

            }
        });
    }



    public static boolean isInited() {
        return initialized;
    }


    /**
     * Example: server time 1,000,000 recorded at elapsed 5,000 and read at elapsed 8,000 gives
     * 1,003,000. The elapsed clock is unaffected by wall-clock changes.
     */
    public static long getCurrentTime() {
        if (!isInited()) {
            Logger.info("ServiceTime", "not init, begin init");
            syncServiceTime();
            return -1;
        }
        long elapsedTime = SystemClock.elapsedRealtime() - elapsedBaseMs;
        return serverTimeMs + elapsedTime;
    }



}
