/*
 * Gates SDK event tracking on the ROM type and builds track events against an event listener,
 * preferring the static logger field over the SdkLogger singleton.
 */
package speech;

import android.content.Context;
import android.support.annotation.Nullable;

public class LogTrackHelper {
  private static EventListener logger;

  public static void init(Context context) {
    if (!isTrackable()) {
      Logger.info("LogTrackHelper", "abort init because can not track in this version");
      return;
    }
    SdkLogger.init(context);
  }

  @Nullable
  public static TrackEvent.TrackBuilderFactory createEvent() {
    if (!isTrackable()) {
      Logger.info("LogTrackHelper", "can not track in this version");
      return null;
    }
    EventListener eventListener = SdkLogger.getInstance();
    if (LogTrackHelper.logger != null) {
      eventListener = LogTrackHelper.logger;
    }
    // Reached when tracking is allowed but init was never called and no listener override is set.
    if (eventListener == null) {
      throw new IllegalStateException("Should call init first");
    }
    return TrackEvent.TrackBuilderFactory.create(eventListener,
        "sdk", "phone");
  }

  /**
   * Track only when not on a Google, global or Taiwan rom.
   */
  public static boolean isTrackable() {
    // Tracking is allowed only when all three ROM checks are false.
    return !SpeechConfig.isGoogle()
        && !SpeechConfig.isGlobalRom()
        && !SpeechConfig.isTaiwanRom();
  }
}
