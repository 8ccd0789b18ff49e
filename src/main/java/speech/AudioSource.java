package speech;

import java.io.InputStream;

/**
 * A stream of 16-bit mono PCM audio that knows its sample rate.
 */
public abstract class AudioSource extends InputStream {

    /**
     * Bytes per second are twice this, since samples are 16-bit mono.
     */
    public abstract int getSampleRate();
}
