package speech;

import android.util.Log;

/**
 * Plain-message logging for the recognizers and synthesizers.
 */
public class Logger2 {

    /**
     * Turns on the native compilers' verbose logs.
     */
    public static volatile boolean infoEnabled = false;

    /**
     * Where audio dumps are written when logging is on.
     */
    public static volatile String logDir = "/sdcard/speech_log";

    /**
     * Debug dumps follow the platform's log level for the SDK tag.
     */
    public static boolean isLoggable() {
        return Log.isLoggable("SpeechSDK", Log.DEBUG);
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void info(String tag, String message, Throwable e) {
        Log.i(tag, message, e);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warn(String tag, String message, Throwable e) {
        Log.w(tag, message, e);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }
}
