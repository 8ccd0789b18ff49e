/*
 * Streams to the onebox WebSocket path. For protocol version 40000 and below it adds device,
 * recommendation, channel, task and watch fields to the start message, while newer versions send
 * only the base parameters.
 */
package speech;

import android.text.TextUtils;

import com.torsazo.speech.RecognizerParams;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;

/**
 * Recognizer for the onebox endpoint. It rejects a null or empty app key and keeps the base
 * listener.
 */
public class OneboxRecognizer extends AbstractRecognizer {
    public OneboxRecognizer(RecognizerParams params) {
        super(params);
        if (TextUtils.isEmpty(params.appKey)) {
            throw new RuntimeException("[SpeechSDK]TorsazoOneboxRecognizer" +
                "You cannot call this recognizer without authentic key");
        }
    }

    @Override
    protected Map<String, Object> buildStartParams() {
        // The base map already holds extraParams, so every key put below replaces a
        // caller-supplied value of the same name.
        Map<String, Object> params = super.buildStartParams();
        // The extra fields are added only in the old-protocol branch (version 40000 and below).
        // Higher versions rely on the base parameters alone.
        if (SpeechConfig.getVersionCode() <= 40000) {
            params.put("device-time", String.valueOf(new Date().getTime()));
            params.put("device-version", SpeechConfig.getVersionCode());
            params.put("sign", SpeechConfig.getDeviceId());
            params.put("need_recommend", this.params.needRecommend);
            // Each optional field is added only when non-null and non-empty, so an absent value
            // leaves its key out entirely.
            if (!TextUtils.isEmpty(this.params.channel)) {
                params.put("channel", this.params.channel);
            }
            if (!TextUtils.isEmpty(this.params.keyword)) {
                params.put("task", this.params.keyword);
            }
            if (!TextUtils.isEmpty(this.params.watchDeviceId)) {
                // The old base branch sends no watch fields, so they appear here only when set;
                // the newer base branch always sends them.
                params.put("watch_device_id", this.params.watchDeviceId);
            }
            if (!TextUtils.isEmpty(this.params.watchBuild)) {
                params.put("watch_build", this.params.watchBuild);
            }
            if (!TextUtils.isEmpty(this.params.triggerType)) {
                params.put("voice_trigger", this.params.triggerType);
            }
            try {
                if (this.params.location != null) {
                    // The address is URL-encoded as UTF-8; if encoding fails, the key is left out
                    // and the error is only logged.
                    params.put("device-address",
                            URLEncoder.encode(this.params.location.getAddress(), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                Logger.error("[SpeechSDK]TorsazoOneboxRecognizer",
                        "Failed to encode device address", e);
            }
        }
        return params;
    }

    @Override
    protected URI getUri() {
        // Stays null when the URL is malformed, and the error is only logged.
        URI uri = null;
        try {
            String url = getBaseUrl() + "/websocket/onebox?is_oversea=" + SpeechConfig.isGlobalRom();
            Logger.info("[SpeechSDK]TorsazoOneboxRecognizer", "CALL " + url);
            uri = new URI(url);
        } catch (URISyntaxException e) {
            Logger.error("[SpeechSDK]TorsazoOneboxRecognizer", e.getMessage(), e);
        }
        return uri;
    }
}
