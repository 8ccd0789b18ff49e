package speech;

/**
 * What a recognizer reports for one session.
 */
public interface RecognitionCallback {

    void onPartialTranscription(String transcript);

    void onFinalTranscription(String transcript);

    void onSilence();

    /**
     * RecognitionDispatcher takes onResult and onError as the end of the session.
     */
    void onResult(String result);

    void onError(int errorCode);

    void onCancel();
}
