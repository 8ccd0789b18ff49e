/*
 * Fetches a config keyed by app key and writes its values into ServerConfig, using a device-ID
 * bucket to decide whether this device uses the persistent proxy connection. If no network type is
 * reported, start registers a connectivity receiver instead; once a network is connected, the
 * receiver calls start again and unregisters. The fetch is asynchronous, so applyConfig runs on
 * the HTTP client's callback thread after start has returned.
 */
package speech;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alibaba.fastjson.JSON;
import com.google.common.base.MoreObjects;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Pulls the persistent connection config and applies it to the ServerConfig
 * class. If no network is available, it waits for a connection first.
 */
public class PersistentConnectionExperiment {

  private final String TAG = "PersistentConnectionExperiment";
  private Context context;
  private ConnectivityReceiver receiver = new ConnectivityReceiver();
  private boolean isRegistered = false;

  PersistentConnectionExperiment() {
  }

  PersistentConnectionExperiment(Context con) {
    this.context = con;
  }

  public void start() {
    if (ServerConfig.getNetworkType(context) != -1) {
      Logger.debug(TAG, "Pulling config");
      fetchConfig();
    } else {
      Logger.debug(TAG, "No web connection");

      IntentFilter filter = new IntentFilter();
      filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
      context.registerReceiver(receiver, filter);
      isRegistered = true;

    }
  }

  private void fetchConfig() {
    OkHttpClient client = new OkHttpClient();
    // The speech.proxy_config.url system property overrides the endpoint; without it the built-in
    // default URL is used.
    com.squareup.okhttp.Request request =
        new com.squareup.okhttp.Request.Builder()
            .url(System.getProperty("speech.proxy_config.url",
                "https://misc.speech.example/external/api/config/speech_reverse_proxy")).build();
    client.setConnectTimeout(10L, TimeUnit.SECONDS);
    client.newCall(request).enqueue(new Callback() {

      @Override
      public void onFailure(Request failedRequest, IOException e) {
        Logger.error(TAG, "Get url fail");
      }

      @Override
      public void onResponse(Response response) throws IOException {
        Logger.debug(TAG, "Get proxy server response: " + response);
        if (!response.isSuccessful()) {
          Logger.error(TAG, "Get url fail");
          return;
        }
        String appkey = SpeechConfig.getAppKey();
        // The body is a JSON object keyed by app key; a missing key gives null, which applyConfig
        // treats as no config and turns the proxy off.
        Map<String,Object> mapTypes= JSON.parseObject(response.body().string());
        Map<String,Object> configMap = (Map<String, Object>) mapTypes.get(appkey);
        applyConfig(configMap);
      }
    });
  }

  void applyConfig(Map<String, Object> response) {
    if (response != null && !response.isEmpty()) {
      try {
        // Percentages parse as BigDecimal when fractional; a whole number parses as Integer and
        // falls into the catch branch. A missing percentage counts as 1.
        persistentPercentage = MoreObjects.firstNonNull(
            (BigDecimal) response.get("use_persistent_connection_percentage"), BigDecimal.ONE)
            .floatValue();
      } catch (ClassCastException exception) {
        // Whole-number percentages land here, so 1 becomes 1.0 and 0 becomes 0.0; a missing value
        // again defaults to 1.
        persistentPercentage = MoreObjects.firstNonNull(
            (Integer) response.get("use_persistent_connection_percentage"), 1);
      }

      // Each remaining key falls back to the current ServerConfig value when missing, so absent
      // keys keep what was there.
      ServerConfig.websocketKeepAlive = MoreObjects.firstNonNull(
          (Boolean) response.get("use_websocket_keepalive"), ServerConfig.websocketKeepAlive);
      ServerConfig.idleCheckPeriod = MoreObjects.firstNonNull(
          (Integer) response.get("idle_period"), ServerConfig.idleCheckPeriod);

      ServerConfig.defaultProxyUrl = MoreObjects.firstNonNull(
          (String) response.get("default_host_proxy"), ServerConfig.defaultProxyUrl);
      ServerConfig.overseaProxyUrl = MoreObjects.firstNonNull(
          (String) response.get("oversea_host_proxy"), ServerConfig.overseaProxyUrl);
      ServerConfig.googleProxyUrl = MoreObjects.firstNonNull(
          (String) response.get("google_host_proxy"), ServerConfig.googleProxyUrl);

      // Both calls give the same answer, because the device ID hash is fixed and the first call
      // already reset any out-of-range percentage to 0.
      ServerConfig.useProxy = shouldUsePersistentConnection();
      // The persistent connection path disables the read timeout by setting it to 0.
      ServerConfig.readTimeout = shouldUsePersistentConnection() ?
          0 : ServerConfig.readTimeout;
    } else {
      // A null or empty config turns the proxy off and leaves the other ServerConfig values as
      // they were.
      ServerConfig.useProxy = false;
    }
  }

  private float persistentPercentage;
  private boolean shouldUsePersistentConnection() {
    // Values outside [0, 1] are logged and stored as 0, so the device never uses the persistent
    // connection.
    if (persistentPercentage < 0 || persistentPercentage > 1) {
      Logger.warn(TAG,
          "use_persistent_connection_percentage out of range: " + persistentPercentage);
      persistentPercentage = 0;
    }
    // The hash modulo 10000 lies in -9999..9999, so its absolute value is a bucket 0..9999. A
    // percentage of 0.25 gives a threshold of 2500 and passes buckets 0..2499, about a quarter of
    // devices, while 1 passes every bucket.
    return (Math.abs(SpeechConfig.getDeviceId().hashCode() % 10000) < persistentPercentage * 10000);
  }

  class ConnectivityReceiver extends BroadcastReceiver {
    private ConnectivityReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
        ConnectivityManager manager = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = manager.getActiveNetworkInfo();
        // Only a fully connected active network triggers start; other states leave the receiver
        // registered.
        if (info != null && info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
          start();
          if (isRegistered) {
            // The outer context registered the receiver, so it is used for unregistering instead
            // of the broadcast's context parameter.
            PersistentConnectionExperiment.this.context.unregisterReceiver(receiver);
          }
        }
      }
    }
  }
}
