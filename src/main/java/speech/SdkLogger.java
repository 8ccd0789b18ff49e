/*
 * Singleton event tracker that writes SDK log events through a dispatcher set up once at creation.
 * Before passing each event on, it stamps the event with app, device, time and user fields.
 * getInstance returns null until init has run.
 */
package speech;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.torsazo.log.util.Utils;

public class SdkLogger extends DefaultEventTracker {

  private static volatile SdkLogger instance;
  private final PropertyMap userFields = new PropertyMap();
  private final PropertyMap sdkFields = new PropertyMap();

  private SdkLogger(Context context) {
    LogConfig logConfig = new LogConfig(context);
    // The dispatcher writes events under the name torsazo_sdk_log.
    setDispatcher(LogWriterFactory.create(context, new Utils.
        AnalyticsExecutor(), "torsazo_sdk_log", logConfig));
  }

  public static void init(Context context) {
    if (context == null) {
      throw new IllegalArgumentException("Context must not be null.");
    }
    // Double-checked locking on the volatile instance makes init idempotent; only the first
    // context passed is used, and later ones are ignored.
    if (instance == null) {
      synchronized (SdkLogger.class) {
        if (instance == null) {
          instance = new SdkLogger(context);
        }
      }
    }
  }

  public static SdkLogger getInstance() {
    return instance;
  }

  /**
   * Synchronized because both property maps are shared fields overwritten on every event. They are
   * refreshed before super.onEvent, so each event carries current values and its own random
   * msg_id.
   */
  @Override
  public synchronized void onEvent(@NonNull String eventName, @Nullable EventProperties eventProperties) {
    setAppInfo("speech_sdk", SpeechConfig.getAppKey());
    sdkFields.putValue("sdk_version", SpeechConfig.getVersionCode());
    sdkFields.putValue("device_type", Build.MODEL);
    sdkFields.putValue("device_version", Build.VERSION.RELEASE);
    sdkFields.putValue("local_ts", System.currentTimeMillis());
    sdkFields.putValue("server_ts", ServiceTimeSync.getCurrentTime());
    String deviceId = SpeechConfig.getDeviceId();
    userFields.putValue("msg_id", StringUtils.randomUuid());
    userFields.putValue("device_id", SpeechConfig.getDeviceId());
    userFields.putValue("user_id", UserInfoUploader.getUserId());
    setDeviceInfo(deviceId, userFields);
    setDimensions(sdkFields);
    super.onEvent(eventName, eventProperties);
  }
}
