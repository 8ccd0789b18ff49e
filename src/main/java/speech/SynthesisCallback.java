package speech;

/**
 * Receives synthesized 16-bit PCM and drives playback. finish() ends each request.
 */
public interface SynthesisCallback {

    /**
     * @param sampleRate sample rate in Hz
     * @param audioFormat the audio encoding
     * @param channelCount the number of channels
     */
    int startPlayback(int sampleRate, int audioFormat, int channelCount);

    /**
     * Data written must follow the format given to startPlayback.
     */
    int writeAudio(byte[] buffer, int offset, int length);

    int finish();

    void reportError(int errorCode);

    /**
     * Maximum byte count that synthesizers read per writeAudio call.
     */
    int getChunkSize();
}
