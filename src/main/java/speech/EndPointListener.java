package speech;

/**
 * Hears SnrEndPointer's start- and end-of-speech decisions.
 */
public interface EndPointListener {

    void onBeginningOfSpeech();

    void onEndOfSpeech();

    void onNoSpeechDetected();
}
