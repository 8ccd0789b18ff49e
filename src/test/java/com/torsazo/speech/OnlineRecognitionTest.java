/*
 * Runs each recognition kind (asr, voice input, semantic, onebox) through SpeechClient, first from
 * the microphone and then from a queue of PCM chunks, and checks the event log that
 * OnlineRun.Events records. Each test gets a newly started speech server and a newly bound client.
 * The shared recognize helper does both runs for the four result tests. The other tests cover stop
 * against cancel, remote and local silence, session settings and a server that cannot be reached.
 */
package com.torsazo.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.speech.location.SpeechLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import speech.GeoPoint;
import stubs.server.SpeechServer;

/**
 * Online recognition through SpeechClient's public calls, from the microphone and from a
 * queue, against the stand-in speech server. The audio is one 600 ms tone after 800 ms of quiet;
 * the server's transcript names each sound it hears with its length.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OnlineRecognitionTest {
    /**
     * Every listener, start, stop and setting in this class uses this one session name, and each
     * run registers a new Events for it before starting.
     */
    private static final String SESSION = "test";

    private SpeechServer server;
    private SpeechClient client;

    @Before
    public void setUp() throws Exception {
        // The server starts first because startServer sets speech.ws.url and speech.http.url
        // before the client is created.
        server = OnlineRun.startServer();
        client = OnlineRun.newClient(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // The client is un-inited before the server closes, and stopServer then clears both URL
        // properties, including the ws URL that unreachableServerReachesOnError overrides.
        client.unInit();
        OnlineRun.stopServer(server);
    }

    private OnlineRun.Events listen() {
        // A new Events for each run keeps its log empty at the start, so events from an earlier
        // run cannot satisfy await.
        OnlineRun.Events events = new OnlineRun.Events();
        client.setClientListener(SESSION, events);
        return events;
    }

    private void start(String kind, BlockingQueue<byte[]> queue) {
        // Any kind other than asr, voice and semantic falls through to onebox, whose queue variant
        // takes null as its middle argument.
        if (kind.equals("asr")) {
            if (queue == null) client.startAsrRecognizer(SESSION); else client.startAsrRecognizerWithQueue(SESSION, queue);
        } else if (kind.equals("voice")) {
            if (queue == null) client.startVoiceInput(SESSION); else client.startVoiceInputWithQueue(SESSION, queue);
        } else if (kind.equals("semantic")) {
            if (queue == null) client.startSemanticRecognizer(SESSION); else client.startSemanticRecognizerWithQueue(SESSION, queue);
        } else {
            if (queue == null) client.startOneboxRecognizer(SESSION); else client.startOneboxRecognizerWithQueue(SESSION, null, queue);
        }
    }

    /** The PCM in chunks of 1000 bytes, which are no whole frames; no end marker. */
    private static BlockingQueue<byte[]> queue(byte[] pcm) {
        BlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
        for (int i = 0; i < pcm.length; i += 1000) {
            // Math.min keeps the last chunk short: pcm(800, 600, 300) is 1700 ms, or 54400 bytes,
            // giving 54 chunks of 1000 bytes and one of 400.
            queue.add(Arrays.copyOfRange(pcm, i, Math.min(pcm.length, i + 1000)));
        }
        return queue;
    }

    /**
     * Runs the kind from the microphone (ended by local silence) and from a queue (ended by its
     * end marker); returns both listeners once each has heard the last event.
     */
    private OnlineRun.Events[] recognize(String kind, String last) throws Exception {
        // Remote silence is off, so the microphone run can only end by local silence, which the
        // order check below depends on.
        client.enableRemoteSilence(false);
        // The script is 800 ms of quiet and a 600 ms tone; after it, microphone() feeds quiet for
        // ever.
        OnlineRun.microphone(OnlineRun.pcm(800, 600));
        OnlineRun.Events mic = listen();
        start(kind, null);
        mic.await(last);
        assertEquals("record", mic.log.get(0));
        assertTrue(mic.log.toString(), mic.log.indexOf("speech") < mic.log.indexOf("local silence"));
        // Volume callbacks are only counted, not logged, so this is the one check that they
        // arrived.
        assertTrue(mic.volumes > 0);

        OnlineRun.Events fed = listen();
        // The queued audio carries 300 ms of quiet after the tone, and the empty array added next
        // is the end marker.
        BlockingQueue<byte[]> queue = queue(OnlineRun.pcm(800, 600, 300));
        queue.add(new byte[0]);
        start(kind, queue);
        fed.await(last);
        // Neither the microphone run nor the queued run may log any error.
        for (OnlineRun.Events events : new OnlineRun.Events[]{mic, fed}) {
            assertFalse(events.log.toString(), events.log.toString().contains("error"));
        }
        return new OnlineRun.Events[]{mic, fed};
    }

    @Test
    public void asrGivesTranscription() throws Exception {
        for (OnlineRun.Events events : recognize("asr", "final sound 600 ms")) {
            // Both runs must also have reported the tone as a partial transcription before the
            // final one.
            assertTrue(events.log.toString(), events.has("partial sound 600 ms"));
        }
    }

    @Test
    public void voiceInputGivesDictation() throws Exception {
        // Dictation differs from plain asr only in the final text: capitalised and ending with a
        // full stop.
        recognize("voice", "final Sound 600 ms.");
    }

    @Test
    public void semanticGivesResult() throws Exception {
        for (OnlineRun.Events events : recognize("semantic", "result")) {
            assertTrue(events.log.toString(), events.has("final sound 600 ms"));
            // The slot duration must match the 600 ms tone that both runs contain.
            JSONObject slots = JSON.parseObject(events.result).getJSONObject("semantic").getJSONObject("slots");
            assertEquals(600, slots.getIntValue("duration_ms"));
        }
    }

    @Test
    public void oneboxGivesAnswerForTheSessionSettings() throws Exception {
        // Commas in the text fields of a location survive serialize and parse.
        SpeechLocation place = new SpeechLocation();
        place.setAddress("Gate 2, Main Street 1");
        place.setCity("Wuhan, Hubei");
        place.setCoordinates(GeoPoint.create(30.5, 114.2));
        // The serialize and parse round trip must keep the commas inside the address and city text
        // intact.
        SpeechLocation parsed = SpeechLocation.parse(place.serialize());
        assertEquals("Gate 2, Main Street 1", parsed.getAddress());
        assertEquals(114.2, parsed.getCoordinates().getLongitude(), 0);

        // The test expects the third comma-separated field of this string to come back as
        // device_address in the result's request.
        client.setLocationString(SESSION, "map,1,Main Street 1,City,District,Street,30.5,114.2");
        QaControlParam qa = new QaControlParam();
        qa.type = "quiz";
        qa.data = "question";
        client.setQaControlParam(SESSION, qa);
        // Both the microphone run and the queued run must carry the location and the QA settings
        // into their results.
        for (OnlineRun.Events events : recognize("onebox", "result")) {
            JSONObject result = JSON.parseObject(events.result);
            assertEquals("You made one sound of 600 ms.",
                    result.getJSONObject("clientData").getJSONObject("data").getJSONObject("params").getString("information"));
            JSONObject request = result.getJSONObject("request");
            assertEquals("Main Street 1", request.getString("device_address"));
            assertEquals("quiz", request.getJSONObject("qa_control_param").getString("type"));
        }
    }

    @Test
    public void stopEndsWithResultCancelWithNone() throws Exception {
        byte[] pcm = OnlineRun.pcm(800, 600, 300);
        OnlineRun.Events stopped = listen();
        BlockingQueue<byte[]> first = queue(pcm);
        // This queue has no end marker, so the run cannot end from the audio alone; stopRecognizer
        // is what ends it.
        client.startOneboxRecognizerWithQueue(SESSION, null, first);
        stopped.await("partial sound 600 ms");
        client.stopRecognizer(SESSION);
        stopped.await("result");

        OnlineRun.Events canceled = listen();
        BlockingQueue<byte[]> second = queue(pcm);
        client.startOneboxRecognizerWithQueue(SESSION, null, second);
        canceled.await("partial sound 600 ms");
        client.cancelReconizer(SESSION);
        // After cancel the log is given 500 ms in which no further event may arrive; it must hold
        // exactly the three events heard before cancel.
        Thread.sleep(500);
        assertEquals(Arrays.asList("record", "speech", "partial sound 600 ms"), canceled.log);
        // Both queues lacked an end marker until after the checks, so only stop and cancel could
        // have ended those runs.
        first.add(new byte[0]);
        second.add(new byte[0]);
    }

    @Test
    public void silenceAndNoSpeechAreReported() throws Exception {
        // Remote: the server hears 400 ms of quiet after the sound (setRemoteVadParams) and ends.
        client.enableLocalSilence(false);
        // The 600 ms of quiet after the tone exceeds the 400 ms remote window, so the server ends
        // the utterance itself.
        client.setRemoteVadParams(SESSION, 400, 5000);
        OnlineRun.Events remote = listen();
        BlockingQueue<byte[]> queue = queue(OnlineRun.pcm(800, 600, 600));
        client.startAsrRecognizerWithQueue(SESSION, queue);
        remote.await("final sound 600 ms");
        assertTrue(remote.log.toString(), remote.has("remote silence"));
        // With local silence off, no local speech event is expected, only the remote silence.
        assertFalse(remote.has("speech"));
        // The end marker goes in only after the final result, so the run above could not have been
        // ended by the queue.
        queue.add(new byte[0]);

        // Local, with no speech: the end pointer gives up after 4 s; the server heard nothing.
        client.enableLocalSilence(true);
        client.setRemoteVadParams(SESSION, 1000, 5000);
        // pcm(0) is an empty script, so this recording hears nothing but quiet.
        OnlineRun.microphone(OnlineRun.pcm(0));
        OnlineRun.Events none = listen();
        client.startOneboxRecognizer(SESSION);
        none.await("error 4");
        // Code 4 is "No speech heard" in the descriptions that SpeechClientTest checks.
        assertEquals(Arrays.asList("record", "no speech", "error 4"), none.log);
    }

    @Test
    public void unreachableServerReachesOnError() throws Exception {
        // Binding port 0 takes a free port, and closing it at once leaves nothing listening there.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("speech.ws.url", "ws://127.0.0.1:" + closed.getLocalPort());
        OnlineRun.microphone(OnlineRun.pcm(800, 600));
        OnlineRun.Events events = listen();
        client.startSemanticRecognizer(SESSION);
        events.await("error 1");
        // Code 1 is "Network error"; not even onStartRecord is logged before it.
        assertEquals(Arrays.asList("error 1"), events.log);
    }
}
