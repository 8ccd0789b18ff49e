/*
 * Plays TTS requests of each type through SpeechClient and measures the PCM the player writes to
 * AudioTrack, with the network switched on or off and the HTTP speech server up or down. setUp
 * starts the server, adds a listener that sums every written byte into pcmBytes, resets the
 * SpeechClient and TTSPlayer singletons, binds SpeechService and waits for its offline TTS folder.
 * play() resets that counter, starts one request, waits for onDone and copies the count into a
 * Heard, so requests have to run one at a time. Expected byte counts are the text length times
 * PCM_PER_CHAR, plus TAIL.
 */
package com.torsazo.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.TextUtils;

import com.torsazo.speech.tts.TTSRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import speech.TTSPlayer;
import stubs.server.SpeechServer;

/**
 * Speech synthesis through SpeechClient.startTTS / stopTTS, played through AudioTrack, by a
 * client with offline mode on. The application is a plain one, so only the test inits the client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpeechClientTtsTest {
    /** Both stand-in engines speak 0.1 s of 16 kHz 16-bit PCM per character. */
    private static final int PCM_PER_CHAR = 3200;
    /** The player ends each finished utterance with 0.2 s of silence. */
    private static final int TAIL = 6400;

    private Application app;
    private SpeechServer server;
    /**
     * One counter for every AudioTrack write in the test; play() sets it back to zero before each
     * request.
     */
    private final AtomicInteger pcmBytes = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server is started before init, so speech.http.url is already set when the client and
        // service come up.
        startServer();
        // This listener stays registered for the whole test and counts bytes from every track,
        // including those of requests started elsewhere.
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack track, byte[] audio, AudioFormat format) {
                pcmBytes.addAndGet(audio.length);
            }
        });
        // The sandbox keeps statics between tests: start with the singletons of a new process.
        for (Class<?> c : new Class<?>[]{SpeechClient.class, TTSPlayer.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        SpeechService service = Robolectric.setupService(SpeechService.class);
        // The service is registered before init, so the idle on the following line can deliver the
        // bind.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SpeechService.class), service.onBind(null));
        SpeechClient.getInstance().initInternal(app, "test_key", true, true);
        shadowOf(Looper.getMainLooper()).idle();
        // SpeechService sets up the offline engine on its init thread; its config folder shows it.
        File ttsConfig = new File(app.getFilesDir(), "tts_config");
        // Up to 200 waits of 50 ms each, so about 10 s before the setup is declared failed.
        for (int i = 0; i < 200 && !ttsConfig.isDirectory(); i++) {
            Thread.sleep(50);
        }
        assertTrue("offline TTS set up", ttsConfig.isDirectory());
    }

    @After
    public void tearDown() {
        SpeechClient.getInstance().unInit();
        // The idle delivers what unInit posts to the main looper before the server goes away;
        // stopServer tolerates a server that a test already stopped.
        shadowOf(Looper.getMainLooper()).idle();
        stopServer();
        System.clearProperty("speech.http.url");
    }

    @Test
    public void playsEachTypeAndStops() throws Exception {
        // Each case is {type, network connected, text}; the text length fixes the expected PCM.
        Object[][] cases = {
                {TTSRequest.TYPE.ONLINE, true, "online speech"},
                {TTSRequest.TYPE.OFFLINE, true, "offline"},
                {TTSRequest.TYPE.MIX, true, "mixed synthesis"},
                {TTSRequest.TYPE.ONLINE_ROLLBACK, true, "rollback online"},
                {TTSRequest.TYPE.ONLINE_ROLLBACK, false, "rollback"},
        };
        for (Object[] c : cases) {
            setNetwork((Boolean) c[1]);
            String text = (String) c[2];
            Heard heard = play((TTSRequest.TYPE) c[0], text, false);
            // The events are sorted, so "done start" holds whichever of the two callbacks came
            // first.
            assertEquals(c[0] + " " + c[1], "done start", heard.events());
            // For "online speech", 13 characters give 13 * 3200 + 6400 = 48000 bytes.
            assertEquals(c[0] + " " + c[1], text.length() * PCM_PER_CHAR + TAIL, heard.pcm);
        }

        // stopTTS on the first audio ends the utterance early.
        setNetwork(true);
        Heard stopped = play(TTSRequest.TYPE.ONLINE, "a long sentence to be cut short", true);
        assertEquals("done start", stopped.events());
        // The text has 31 characters, so fewer than 31 * PCM_PER_CHAR bytes means playback stopped
        // before the whole text was spoken.
        assertTrue(stopped.pcm < 31 * PCM_PER_CHAR);

        // ONLINE needs the network.
        setNetwork(false);
        Heard error = play(TTSRequest.TYPE.ONLINE, "no network", false);
        assertEquals("done error-6", error.events());
        // Without a network the ONLINE request reports error 6 and writes no audio at all.
        assertEquals(0, error.pcm);
    }

    @Test
    public void playRightAfterStopLeavesBothRequestsWhole() throws Exception {
        setNetwork(true);
        // "next" has 4 characters, so played whole it writes 4 * 3200 + 6400 = 19200 bytes.
        final TTSRequest next = new TTSRequest("next");
        next.setType(TTSRequest.TYPE.ONLINE);
        final Heard second = new Heard();
        final AtomicInteger secondPcm = new AtomicInteger();
        // On the first audio of the first request, still on its playback thread: stop, then play.
        ShadowAudioTrack.OnAudioDataWrittenListener restarter = new ShadowAudioTrack.OnAudioDataWrittenListener() {
            // The track of the first write belongs to the first request; bytes written to any
            // other track are counted as the second request's.
            private AudioTrack first;

            @Override
            public void onAudioDataWritten(AudioTrack track, byte[] audio, AudioFormat format) {
                if (first == null) {
                    first = track;
                    // Called from inside the audio callback, so stop and the new play happen on
                    // the first request's playback thread, in the middle of a write.
                    TTSPlayer.getInstance(app).stop();
                    TTSPlayer.getInstance(app).play(next, second.listener);
                } else if (track != first) {
                    secondPcm.addAndGet(audio.length);
                }
            }
        };
        ShadowAudioTrack.addAudioDataListener(restarter);
        // stopOnAudio is false because the restarter already stops the first request on its first
        // audio.
        Heard stopped = play(TTSRequest.TYPE.ONLINE, "a long sentence to be cut short", false);
        // play() waits only for the first request, so the second one's onDone is awaited here.
        assertTrue(second.done.await(20, TimeUnit.SECONDS));
        ShadowAudioTrack.removeAudioDataListener(restarter);
        assertEquals("done start", stopped.events());
        assertEquals("done start", second.events());
        // The second request must be spoken whole, with no bytes lost to the stop of the first.
        assertEquals(4 * PCM_PER_CHAR + TAIL, secondPcm.get());
    }

    @Test
    public void errorAndFallbackRules() throws Exception {
        // {type, network, speech server up, text, what the listener hears, characters spoken}
        Object[][] cases = {
                // Empty text: the server answers an error, the offline engine returns nothing, and
                // MIX reports the failure of its second worker.
                {TTSRequest.TYPE.ONLINE, true, true, "", "done error-3", -1},
                {TTSRequest.TYPE.OFFLINE, true, true, "", "done error-3 start", -1},
                {TTSRequest.TYPE.MIX, true, true, "", "done error-3 start", -1},
                // Server down: the online engine fails with the network error, MIX and the
                // rollback without network speak offline.
                {TTSRequest.TYPE.ONLINE, true, false, "server down", "done error-6", -1},
                {TTSRequest.TYPE.ONLINE_ROLLBACK, true, false, "server down", "done error-6", -1},
                {TTSRequest.TYPE.ONLINE_ROLLBACK, false, false, "server down", "done start", 11},
                {TTSRequest.TYPE.MIX, true, false, "server down", "done start", 11},
        };
        // Each Heard is kept so the events can be checked once more after every case has run.
        List<Heard> heards = new ArrayList<Heard>();
        for (Object[] c : cases) {
            setNetwork((Boolean) c[1]);
            // The server is never restarted in the loop, so every case after the first server-down
            // case also runs with the server down; the cases are ordered for that.
            if (!(Boolean) c[2]) {
                stopServer();
            }
            Heard heard = play((TTSRequest.TYPE) c[0], (String) c[3], false);
            heards.add(heard);
            String name = c[0] + " network=" + c[1] + " server=" + c[2];
            assertEquals(name, c[4], heard.events());
            if ((Integer) c[5] < 0) {
                // -1 means no characters are spoken, so at most the TAIL of silence may be
                // written.
                assertTrue(name, heard.pcm <= TAIL);
            } else {
                // For "server down", 11 characters give 11 * 3200 + 6400 = 41600 bytes.
                assertEquals(name, (Integer) c[5] * PCM_PER_CHAR + TAIL, heard.pcm);
            }
        }
        // Each request ends once: no late second onDone.
        for (int i = 0; i < cases.length; i++) {
            // A late callback from an earlier request would change its event string, so equality
            // here shows each request ended only once.
            assertEquals(cases[i][4], heards.get(i).events());
        }
    }

    private static class Heard {
        /**
         * Callbacks come from the synthesis and playback threads, so the list is synchronized.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Counted down on onDone only, which is what play() and the second request's wait block
         * on.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Set by play() from pcmBytes once onDone has arrived.
         */
        int pcm;
        final TTSListener listener = new TTSListener() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onDone() {
                events.add("done");
                // The event is added before the latch is released, so a waiter that wakes up
                // already sees "done" in the list.
                done.countDown();
            }

            @Override
            public void onError(int errorId) {
                events.add("error" + errorId);
            }
        };

        /** What the listener heard, sorted: onStart is posted to the playback thread, so it may
         * come after an error reported from the synthesis thread. */
        String events() {
            // The sort is done on a copy, so callbacks that come in meanwhile do not disturb it.
            List<String> sorted = new ArrayList<String>(events);
            Collections.sort(sorted);
            return TextUtils.join(" ", sorted);
        }
    }

    private Heard play(TTSRequest.TYPE type, String text, final boolean stopOnAudio) throws Exception {
        TTSRequest request = new TTSRequest(text);
        request.setType(type);

        final Heard heard = new Heard();
        // The counter is reset before starting, so bytes from an earlier request cannot be counted
        // in this one.
        pcmBytes.set(0);
        // Registered only for stopOnAudio runs; it calls stopTTS on every write it sees, not just
        // the first.
        ShadowAudioTrack.OnAudioDataWrittenListener stopper = new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack track, byte[] audio, AudioFormat format) {
                SpeechClient.getInstance().stopTTS();
            }
        };
        if (stopOnAudio) {
            ShadowAudioTrack.addAudioDataListener(stopper);
        }
        // startTTS returns without waiting; the latch wait below is what blocks until onDone, for
        // at most 20 s.
        SpeechClient.getInstance().startTTS(request, heard.listener);
        assertTrue(type + " done", heard.done.await(20, TimeUnit.SECONDS));
        // The stopper is removed before the next request, so it cannot stop that request as well.
        ShadowAudioTrack.removeAudioDataListener(stopper);
        // Read only after onDone, so the count includes the trailing TAIL silence.
        heard.pcm = pcmBytes.get();
        return heard;
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for no connection, which ONLINE requests need.
        shadowOf(cm).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    private void startServer() throws Exception {
        server = SpeechServer.start();
        System.setProperty("speech.http.url", server.httpUrl());
    }

    private void stopServer() {
        // The null check makes a second stop harmless, whether it comes from errorAndFallbackRules
        // or from tearDown.
        if (server != null) {
            server.close();
            server = null;
        }
    }
}
