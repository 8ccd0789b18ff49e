/*
 * Runs online recognition sessions against a local SpeechServer and checks what its answers make
 * of them. setUp starts a new server and then a client on the Robolectric application. tearDown
 * uninits the SpeechClient singleton and stops the server, so no test reuses another's. The params
 * helper builds one session's settings: Data input with partial results, and audio read from a
 * queue through QueueInputStream. Tests cover two encodings, errors from a rejected start and from
 * bad frames, SnrEndPointer at the end of its audio, and frame-size checks in AsrRecognizer.
 */
package speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.torsazo.speech.OnlineRun;
import com.torsazo.speech.RecognitionTaskType;
import com.torsazo.speech.RecognizerParams;
import com.torsazo.speech.SpeechClient;
import com.torsazo.speech.online.recognizer.OnlineRecognizerFactory.RecognizerType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.server.SpeechServer;

/**
 * The rules under online recognition: what the server's start parameters, frames and result
 * statuses make of a session. Sessions get the parameters SpeechService hands the dispatcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecognitionRulesTest {

    /**
     * A new server for each test, started in setUp and stopped in tearDown.
     */
    private SpeechServer server;

    @Before
    public void setUp() throws Exception {
        server = OnlineRun.startServer();
        OnlineRun.newClient(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // SpeechClient is a singleton that outlives the test, so it is uninit here before the
        // server goes away.
        SpeechClient.getInstance().unInit();
        OnlineRun.stopServer(server);
    }

    /**
     * The caller picks the recognizer type and listener. The listener may be null: errorFor and
     * the ASR test pass null and set a callback instead. Each call builds its own queue and
     * stream, so one params object serves one session only.
     */
    private static RecognizerParams params(RecognizerType type, OnlineRun.Events listener) {
        RecognizerParams params = new RecognizerParams();
        params.listener = listener;
        params.recognizerType = type;
        params.taskType = RecognitionTaskType.ONLINE;
        params.appKey = "sayanswer";
        params.partialResult = true;
        params.inputType = RecognizerParams.InputType.Data;
        // The queue holds the audio buffer from OnlineRun.pcm, then an empty array.
        BlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
        queue.add(OnlineRun.pcm(800, 600, 300));
        queue.add(new byte[0]);
        params.inputStream = new QueueInputStream(queue);
        return params;
    }

    /**
     * One session keeps the default encoding and the other asks for identity through extraParams;
     * both must give the same result.
     */
    @Test
    public void resultsArriveGzippedOrPlain() throws Exception {
        OnlineRun.Events zipped = new OnlineRun.Events();
        new RecognitionDispatcher().start(params(RecognizerType.ONEBOX, zipped));
        OnlineRun.Events plain = new OnlineRun.Events();
        RecognizerParams identity = params(RecognizerType.ONEBOX, plain);
        identity.extraParams.put("Accept-Encoding", "identity");
        new RecognitionDispatcher().start(identity);

        // Both sessions are started before either is awaited, so they run at the same time.
        zipped.await("result");
        plain.await("result");
        // Parsing both with fastjson compares the content, not key order or spacing.
        assertEquals(JSON.parseObject(plain.result), JSON.parseObject(zipped.result));
        // The message argument prints the whole result when the expected text is missing.
        assertTrue(plain.result, plain.result.contains("You made one sound of 600 ms."));
    }

    @Test
    public void serverErrorsReachOnError() throws Exception {
        // A start whose audio type the server does not take.
        OnlineRun.Events events = new OnlineRun.Events();
        RecognizerParams params = params(RecognizerType.ONEBOX, events);
        params.extraParams.put("Content-Type", "audio/L16;rate=16000");
        new RecognitionDispatcher().start(params);
        // After error 0 the test waits 200 ms, so a late result or a second error has time to show
        // up in the log before the check.
        events.await("error 0");
        Thread.sleep(200);
        // The event log is the failure message, so a failing run shows every callback it got.
        assertFalse(events.log.toString(), events.has("result") || events.has("error 1"));

        // Result statuses: frames of another size than the declared quality's (wideband quality 4
        // is 32 bytes), and frames that do not decode.
        assertEquals(5, errorFor(new byte[20]));
        // These 32 bytes match wideband quality 4, so the size check passes and the code comes
        // from decoding alone.
        byte[] corrupt = new byte[32];
        Arrays.fill(corrupt, (byte) 0xff);
        assertEquals(0, errorFor(corrupt));
    }

    /** Sends one pre-encoded frame to the semantic endpoint; the error code it ends with. */
    private static int errorFor(byte[] frame) throws InterruptedException {
        // A null listener: this recognizer reports only through the Outcome callback.
        RecognizerParams params = params(RecognizerType.SEMANTIC, null);
        params.encoded = true;
        params.bandMode = "wb";
        params.quality = 4;
        Outcome outcome = new Outcome();
        params.callback = outcome;
        // The semantic recognizer is driven directly, with no dispatcher in between.
        SemanticRecognizer recognizer = new SemanticRecognizer(params);
        recognizer.start();
        recognizer.writeAudio(frame);
        recognizer.stop();
        // If neither onResult nor onError arrives within 10 seconds, the test fails here rather
        // than hanging.
        assertTrue(outcome.done.await(10, TimeUnit.SECONDS));
        return outcome.code;
    }

    /** The error code a recognizer ends with, -1 for a result. */
    private static class Outcome implements RecognitionCallback {
        /**
         * Count of one: the first onResult or onError releases the waiting test thread.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Written on the recognizer's callback thread and read by the test thread once the latch
         * opens. It stays -1 when onResult comes first.
         */
        volatile int code = -1;

        public void onPartialTranscription(String transcript) {
        }

        public void onFinalTranscription(String transcript) {
        }

        public void onSilence() {
        }

        public void onResult(String result) {
            done.countDown();
        }

        public void onError(int errorCode) {
            // The code is stored before countDown, so the waiter never reads the old -1 after an
            // error.
            code = errorCode;
            done.countDown();
        }

        public void onCancel() {
        }
    }

    @Test
    public void endPointerReturnsTheBytesReadBeforeTheAudioEnds() {
        // 1000 zero bytes, fewer than the 1200 that each read below asks for.
        final ByteArrayInputStream audio = new ByteArrayInputStream(new byte[1000]);
        AudioSource source = new AudioSource() {
            @Override
            public int getSampleRate() {
                return 16000;
            }

            @Override
            public int read() {
                // ByteArrayInputStream returns -1 here once all 1000 bytes are used.
                return audio.read();
            }

            @Override
            public int read(byte[] buffer, int offset, int length) {
                // Returns the bytes copied, or -1 when the array is used up.
                return audio.read(buffer, offset, length);
            }
        };
        // The dispatcher's periods: 60 ms of speech, 1000 ms of silence.
        SnrEndPointer endPointer = new SnrEndPointer(source, null, 60, 1000);
        // One read asks past the end: a whole 640-byte frame and the 360 bytes after it.
        assertEquals(1000, endPointer.read(new byte[1200], 0, 1200));
        // The audio is exhausted, so the second read must report the end with -1.
        assertEquals(-1, endPointer.read(new byte[1200], 0, 1200));
    }

    /**
     * Two whole frames in one write are accepted. A write of one frame plus 60 bytes must throw,
     * with a message naming 320.
     */
    @Test
    public void recognizerTakesWholeWidebandFrames() throws Exception {
        RecognizerParams params = params(RecognizerType.ASR, null);
        params.callback = new Outcome();
        AbstractRecognizer recognizer = new AsrRecognizer(params);
        recognizer.start();
        recognizer.writeAudio(new byte[RecognitionDispatcher.FRAME_BYTES * 2]);
        try {
            recognizer.writeAudio(new byte[RecognitionDispatcher.FRAME_BYTES + 60]);
            // fail throws an AssertionError, which is not a RuntimeException, so the catch below
            // does not swallow it.
            fail("a part frame was taken");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("multiple of 320"));
        }
        // Cancels without waiting for a result, since the Outcome callback is never awaited here.
        recognizer.cancel();
    }
}
