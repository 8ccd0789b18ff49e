/*
 * Wraps a native synthesis object by its handle, and ownsHandle decides whether release frees it.
 * release is synchronized and idempotent because it zeroes the handle, and it also runs from
 * finalize.
 */
package speech;

import com.torsazo.be.speech.tts.jni.ttsJNI;

public class SynthesisSystem {
    protected boolean ownsHandle = true;
    private long nativeHandle = 0;
    
    public SynthesisSystem(long handle, boolean ownsHandle) {
        this.ownsHandle = ownsHandle;
        this.nativeHandle = handle;
    }

    @Override
    protected void finalize() {
        release();
    }
    
    public synchronized void release() {
        if (nativeHandle != 0) {
            if (ownsHandle) {
                // Cleared before the native delete so that a second call cannot free the object
                // twice.
                ownsHandle = false;
                ttsJNI.delete_SynthesisSystem(nativeHandle);
            }
            nativeHandle = 0;
        }
    }
    
    public SynthesisSystem() {
        this(ttsJNI.new_SynthesisSystem(), true);
    }
    
    public byte[] synthesize(String query, int sampleRate) {
        return ttsJNI.SynthesisSystem_Synthesize(nativeHandle, this, query, sampleRate);
    }
    
}
