/*
 * Streams to the ASR WebSocket path with dictation turned on; after each speech_end the listener
 * logs an extra event, releases the socket and ends the voice session.
 */
package speech;

import android.text.TextUtils;

import com.torsazo.speech.RecognizerParams;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

/**
 * Dictation uses the ASR endpoint and adds enable_dictation to the start parameters. It rejects a
 * null or empty app key.
 */
public class DictationRecognizer extends AbstractRecognizer {
    private static final String TAG = "[SpeechSDK]" + DictationRecognizer.class.getSimpleName();

    public DictationRecognizer(RecognizerParams params) {
        super(params);
        // TextUtils.isEmpty rejects both a null and an empty key, checked only after the base
        // constructor has run.
        if (TextUtils.isEmpty(this.params.appKey)) {
            throw new RuntimeException(TAG + "You cannot call this recognizer without authentic key");
        }
        listener = new DictationWebSocketEventListener();
    }

    @Override
    protected Map<String, Object> buildStartParams() {
        Map<String, Object> params = super.buildStartParams();
        // Put after the base map, which already holds extraParams, so this value replaces any
        // caller-supplied enable_dictation.
        params.put("enable_dictation", "enable");
        return params;
    }

    @Override
    protected URI getUri() {
        // Stays null when the URL is malformed, and the error is only logged.
        URI uri = null;
        try {
            String url = getBaseUrl() + "/websocket/asr?is_oversea=" + SpeechConfig.isGlobalRom();
            Logger.info(TAG, "CALL " + url);
            uri = new URI(url);
        } catch (URISyntaxException e) {
            Logger.error(TAG, e.getMessage(), e);
        }
        return uri;
    }

    class DictationWebSocketEventListener extends WebSocketEventListener {
        private DictationWebSocketEventListener() {
            super();
        }

        @Override
        public void handleSpeechEnd(String result) {
            // The base handling runs first, so an empty result reports no speech before these
            // extra steps.
            super.handleSpeechEnd(result);
            if (VoiceSessionLogger.getInstance().getCurrentSession() != null) {
                VoiceSessionLogger.getInstance().getCurrentSession().addEvent(11);
            }
            Logger.debug(TAG, "DictationWebSocketEventListener onFinalTranscription send close");
            closeConnection(false);
            VoiceSessionLogger.getInstance().endSession();
        }
    }

}
