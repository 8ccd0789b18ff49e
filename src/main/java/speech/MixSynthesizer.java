/*
 * Races online and offline synthesis of the same request and plays whichever worker delivers audio
 * first. synthesize() swaps in fresh workers, runs both on a two-thread pool with one shared
 * listener, opens playback at 16 kHz 16-bit mono, then blocks on readyLatch. The first worker to
 * deliver a Source becomes activeWorker and cancels the other. Its source is stored, the latch is
 * released, and the calling thread copies the source to the callback in chunkSize reads. If one
 * worker fails before any winner exists, the other becomes the active one. An error from the
 * active worker releases the latch with errorCode set, and stop() cancels both workers and
 * releases the latch.
 */
package speech;

import android.annotation.SuppressLint;
import android.media.AudioFormat;

import com.torsazo.be.speech.speex.jni.SpeexBand;
import com.torsazo.speech.TTSListener;
import com.torsazo.speech.tts.TTSRequest;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okio.Buffer;
import okio.Source;

public class MixSynthesizer implements Synthesizer {

    private static final SpeexBand band = SpeexBand.WIDEBAND;
    private ExecutorService executor;
    private OnlineSynthesizerWorker onlineWorker;
    private OfflineSynWorker offlineWorker;
    /**
     * Made anew by each synthesize() call and counted down by audio from the active worker, by an
     * error from it, or by stop().
     */
    private volatile CountDownLatch readyLatch;

    private volatile boolean stopped;
    private volatile boolean canceled;
    /**
     * Also set to the surviving worker when the other one fails first; sources and errors from any
     * other worker are discarded.
     */
    private volatile SynthesizerWorker activeWorker; // the first ready worker
    private volatile Source activeSource;

    /**
     * Error from the active worker, reported after the latch opens; it is written only while
     * holding this object's lock.
     */
    private Integer errorCode = null;

    public MixSynthesizer() {
        this.onlineWorker = new OnlineSynthesizerWorker();
        this.offlineWorker = new OfflineSynWorker();
        // Two threads, so both workers can run their blocking synthesize() at the same time.
        this.executor = Executors.newFixedThreadPool(2);
    }

    @Override
    public synchronized void stop() {
        cancelOfflineWorker();
        cancelOnlineWorker();
        this.stopped = true;
        // Releasing the latch wakes a synthesize() blocked in await(), which then reads nothing
        // because stopped is already set.
        if (readyLatch != null) {
            readyLatch.countDown();
            readyLatch = null;
        }
    }

    @Override
    @SuppressLint("WrongConstant")
    public void synthesize(TTSRequest request, final SynthesisCallback callback) {
        // Replaces both workers, so callbacks still arriving from an earlier request's workers
        // fail the identity checks in isSynthWorker and onSourceReady.
        reset();
        final int chunkSize = callback.getChunkSize();
        // A local copy, because stop() nulls the field after releasing the latch.
        CountDownLatch latch;

        synchronized (this) {
            // A stop() that landed between reset() and this block ends the request before any
            // worker starts.
            if (stopped) {
                callback.finish();
                return;
            }
            latch = this.readyLatch = new CountDownLatch(1);

            // One listener serves both workers; each callback passes its worker, and identity
            // decides which one counts.
            SynthesizerWorker.Listener workerListener = new SynthesizerWorker.Listener() {
                @Override
                public void onStart(SynthesizerWorker synthesizer) {
                }

                @Override
                public void onAudioData(SynthesizerWorker synthesizer, Source source) {
                    // Order matters: choosing the active worker first lets onSourceReady accept
                    // this source, or close it when another worker already won.
                    cancelOtherSynthesizer(synthesizer);
                    onSourceReady(synthesizer, source);
                }

                @Override
                public void onError(SynthesizerWorker synthesizer, int errorCode) {
                    // Errors from replaced workers of an earlier request are ignored here.
                    if (isSynthWorker(synthesizer)) {
                        onWorkerError(synthesizer, errorCode);
                    }
                }

                @Override
                public void onCancelled(SynthesizerWorker synthesizer) {
                }
            };

            this.executor.submit(new SynthesizeTask(onlineWorker, request, workerListener));

            executor.submit(new SynthesizeTask(offlineWorker, request, workerListener));

            // Playback opens before either worker has produced audio, with one format for
            // whichever worker wins.
            int status =
                    callback.startPlayback(16000, AudioFormat.ENCODING_PCM_16BIT, 1);
            Logger.info("MixSynthesizer", "start status=" + status);
        }

        // Checked outside the lock, so a stop() that ran after the block skips the wait.
        if (stopped) {
            callback.finish();
            return;
        }

        try {
            // Waits with no timeout until a winner's source arrives, the active worker fails, or
            // stop() runs.
            latch.await();
            // Null after an error or a stop before any audio, so nothing is read.
            if (activeSource != null) {

                try {
                    Buffer buffer = new Buffer();
                    // Each read moves up to chunkSize bytes into buffer, and readByteArray drains
                    // it, so buffer is empty at the next read; stop() ends the loop at the next
                    // chunk boundary.
                    while (!stopped && activeSource.read(buffer, chunkSize) != -1) {
                        byte[] b = buffer.readByteArray();
                        callback.writeAudio(b, 0, b.length);
                        Logger.verbose("MixSynthesizer", "audioAvailable length=" + b.length);
                    }
                } finally {
                    // Closed even when reading fails or stops early.
                    activeSource.close();
                }
            }
        } catch (IOException e) {
            // A read failure is reported as a synthesis error; the finish() below still runs.
            callback.reportError(TTSListener.ERROR_SYNTHESIS);
        } catch (InterruptedException e) {
            callback.reportError(TTSListener.ERROR_SERVICE);
            Logger.warn("MixSynthesizer", "this thread has been Interrupt", e);
        }

        // errorCode stays null on success; -1 from a worker becomes ERROR_SYNTHESIS, and other
        // codes pass through unchanged.
        if (errorCode != null) {
            if (errorCode.equals(-1)) {
                callback.reportError(TTSListener.ERROR_SYNTHESIS);
            } else {
                callback.reportError(errorCode);
            }
        }

        callback.finish();
    }

    /**
     * Runs one worker's blocking synthesize() as an executor task.
     */
    static class SynthesizeTask implements Runnable {
        SynthesizerWorker worker;
        TTSRequest request;
        SynthesizerWorker.Listener callback;

        public SynthesizeTask(SynthesizerWorker worker, TTSRequest request, SynthesizerWorker.Listener callback) {
            this.worker = worker;
            this.request = request;
            this.callback = callback;
        }

        @Override
        public void run() {
            this.worker.synthesize(request, callback);
        }
    }

    /**
     * Only the first current worker to deliver audio wins; canceled stays true until reset(), so a
     * later delivery leaves activeWorker unchanged.
     */
    private synchronized void cancelOtherSynthesizer(SynthesizerWorker worker) {
        Logger.info("MixSynthesizer", "cancelOtherSynthesizer work=" + worker.toString() + " mHasCanceled=" + canceled);
        if (!canceled && isSynthWorker(worker)) {
            this.activeWorker = worker;
            if (worker instanceof OfflineSynWorker) {
                cancelOnlineWorker();
            } else if (worker instanceof OnlineSynthesizerWorker) {
                cancelOfflineWorker();
            }

            canceled = true;
        }
    }

    private void cancelOnlineWorker() {
        if (onlineWorker != null) {
            this.onlineWorker.cancel();
        }
    }

    private void cancelOfflineWorker() {
        if (offlineWorker != null) {
            this.offlineWorker.cancel();
        }
    }

    private synchronized void reset() {
        Logger.info("MixSynthesizer", "reset");
        cancelOfflineWorker();
        cancelOnlineWorker();
        this.offlineWorker = new OfflineSynWorker();
        this.onlineWorker = new OnlineSynthesizerWorker();
        this.canceled = false;
        this.stopped = false;
        this.activeWorker = null;
        this.activeSource = null;
        this.errorCode = null;
    }

    /**
     * A source from any worker other than the active one is closed at once; the active worker's
     * source is kept and the waiting thread is woken.
     */
    private synchronized void onSourceReady(SynthesizerWorker worker, Source source) {
        if (worker != this.activeWorker) {
            try {
                source.close();
            } catch (Exception e) {
                Logger.warn("MixSynthesizer", "readyForReadData close error", e);
            }
        } else {
            this.activeSource = source;
            if (readyLatch != null) {
                readyLatch.countDown();
            }
        }
    }

    private synchronized void onWorkerError(SynthesizerWorker worker, int errorCode) {
        // Example: offline fails while no winner exists, so online becomes active; if online then
        // fails too, its code is stored and the latch released, so the request ends with that
        // error.
        if (this.activeWorker == null) {
            // the first worker to fail leaves the other one as the active worker
            if (worker == offlineWorker) {
                this.activeWorker = onlineWorker;
            } else {
                this.activeWorker = offlineWorker;
            }
        } else {
            // Errors from a worker that already lost the race are ignored.
            if (worker == this.activeWorker) {
                this.errorCode = errorCode;
                if (readyLatch != null) {
                    this.readyLatch.countDown();
                }
            }
        }
    }

    private synchronized boolean isSynthWorker(SynthesizerWorker s) {
        return s == onlineWorker || s == offlineWorker;
    }
}
