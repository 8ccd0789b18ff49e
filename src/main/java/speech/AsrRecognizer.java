/*
 * Connects to the ASR WebSocket path; after the base speech_end handling it logs an extra event,
 * releases the socket and ends the voice session.
 */
package speech;

import com.torsazo.speech.RecognizerParams;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Recognizer for the ASR endpoint. It requires a non-null app key.
 */
public class AsrRecognizer extends AbstractRecognizer {
    public AsrRecognizer(RecognizerParams params) {
        super(params);
        // Only null is rejected, so an empty key passes, and the check runs after the base
        // constructor has already set up encoding.
        if (params.appKey == null) {
            throw new RuntimeException("[SpeechSDK]TorsazoSemanticRecognizer" +
                    "You cannot call this recognizer without authentic key");
        }
        // Replaces the base listener before start can pass it to the connection pool.
        listener = new AsrWebSocketEventListener();
    }

    @Override
    protected URI getUri() {
        // A malformed URL is logged and null is returned.
        URI uri = null;
        try {
            String url = getBaseUrl() + "/websocket/asr?is_oversea=" + SpeechConfig.isGlobalRom();
            Logger.info("[SpeechSDK]TorsazoSemanticRecognizer", "CALL " + url);
            uri = new URI(url);
        } catch (URISyntaxException e) {
            Logger.error("[SpeechSDK]TorsazoSemanticRecognizer", e.getMessage(), e);
        }
        return uri;
    }

    class AsrWebSocketEventListener extends WebSocketEventListener {
        private AsrWebSocketEventListener() {
            super();
        }

        @Override
        public void handleSpeechEnd(String result) {
            // The extra steps run after the base handling for empty and non-empty results alike.
            super.handleSpeechEnd(result);
            if (VoiceSessionLogger.getInstance().getCurrentSession() != null) {
                VoiceSessionLogger.getInstance().getCurrentSession().addEvent(11);
            }
            Logger.debug("[SpeechSDK]TorsazoSemanticRecognizer", "AsrWebSocketEventListener onFinalTranscription send close");
            closeConnection(false);
            VoiceSessionLogger.getInstance().endSession();
        }


    }
}
