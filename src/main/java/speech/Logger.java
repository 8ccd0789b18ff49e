package speech;

import android.util.Log;

/**
 * The SDK's logging: the message is a String.format pattern filled with the trailing arguments,
 * or used as it is when there are none.
 */
public class Logger {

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
        // False unless the level for the SpeechSDK tag is DEBUG or lower, for example set through
        // the log.tag.SpeechSDK system property.
        return Log.isLoggable("SpeechSDK", Log.DEBUG);
    }

    private static String format(String format, Object... args) {
        // With no arguments the message is not formatted, so a literal % in it prints as it is
        // instead of throwing.
        return args == null || args.length == 0 ? format : String.format(format, args);
    }

    public static void verbose(String tag, String format, Object... args) {
        Log.v(tag, format(format, args));
    }

    public static void debug(String tag, String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public static void info(String tag, String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    /**
     * When a Throwable is passed, Java picks this fixed-arity overload over the varargs one, so
     * the message is not formatted.
     */
    public static void info(String tag, String message, Throwable e) {
        Log.i(tag, message, e);
    }

    public static void warn(String tag, String format, Object... args) {
        Log.w(tag, format(format, args));
    }

    public static void warn(String tag, String message, Throwable e) {
        Log.w(tag, message, e);
    }

    public static void error(String tag, String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    /**
     * The Throwable comes before the arguments so that it is not taken as a format argument.
     */
    public static void error(String tag, String format, Throwable e, Object... args) {
        Log.e(tag, format(format, args), e);
    }

    public static void log(String tag, String format, Object... args) {
        debug(tag, format, args);
    }

    public static void logFormat(String tag, String format, Object... args) {
        debug(tag, format, args);
    }
}
