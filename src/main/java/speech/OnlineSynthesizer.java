/*
 * Runs online synthesis and streams its audio to a SynthesisCallback, in the same shape as the
 * offline path. Playback opens in onStart at a rate taken from the fixed Speex band: wideband
 * gives 16 kHz, anything else 8 kHz. onAudioData copies the source to writeAudio in chunkSize
 * reads, and the audio, error and cancel paths end with finish(). Each synthesize() first cancels
 * the current worker and installs a new one, so stop() cancels whichever worker the latest request
 * uses.
 */
package speech;

import android.media.AudioFormat;
import android.util.Log;

import com.torsazo.be.speech.speex.jni.SpeexBand;
import com.torsazo.speech.TTSListener;
import com.torsazo.speech.tts.TTSRequest;

import java.io.IOException;

import okio.Buffer;
import okio.Source;

/**
 * Performs synthesis with the online worker.
 */
public class OnlineSynthesizer implements Synthesizer {
    /**
     * Replaced by reset() on every request, while stop() may read it from another thread.
     */
    private volatile SynthesizerWorker worker;

    private static final SpeexBand band = SpeexBand.WIDEBAND;

    private volatile boolean stopped;

    public OnlineSynthesizer() {
        worker = new OnlineSynthesizerWorker();
    }

    @Override
    public void stop() {
        worker.cancel();
        stopped = true;
    }

    @Override
    public void synthesize(TTSRequest request, final SynthesisCallback callback) {
        reset();
        final int chunkSize = callback.getChunkSize();
        worker.synthesize(request, new SynthesizerWorker.Listener() {
            @Override
            public void onStart(SynthesizerWorker worker) {
                int status =
                        callback.startPlayback(band == SpeexBand.WIDEBAND ? 16000 : 8000, AudioFormat.ENCODING_PCM_16BIT, 1);
                Logger.info("[SpeechSDK]OnlineSynthesizer", "start status=" + status);
            }

            @Override
            public void onAudioData(SynthesizerWorker worker, Source source) {
                Buffer buffer = new Buffer();
                if (source != null) {
                    try {
                        try {
                            while (!stopped && source.read(buffer, chunkSize) != -1) {
                                byte[] b = buffer.readByteArray();
                                callback.writeAudio(b, 0, b.length);
                                // Skips building the log string unless verbose logging is enabled
                                // for the [SpeechSDK] tag.
                                if (Log.isLoggable("[SpeechSDK]", Log.VERBOSE)) {
                                    Logger.verbose("[SpeechSDK]OnlineSynthesizer", "audioAvailable length = " + b.length);
                                }
                            }
                        } finally {
                            source.close();
                        }
                    } catch (IOException e) {
                        // On this path, read failures are reported as network errors, unlike the
                        // offline path.
                        callback.reportError(TTSListener.ERROR_NETWORK);
                    } finally {
                        callback.finish();
                    }
                }
            }

            @Override
            public void onError(SynthesizerWorker worker, int errorCode) {
                callback.reportError(errorCode);
                callback.finish();
            }

            @Override
            public void onCancelled(SynthesizerWorker worker) {
                callback.finish();
            }
        });
    }

    private void reset() {
        worker.cancel();
        // A fresh worker for each request, so the cancelled one is not reused.
        this.worker = new OnlineSynthesizerWorker();
        stopped = false;
    }
}
