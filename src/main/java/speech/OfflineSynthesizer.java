/*
 * Runs offline synthesis on the calling thread and streams the result to a SynthesisCallback. The
 * worker calls back synchronously. onStart opens playback at 16 kHz 16-bit mono, and onAudioData
 * copies the source to writeAudio in chunkSize pieces. The error and cancel paths end with
 * finish(), and stop() cancels the worker and ends the copy loop at the next chunk.
 */
package speech;

import android.media.AudioFormat;

import com.torsazo.speech.TTSListener;
import com.torsazo.speech.tts.TTSRequest;

import java.io.IOException;

import okio.Buffer;
import okio.Source;

/**
 * Performs synthesis with the offline worker.
 */

public class OfflineSynthesizer implements Synthesizer {
    private SynthesizerWorker worker;

    private volatile boolean stopped;

    public OfflineSynthesizer() {
        worker = new OfflineSynWorker();
    }

    @Override
    public void stop() {
        worker.cancel();
        stopped = true;
    }

    @Override
    public void synthesize(TTSRequest request, final SynthesisCallback callback) {
        // Cancels the one reused worker and clears stopped; the worker clears its own flag when
        // its synthesize() starts.
        reset();
        final int chunkSize = callback.getChunkSize();
        worker.synthesize(request, new SynthesizerWorker.Listener() {
            @Override
            public void onStart(SynthesizerWorker worker) {
                int status =
                        callback.startPlayback(16000, AudioFormat.ENCODING_PCM_16BIT, 1);
                Logger.info("OfflineSynthesizer", "start status=" + status);
            }

            @Override
            public void onAudioData(SynthesizerWorker worker, Source source) {
                Buffer buffer = new Buffer();
                if (source != null) {
                    try {
                        try {
                            // Each read takes at most chunkSize bytes, and readByteArray empties
                            // the buffer for the next pass.
                            while (!stopped && source.read(buffer, chunkSize) != -1) {
                                byte[] b = buffer.readByteArray();
                                callback.writeAudio(b, 0, b.length);
                                Logger.verbose("OfflineSynthesizer", "audioAvailable length=" + b.length);
                            }
                        } finally {
                            source.close();
                        }
                    } catch (IOException e) {
                        // A read failure here counts as a synthesis error; finish() still runs
                        // from the outer finally.
                        callback.reportError(TTSListener.ERROR_SYNTHESIS);
                    } finally {
                        callback.finish();
                    }
                }
            }

            @Override
            public void onError(SynthesizerWorker worker, int errorCode) {
                // Error and cancel paths also call finish(), so the request ends without audio.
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
        stopped = false;
    }
}
