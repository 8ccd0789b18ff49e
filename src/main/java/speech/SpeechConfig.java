package speech;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.torsazo.speech.SpeechService;

/**
 * Process-wide SDK settings. The app key reads "<product>_<flavor>_<rest>": its product and
 * flavor pick the product type, the flavour tests and the hotword model "<product>_<flavor>".
 */
public class SpeechConfig {

    /**
     * Language of new sessions; recognizers send it after the package name as their source.
     */
    public static volatile String defaultLanguage = "zh-CN";

    /**
     * Picks the debug session types and the shorter mixed-result wait.
     */
    public static volatile boolean debugEnabled = false;

    /**
     * SDK version code; 40000 and below speak the older dash-named start fields.
     */
    private static final int VERSION_CODE = 40100;

    private static volatile String appKey;
    private static volatile String deviceId;
    private static volatile String extraInfo = "";
    private static volatile String defaultLocation = "";
    private static volatile String hotwordModelPath;
    private static volatile int vadTimeout = 1000;
    private static volatile int vadMaxDuration = 5000;

    public static String getAppKey() {
        return appKey;
    }

    public static void setAppKey(String key) {
        appKey = key;
    }

    /**
     * The part of the key before the first "_", or "" for no key.
     */
    public static String getProductName(String key) {
        // The limit 3 keeps the rest whole: "rom_global_a_b" splits into "rom", "global", "a_b"; a
        // key with no "_" is all product.
        return key == null ? "" : key.split("_", 3)[0];
    }

    /**
     * The part of the key between the first and the second "_", or "" if it has none.
     */
    public static String getFlavor(String key) {
        String[] parts = key == null ? new String[0] : key.split("_", 3);
        // A key with no "_" has no flavor: "rom" gives "".
        return parts.length > 1 ? parts[1] : "";
    }

    /**
     * "lite" and "watch" change the result format; any other product gets the full one.
     */
    public static String getProductType() {
        return getProductName(appKey);
    }

    public static boolean isRom() {
        // Key parts are compared case-sensitively, so "ROM" is not rom.
        return "rom".equals(getProductName(appKey));
    }

    public static boolean isGlobalRom() {
        return isRom() && "global".equals(getFlavor(appKey));
    }

    public static boolean isTaiwanRom() {
        return isRom() && "tw".equals(getFlavor(appKey));
    }

    public static boolean isGoogle() {
        // google is a flavor of any product, unlike global and tw, which also need the product
        // rom.
        return "google".equals(getFlavor(appKey));
    }

    public static boolean isVehicle() {
        return "vehicle".equals(getProductName(appKey));
    }

    public static boolean isHome() {
        return "home".equals(getProductName(appKey));
    }

    public static boolean isAssistant() {
        return "assistant".equals(getProductName(appKey));
    }

    public static int getVersionCode() {
        return VERSION_CODE;
    }

    /**
     * The device's ANDROID_ID once the service runs, else a random id; kept for the process.
     */
    public static String getDeviceId() {
        // The id is cached on the first call, so one made before the service runs stays random for
        // the whole process.
        if (deviceId == null) {
            Context context = SpeechService.getContext();
            String id = context == null ? null : Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // An empty ANDROID_ID is treated like a missing one.
            deviceId = TextUtils.isEmpty(id) ? StringUtils.randomUuid() : id;
        }
        return deviceId;
    }

    public static String getExtraInfo() {
        return extraInfo;
    }

    public static String getDefaultLocation() {
        return defaultLocation;
    }

    public static void setDefaultLocation(String location) {
        defaultLocation = location;
    }

    public static String getHotwordModelPath() {
        return hotwordModelPath;
    }

    public static void setHotwordModelPath(String path) {
        hotwordModelPath = path;
    }

    /**
     * Milliseconds of silence that end the speech ("end_silence").
     */
    public static int getVadTimeout() {
        return vadTimeout;
    }

    public static void setVadTimeout(int timeout) {
        vadTimeout = timeout;
    }

    /**
     * Milliseconds of silence allowed before the speech starts ("start_silence").
     */
    public static int getVadMaxDuration() {
        return vadMaxDuration;
    }

    public static void setVadMaxDuration(int duration) {
        vadMaxDuration = duration;
    }

    /**
     * Starting noise floor in dB for the end pointer's power average.
     */
    public static float getSmoothedPower() {
        // This is fixed; there is no setter.
        return 75.0f;
    }
}
