package speech;

import com.torsazo.speech.tts.TTSRequest;

import okio.Source;

/**
 * One synthesis engine (online or offline) run by the Synthesizer strategies. synthesize() blocks
 * on the calling thread and reports through the Listener.
 */
public interface SynthesizerWorker {

    /**
     * Results come through the listener, not a return value.
     */
    void synthesize(TTSRequest request, Listener listener);

    /**
     * May be called from another thread while synthesize() is running.
     */
    void cancel();

    /**
     * Every callback passes the worker, so one listener can tell several workers apart.
     */
    interface Listener {
        void onStart(SynthesizerWorker worker);

        /**
         * The source yields 16 kHz mono 16-bit PCM; the listener reads and closes it.
         */
        void onAudioData(SynthesizerWorker worker, Source source);

        void onError(SynthesizerWorker worker, int errorCode);

        /**
         * Reports a synthesis ended by cancel().
         */
        void onCancelled(SynthesizerWorker worker);
    }
}
