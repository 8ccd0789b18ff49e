package speech;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.torsazo.speech.SpeechService;

/**
 * Speech server addresses, the persistent connection (proxy) settings that
 * PersistentConnectionExperiment applies, timeouts and network checks.
 */
public class ServerConfig {

    /**
     * Use the persistent connection through the proxy hosts below.
     */
    public static volatile boolean useProxy = false;

    /**
     * Ping idle pooled websockets to keep them alive.
     */
    public static volatile boolean websocketKeepAlive = false;

    /**
     * Proxy hosts: default, oversea (global rom) and google builds.
     */
    public static volatile String defaultProxyUrl = "wss://speech.example";
    public static volatile String overseaProxyUrl = "wss://speech.example";
    public static volatile String googleProxyUrl = "wss://speech.example";

    /**
     * Idle check period of a websocket connection, in ms.
     */
    public static volatile int idleCheckPeriod = 10000;

    /**
     * Websocket timeouts in ms; 0 means none.
     */
    public static volatile int connectTimeout = 10000;
    public static volatile int readTimeout = 30000;

    /**
     * Speech server HTTP base, setting "speech.http.url".
     */
    public static String getBaseUrl() {
        // The property is read on each call, so setting it at runtime changes later URLs.
        return System.getProperty("speech.http.url", "https://speech.example");
    }

    /**
     * Websocket base: the proxy host for this build when the proxy is on, else setting
     * "speech.ws.url".
     */
    public static String getProxyUrl() {
        if (isProxyEnabled()) {
            if (SpeechConfig.isGoogle()) {
                return googleProxyUrl;
            }
            return SpeechConfig.isGlobalRom() ? overseaProxyUrl : defaultProxyUrl;
        }
        return System.getProperty("speech.ws.url", "wss://speech.example");
    }

    public static boolean isProxyEnabled() {
        return useProxy;
    }

    public static String getUserInfoUploadUrl() {
        return getBaseUrl() + "/userinfo/upload/";
    }

    /**
     * Package name of the app that runs the service, "" before it runs.
     */
    public static String getPackageName() {
        Context context = SpeechService.getContext();
        // Returns "" rather than null, so callers can concatenate or send it with no check.
        return context == null ? "" : context.getPackageName();
    }

    public static int getNetworkType() {
        return getNetworkType(SpeechService.getContext());
    }

    /**
     * -1 no connected network, 2 wifi or ethernet, 1 LTE or 5G, 0 a slower mobile network.
     */
    public static int getNetworkType(Context context) {
        if (context == null) {
            return -1;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI
                || info.getType() == ConnectivityManager.TYPE_ETHERNET) {
            return 2;
        }
        // Any other connected network reaches this test, not only mobile ones, and a non-matching
        // one gives 0.
        if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE
                || info.getSubtype() == TelephonyManager.NETWORK_TYPE_NR) {
            return 1;
        }
        return 0;
    }

    public static boolean isNetworkConnected(Context context) {
        // Every type from 0 to 2 counts as connected.
        return getNetworkType(context) != -1;
    }
}
