/*
 * Contract shared by the online, offline and mixed synthesizers that the player drives.
 */
package speech;

import com.torsazo.speech.tts.TTSRequest;

public interface Synthesizer {

    void stop();

    void synthesize(TTSRequest request, SynthesisCallback callback);
}
