/*
 * Turns each tracked event into a JSON envelope and hands the text to an EventDispatcher. The
 * setters store app, device and dimension data that onEvent copies into every envelope, so they
 * should be called before events arrive; unset string fields are written as JSON null.
 * JsonMapWriter does the serialization, and with no dispatcher set the event is only logged and
 * dropped.
 */
package speech;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.TimeZone;

public class DefaultEventTracker implements EventListener {

    private static final String LOG_TAG = "LogSDK";

    @Nullable
    private EventDispatcher dispatcher;

    private String productType;
    private String appKey;
    private String deviceId;

    /**
     * Optional sub-maps, each added to the envelope only when non-null, unlike the string fields
     * above.
     */
    private PropertyMap otherId;
    private PropertyMap location;
    private PropertyMap dimensions;

    public void setDispatcher(@Nullable EventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void setAppInfo(@NonNull String productType, @NonNull String appKey) {
        this.productType = productType;
        this.appKey = appKey;
    }

    public void setDeviceInfo(String deviceId, PropertyMap otherId) {
        this.deviceId = deviceId;
        this.otherId = otherId;
    }

    public void setDimensions(PropertyMap dimensions) {
        this.dimensions = dimensions;
    }

    @Override
    public void onEvent(@NonNull String eventName, @Nullable EventProperties properties) {
        if (dispatcher == null) {
            Logger.warn(LOG_TAG, "No dispatcher, skip %s", eventName);
            return;
        }

        // PropertyMap keeps insertion order, so the JSON keys come out in the order of the puts
        // below.
        PropertyMap options = new PropertyMap();
        options.putValue("sdk_version", "1.0.1");
        // Stored as a String, so the JSON holds the millisecond count in quotes rather than as a
        // number.
        options.putValue("timestamp", String.valueOf(System.currentTimeMillis()));
        // Whole hours from the raw offset, which ignores daylight saving; integer division
        // truncates, so +5:30 (19,800,000 ms) gives 5.
        options.putValue("timezone", TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000));
        options.putValue("product_type", productType);
        options.putValue("appkey", appKey);
        options.putValue("device_id", deviceId);
        if (otherId != null) {
            options.putValue("other_id", otherId);
        }
        if (location != null) {
            options.putValue("location", location);
        }
        if (dimensions != null) {
            options.putValue("dimensions", dimensions);
        }
        options.putValue("event", eventName);
        // Always present; a null properties map is serialized as JSON null.
        options.putValue("properties", properties);

        // An IOException in this block is logged with the map, and the event is not dispatched.
        try {
            String jsonString = JsonMapWriter.instance.toJson(options);
            dispatcher.dispatch(jsonString);
        } catch (IOException e) {
            Logger.error(LOG_TAG, "Can't serialize options map %s", e, options);
        }
    }
}
