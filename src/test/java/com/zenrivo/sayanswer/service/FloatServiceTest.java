/*
 * Drives the floating button that FloatService adds as an overlay, and the voice answer shown in a
 * second overlay, against a speech server shared by the whole class. Before each test the activity
 * is launched and the service started, which leaves the button as the only overlay. microphone
 * installs an audio source that feeds each AudioRecord a PCM script, then repeating quiet, paced
 * to real time. heard turns the bytes fed so far into milliseconds, while the tests tap the button
 * and poll the main looper for the answer or for the reset icon.
 */
package com.zenrivo.sayanswer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsazo.speech.OnlineRun;
import com.zenrivo.sayanswer.App;
import com.zenrivo.sayanswer.AppRun;
import com.zenrivo.sayanswer.ProcessApp;
import com.zenrivo.sayanswer.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import stubs.server.SpeechServer;

/**
 * The floating button and the voice answer, from the launcher activity that starts FloatService,
 * with the stand-in speech server and a microphone that plays PCM in real time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ProcessApp.class)
public class FloatServiceTest {

    /**
     * Started once before the class and stopped after it; errorResetsButton points the speech URL
     * back at it when done.
     */
    private static SpeechServer server;

    /**
     * Keyed by identity so each AudioRecord object gets its own Source and read position; its own
     * lock guards it between the source provider and heard().
     */
    private final Map<AudioRecord, Source> recordings = new IdentityHashMap<AudioRecord, Source>();
    private ImageView button;

    @BeforeClass
    public static void startServer() throws Exception {
        server = OnlineRun.startServer();
    }

    @AfterClass
    public static void stopServer() {
        OnlineRun.stopServer(server);
    }

    @Before
    public void startFromApp() throws Exception {
        AppRun.startConfigServer();
        AppRun.launch(3);
        AppRun.startFloatService();
        // FloatService must have added exactly one overlay window, the floating button, before any
        // test body runs.
        assertEquals(1, overlays().size());
        button = (ImageView) overlays().get(0);
    }

    /** The windows of type overlay, in the order added. */
    private static List<View> overlays() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = new ArrayList<View>();
        for (View view : ((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews()) {
            // Keeps only TYPE_APPLICATION_OVERLAY windows, which leaves out the activity window;
            // index 0 is the button and index 1 is the answer once it shows.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                views.add(view);
            }
        }
        return views;
    }

    /**
     * Every recording from now on hears the PCM, then quiet, at the pace of a real microphone.
     * The host asks for the source on every read, so each recording keeps its own.
     */
    private void microphone(final byte[] script) {
        // Quiet PCM from OnlineRun.pcm, repeated once the script is used up.
        final byte[] quiet = OnlineRun.pcm(1000);
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
                synchronized (recordings) {
                    // The first read of a new recording creates its Source, so its clock and
                    // position start at that read.
                    if (!recordings.containsKey(record)) {
                        recordings.put(record, new Source(script, quiet));
                    }
                    return recordings.get(record);
                }
            }
        });
    }

    private static class Source implements ShadowAudioRecord.AudioRecordSource {
        private final byte[] script;
        private final byte[] quiet;
        /**
         * Moment the Source was created, against which the real-time pace is measured.
         */
        private final long start = System.nanoTime();
        /**
         * Bytes handed out so far; volatile because heard() reads it from the test thread.
         */
        private volatile int position;

        Source(byte[] script, byte[] quiet) {
            this.script = script;
            this.quiet = quiet;
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++, position++) {
                // Past the end of the script, the quiet buffer is cycled with a modulo, so any
                // amount can be read.
                data[offset + i] = position < script.length ? script[position]
                        : quiet[(position - script.length) % quiet.length];
            }
            // 16 kHz 16-bit: 32 bytes a millisecond.
            long wait = position / 32 - (System.nanoTime() - start) / 1000000;
            try {
                Thread.sleep(Math.max(0, wait));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Always fills and returns the whole request, never a short read.
            return size;
        }
    }

    /** Milliseconds of audio the microphone has given its recordings. */
    private int heard() {
        synchronized (recordings) {
            int bytes = 0;
            for (Source source : recordings.values()) {
                bytes += source.position;
            }
            // Sums the positions of all recordings and divides by 32 bytes a millisecond, so 64000
            // bytes gives 2000 ms.
            return bytes / 32;
        }
    }

    private void touch(int action, float x, float y) {
        // Down time, event time and meta state are all 0; the event is recycled after dispatch
        // because MotionEvent objects are pooled.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        button.dispatchTouchEvent(event);
        event.recycle();
    }

    private void tap() {
        // Down and up at the same point, with no movement between them.
        touch(MotionEvent.ACTION_DOWN, 20, 200);
        touch(MotionEvent.ACTION_UP, 20, 200);
    }

    private int image() {
        // The mipmap resource id that the button's current drawable was created from; it tells the
        // start icon from the stop icon.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** Runs the main looper until the answer overlay shows the text, at most 20 s. */
    private View awaitAnswer(String text) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            List<View> views = overlays();
            // Until a second overlay exists, shown is null, which never equals text, and a failing
            // assertion reports the last text seen.
            String shown = views.size() < 2 ? null : ((TextView) views.get(1).findViewById(R.id.tv_desc)).getText().toString();
            if (text.equals(shown)) {
                return views.get(1);
            }
            assertTrue("answer " + shown, System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    @Test
    public void buttonDragsAndTapStartsAndStopsRecognition() throws Exception {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        // The button starts at the left edge, a third of the way down the screen height.
        assertEquals(0, params.x);
        assertEquals(App.instance.height / 3, params.y);
        touch(MotionEvent.ACTION_DOWN, 10, 100);
        touch(MotionEvent.ACTION_MOVE, 60, 180);
        touch(MotionEvent.ACTION_UP, 60, 180);
        // The move from (10,100) to (60,180) is 50 right and 80 down, so the window's x and y must
        // shift by exactly that.
        assertEquals(50, params.x);
        assertEquals(App.instance.height / 3 + 80, params.y);
        assertEquals(R.mipmap.ic_start_recoder, image());
        // No AudioRecord exists before the first tap.
        assertEquals(0, recordings.size());

        // A long sound: the recording goes on until the second tap.
        microphone(OnlineRun.pcm(1000, 60000));
        tap();
        assertEquals(R.mipmap.ic_stop_recoder, image());
        // Tap again once the microphone has heard 2 s.
        long deadline = System.currentTimeMillis() + 10000;
        // Waits for 2000 ms of audio as counted by heard(), for at most 10 s, running the main
        // looper meanwhile.
        while (heard() < 2000 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        tap();
        assertEquals(R.mipmap.ic_start_recoder, image());
        // The stopped recording still brings its answer, and the button stays stopped.
        deadline = System.currentTimeMillis() + 20000;
        // The answer is the second overlay; waits up to 20 s for it.
        while (overlays().size() < 2 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        String answer = ((TextView) overlays().get(1).findViewById(R.id.tv_desc)).getText().toString();
        assertTrue(answer, answer.startsWith("You made one sound of "));
        assertEquals(R.mipmap.ic_start_recoder, image());
        // The start tap and the stop tap together made only one recording.
        assertEquals(1, recordings.size());
    }

    @Test
    public void spokenQuestionShowsAnswerAndCloseRemovesIt() throws Exception {
        // Each round sets a fresh script before tapping; recordings already made keep their old
        // Source because sources are cached per AudioRecord.
        microphone(OnlineRun.pcm(1000, 600, 1500));
        tap();
        awaitAnswer("You made one sound of 600 ms.\n");
        // Once the answer has arrived, the button is back on the start icon without a second tap.
        assertEquals(R.mipmap.ic_start_recoder, image());

        microphone(OnlineRun.pcm(1000, 600, 400, 400, 1500));
        tap();
        awaitAnswer("sound 1:600 ms\nsound 2:400 ms\n");

        microphone(OnlineRun.pcm(1000, 400, 400, 400, 400, 400, 1500));
        tap();
        View answer = awaitAnswer("You made 3 sounds, 1200 ms in all.");
        assertEquals(R.mipmap.ic_start_recoder, image());

        // Closing the answer removes its window and leaves only the button.
        answer.findViewById(R.id.ic_close).performClick();
        assertEquals(1, overlays().size());
        assertFalse(overlays().contains(answer));
    }

    @Test
    public void errorResetsButton() throws Exception {
        // Binds a loopback port chosen by the system and closes it, so that port most likely has
        // no listener and the speech connection fails.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        System.setProperty("speech.ws.url", "ws://127.0.0.1:" + closed.getLocalPort());
        try {
            microphone(OnlineRun.pcm(1000, 600, 1500));
            tap();
            assertEquals(R.mipmap.ic_stop_recoder, image());
            long deadline = System.currentTimeMillis() + 20000;
            // Polls for up to 20 s until the button returns to the start icon; no answer overlay
            // may appear.
            while (image() != R.mipmap.ic_start_recoder && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertEquals(R.mipmap.ic_start_recoder, image());
            assertEquals(1, overlays().size());
        } finally {
            // Restores the speech URL so later tests reach the shared server.
            System.setProperty("speech.ws.url", server.wsUrl());
        }
    }
}
