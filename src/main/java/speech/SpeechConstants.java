/*
 * Holds the default Speex band, set to wideband.
 */
package speech;

import com.torsazo.be.speech.speex.jni.SpeexBand;

public class SpeechConstants {
    public static final SpeexBand defaultBand = SpeexBand.WIDEBAND;
}
