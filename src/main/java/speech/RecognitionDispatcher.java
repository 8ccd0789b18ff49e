package speech;

import android.os.Process;

import com.torsazo.speech.ErrorCode;
import com.torsazo.speech.RecognizerParams;
import com.torsazo.speech.SpeechClientListener;
import com.torsazo.speech.SpeechService;
import com.torsazo.speech.online.recognizer.OnlineRecognizerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs SpeechService's recognition sessions, one at a time: makes the session's recognizer, reads
 * the audio in whole frames on a thread of its own, writes them to the recognizer and tells the
 * session's SpeechClientListener what happens. start, stop and cancel come in order from the
 * service's thread; a start while a session still runs cancels that session.
 */
public class RecognitionDispatcher {
    private static final String TAG = "[SpeechSDK]RecognitionDispatcher";

    /**
     * 20 ms of 16 kHz mono 16-bit PCM: 320 samples, one Speex wideband frame.
     */
    static final int FRAME_BYTES = 640;

    /**
     * SnrEndPointer's own defaults: 3 frames of speech start the speech, 50 silent frames end it.
     */
    private static final int SPEECH_PERIOD_MS = 60;
    /**
     * At 20 ms a frame, 60 / 20 = 3 frames and 1000 / 20 = 50 frames.
     */
    private static final int SILENCE_PERIOD_MS = 1000;

    /**
     * Each session's reader gets a thread at urgent audio priority; an idle thread can be reused
     * by a later session.
     */
    private final ExecutorService readers = Executors.newCachedThreadPool(
            new NamedThreadFactory("record", Process.THREAD_PRIORITY_URGENT_AUDIO));
    private Session session;

    public synchronized void start(RecognizerParams params) {
        if (session != null) {
            // The old session is cancelled before the new one's recognizer is made, so two never
            // run at once.
            session.finish(true);
        }
        session = new Session(params);
        session.start();
    }

    /**
     * Ends the audio; the recognizer still delivers its result.
     */
    public synchronized void stop() {
        if (session != null) {
            session.finish(false);
        }
    }

    /**
     * Ends the session with no result.
     */
    public synchronized void cancel() {
        if (session != null) {
            session.finish(true);
        }
    }

    /**
     * Hands back the control over the component the task stands for.
     */
    public void process(HotwordControl task) {
        task.release();
    }

    /**
     * The recognizer for a session, picked by its parameters. OFFLINE and CONTACT tasks run the
     * offline recognizer on the general or the contacts model; onebox runs mixed with the offline
     * one when offline is on, that is when SpeechService has loaded the general model.
     */
    RecognitionControl createRecognizer(RecognizerParams params) {
        OfflineModelManager models = OfflineModelManager.getInstance();
        com.torsazo.speech.RecognitionTaskType task = params.taskType;
        // This writes params.recognizerName, so the caller's params are changed too.
        if (task == com.torsazo.speech.RecognitionTaskType.OFFLINE
                || task == com.torsazo.speech.RecognitionTaskType.CONTACT) {
            params.recognizerName = task == com.torsazo.speech.RecognitionTaskType.CONTACT
                    ? models.getContactRecognizerName() : models.getGeneralRecognizerName();
            return new OfflineRecognizer(new DefaultRecognizerFactory(), params);
        }
        if (params.recognizerType == OnlineRecognizerFactory.RecognizerType.ONEBOX
                && models.hasModel(models.getGeneralRecognizerName())) {
            params.recognizerName = models.getGeneralRecognizerName();
            return new TorsazoMixRecognizer(params);
        }
        return OnlineRecognizerFactory.create(params.recognizerType, params);
    }

    /**
     * Fills the frame from the stream; false at the end of the audio, where a last part frame is
     * dropped.
     */
    private static boolean readFrame(InputStream in, byte[] frame) throws IOException {
        int total = 0;
        while (total < frame.length) {
            // A read may return fewer bytes than asked, so this loops until the frame is full.
            int n = in.read(frame, total, frame.length - total);
            if (n < 0) {
                return false;
            }
            total += n;
        }
        return true;
    }

    /**
     * A caller's PCM stream, taken as 16 kHz mono 16-bit like the microphone.
     */
    private static class StreamSource extends AudioSource {
        private final InputStream in;

        StreamSource(InputStream in) {
            this.in = in;
        }

        @Override
        public int getSampleRate() {
            return 16000;
        }

        @Override
        public int read() throws IOException {
            return in.read();
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            return in.read(buffer, offset, length);
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }

    /**
     * One session. Recognizer events arrive on the connection's threads and only set flags there;
     * the recognizer itself is driven from the service's thread and the reading thread.
     */
    private class Session implements RecognitionCallback, EndPointListener, Runnable {
        private final RecognizerParams params;
        private final SpeechClientListener listener;
        private final RecognitionControl recognizer;
        /**
         * Set once stop or cancel has been sent, or the recognizer has ended by itself.
         */
        private final AtomicBoolean ended = new AtomicBoolean(false);
        private volatile boolean reading = true;
        private AudioSource source;

        Session(RecognizerParams params) {
            this.params = params;
            this.listener = params.listener;
            // This is set before createRecognizer, so the recognizer can report to this session
            // from its first call.
            params.callback = this;
            recognizer = createRecognizer(params);
        }

        void start() {
            recognizer.start();
            // A start that failed has already reported its error.
            if (ended.get()) {
                return;
            }
            try {
                source = params.inputType == RecognizerParams.InputType.Data
                        ? new StreamSource(params.inputStream) : AudioSourceFactory.createDefault();
            } catch (IllegalStateException e) {
                Logger.error(TAG, "Cannot record", e);
                // The recognizer is cancelled before the client hears of the failure.
                finish(true);
                listener.onError(ErrorCode.AUDIO_ERROR);
                return;
            }
            // Local silence is on unless the client paused the service (enableLocalSilence).
            if (!SpeechService.isPaused()) {
                // End of speech and no speech then come back through this session's
                // EndPointListener methods.
                source = new SnrEndPointer(source, this, SPEECH_PERIOD_MS, SILENCE_PERIOD_MS);
            }
            listener.onStartRecord();
            // Reading begins only after the client has been told that recording started.
            readers.execute(this);
        }

        /**
         * Stops reading, then sends the recognizer stop (cancel) unless the session already ended.
         */
        void finish(boolean cancel) {
            // Cleared first, so the reading thread stops at its next frame check.
            reading = false;
            // The stop or cancel goes out at most once, whichever of the service thread, the
            // reader or the recognizer's own end comes first.
            if (ended.compareAndSet(false, true)) {
                if (cancel) {
                    recognizer.cancel();
                } else {
                    recognizer.stop();
                }
            }
        }

        @Override
        public void run() {
            byte[] frame = new byte[FRAME_BYTES];
            try {
                // The flag is checked before each frame, so silence, a result or finish ends the
                // loop after at most the frame in hand.
                while (reading && readFrame(source, frame)) {
                    float rms = AudioUtils.computeRms(frame, 0, frame.length);
                    listener.onVolume(AudioUtils.updatePowerDb(
                            (float) (20 * Math.log10(Math.max(1f, rms)))));
                    recognizer.writeAudio(frame);
                }
            } catch (IOException e) {
                Logger.error(TAG, "Audio read failed", e);
            } finally {
                try {
                    // Closing in finally releases the microphone or the caller's stream on every
                    // exit, exceptions included.
                    source.close();
                } catch (IOException e) {
                    Logger.warn(TAG, "Audio close failed", e);
                }
            }
            // End of speech or of the audio: the recognizer finishes with what it has.
            finish(false);
        }

        @Override
        public void onBeginningOfSpeech() {
            listener.onSpeechDetected();
        }

        @Override
        public void onEndOfSpeech() {
            reading = false;
            listener.onLocalSilenceDetected();
        }

        @Override
        public void onNoSpeechDetected() {
            reading = false;
            listener.onNoSpeechDetected();
        }

        @Override
        public void onPartialTranscription(String transcript) {
            listener.onPartialTranscription(transcript);
        }

        @Override
        public void onFinalTranscription(String transcript) {
            listener.onFinalTranscription(transcript);
        }

        @Override
        public void onSilence() {
            reading = false;
            listener.onRemoteSilenceDetected();
        }

        @Override
        public void onResult(String result) {
            // A later stop or cancel then sends nothing to a recognizer that has already finished.
            ended.set(true);
            reading = false;
            listener.onResult(result);
        }

        @Override
        public void onError(int errorCode) {
            ended.set(true);
            reading = false;
            listener.onError(errorCode);
        }

        @Override
        public void onCancel() {
            // Unlike a result or an error, a cancel leaves ended as it is; only reading stops.
            reading = false;
        }
    }
}
