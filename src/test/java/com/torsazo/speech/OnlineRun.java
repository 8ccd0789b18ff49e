package com.torsazo.speech;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.media.AudioRecord;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import stubs.server.SpeechServer;

/**
 * Online recognition as an app runs it: the stand-in speech server behind the settings, a
 * SpeechClient of a new process bound to SpeechService, and audio fed to the microphone. Tests
 * that call {@link #newClient} run with a plain Application (the app's own inits the client).
 */
public final class OnlineRun {

    private OnlineRun() {
    }

    /** Starts the stand-in speech server and points speech.ws.url and speech.http.url at it. */
    public static SpeechServer startServer() throws Exception {
        SpeechServer server = SpeechServer.start();
        // The client takes its server addresses from these properties.
        System.setProperty("speech.ws.url", server.wsUrl());
        System.setProperty("speech.http.url", server.httpUrl());
        return server;
    }

    public static void stopServer(SpeechServer server) {
        server.close();
        // Cleared so a later test cannot reach a closed server.
        System.clearProperty("speech.ws.url");
        System.clearProperty("speech.http.url");
    }

    /**
     * The client of a new process (the sandbox keeps statics between tests), bound and ready, with
     * the default local silence and remote VAD settings.
     */
    public static SpeechClient newClient(Application app) throws Exception {
        // Clears the singleton so getInstance below builds a new client.
        Field instance = SpeechClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SpeechService service = Robolectric.setupService(SpeechService.class);
        service.resume();
        // The bind gets this service's binder, so the client talks to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SpeechService.class), service.onBind(null));
        SpeechClient client = SpeechClient.getInstance();
        client.init(app, "sayanswer");
        client.setRemoteVadParams("", 1000, 5000);
        // Runs the bind, so isReady holds on return.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(client.isReady());
        return client;
    }

    /**
     * 16 kHz 16-bit mono PCM. The pieces are lengths in ms and alternate: quiet (noise of RMS
     * about 23), a 440 Hz tone (RMS about 5700), quiet, ...
     */
    public static byte[] pcm(int... pieces) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A fixed seed gives the same noise on every call.
        Random noise = new Random(7);
        int n = 0;
        for (int p = 0; p < pieces.length; p++) {
            // There are 16 samples per ms at 16 kHz. n runs across pieces, so the tone's phase
            // continues.
            for (int i = 0; i < pieces[p] * 16; i++, n++) {
                // Odd pieces are tone. An amplitude of 8000 gives an RMS of 8000/√2, about 5700.
                // Noise in -40..40 has an RMS of about 23.
                int v = p % 2 == 1 ? (int) (8000 * Math.sin(2 * Math.PI * 440 * n / 16000))
                        : noise.nextInt(81) - 40;
                // Little-endian 16-bit: low byte, then high. write keeps the low 8 bits.
                out.write(v);
                out.write(v >> 8);
            }
        }
        return out.toByteArray();
    }

    /** Every recording from now on hears the given PCM, then quiet for ever. */
    public static void microphone(final byte[] script) {
        // 1000 ms, that is 32000 bytes, repeated after the script.
        final byte[] quiet = pcm(1000);
        // The shadow asks the provider on every read: each recording keeps its own position.
        final Map<AudioRecord, int[]> positions = Collections.synchronizedMap(new WeakHashMap<AudioRecord, int[]>());
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
                // A recording's first read starts at byte 0.
                if (!positions.containsKey(record)) {
                    positions.put(record, new int[1]);
                }
                final int[] position = positions.get(record);
                return new ShadowAudioRecord.AudioRecordSource() {
                    @Override
                    public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                        // position counts bytes and lives across reads, so each read picks up
                        // where the last stopped.
                        for (int i = 0; i < size; i++, position[0]++) {
                            data[offset + i] = position[0] < script.length ? script[position[0]]
                                    : quiet[(position[0] - script.length) % quiet.length];
                        }
                        // Always a full read, never a short one.
                        return size;
                    }
                };
            }
        });
    }

    /** A SpeechClientListener that logs what it hears. */
    public static class Events implements SpeechClientListener {
        /**
         * Callbacks come from threads other than the test's.
         */
        public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
        public volatile int volumes;
        public volatile String result;

        @Override
        public void onError(int pErrorCode) {
            log.add("error " + pErrorCode);
        }

        @Override
        public void onVolume(double pVolume) {
            volumes++;
        }

        @Override
        public void onStartRecord() {
            log.add("record");
        }

        @Override
        public void onPartialTranscription(String pTranscript) {
            log.add("partial " + pTranscript);
        }

        @Override
        public void onFinalTranscription(String pTranscript) {
            log.add("final " + pTranscript);
        }

        @Override
        public void onResult(String resultJson) {
            // Set before the log entry, so a caller that awaited "result" finds it.
            result = resultJson;
            log.add("result");
        }

        @Override
        public void onSpeechDetected() {
            log.add("speech");
        }

        @Override
        public void onNoSpeechDetected() {
            log.add("no speech");
        }

        @Override
        public void onRemoteSilenceDetected() {
            log.add("remote silence");
        }

        @Override
        public void onLocalSilenceDetected() {
            log.add("local silence");
        }

        public boolean has(String event) {
            return log.contains(event);
        }

        /** Waits until the event is logged, at most 20 s. */
        public Events await(String event) throws InterruptedException {
            long deadline = System.currentTimeMillis() + 20000;
            while (!has(event)) {
                // On timeout the failure shows the whole log.
                assertTrue("no \"" + event + "\" in " + log, System.currentTimeMillis() < deadline);
                // Delivers callbacks posted to the main looper, which would not run otherwise.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return this;
        }
    }
}
