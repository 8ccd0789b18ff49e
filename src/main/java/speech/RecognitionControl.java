package speech;

/**
 * How a session drives a recognizer: start it, feed it PCM, then stop for a result or cancel.
 */
public interface RecognitionControl {

    void start();

    /**
     * RecognitionDispatcher reuses the same array for every frame, so an implementation that keeps
     * the bytes must copy them.
     */
    void writeAudio(byte[] pcm);

    void stop();

    void cancel();
}
