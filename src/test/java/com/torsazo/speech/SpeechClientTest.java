/*
 * Checks SpeechClient's binding lifecycle in a new process for each test. Calls made before the
 * bind is delivered are queued and must run in order once the main looper is idled, and each step
 * broadcasts a state change. A refused bind leaves the client failed for good. newProcess clears
 * the singleton and makes binds create the real SpeechService, and tearDown clears that property
 * again.
 */
package com.torsazo.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The client lifecycle through SpeechClient's public calls. The application is a plain one, so
 * only the test inits the client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpeechClientTest {

    private Application app;
    private SpeechClient client;

    @Before
    public void newProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The sandbox keeps statics between tests: each test gets the client of a new process.
        Field instance = SpeechClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        client = SpeechClient.getInstance();
        // As on a device, a bind creates the real service and an unbind does not call
        // onServiceDisconnected.
        System.setProperty("robolectric.bindRealServices", "true");
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
    }

    /** The states broadcast so far, in order. */
    private List<Integer> states() {
        // Only the state-change broadcasts are kept; 99 marks one whose intent lacks the state
        // extra.
        List<Integer> states = new ArrayList<Integer>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.torsazo.streaming.speechclient.action.STATE_CHANGED".equals(intent.getAction())) {
                states.add(intent.getIntExtra("com.torsazo.streaming.speechclient.extra.STATE", 99));
            }
        }
        return states;
    }

    @Test
    public void initBindsServiceAndRunsEarlierCallsInOrder() {
        // The test expects isPaused to follow the last enableLocalSilence call that ran (paused
        // after false, not after true), so it shows whether the queued calls ran and in which
        // order.
        new SpeechService().resume();
        client.init(app, "sayanswer");
        client.enableLocalSilence(true);
        client.enableLocalSilence(false);
        // The bind has not been delivered yet, so the client is not ready, neither queued call has
        // run, and no error description is given.
        assertFalse(client.isReady());
        assertFalse("ran before the service was ready", SpeechService.isPaused());
        assertNull(client.getErrorDescription(0));

        // Idling the main looper delivers the bind, which runs the queued calls.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(client.isReady());
        assertTrue("queued calls did not run in order", SpeechService.isPaused());
        // The three states come from init and the bind; unInit adds a 0 after them.
        assertEquals(Arrays.asList(1, 2, 3), states());
        client.enableLocalSilence(true);
        assertFalse("a call when ready runs at once", SpeechService.isPaused());

        String[] messages = {"System error", "Network error", "No network", "Recording device error",
                "No speech heard", "Speech too long", "Silence too long", "Network too slow"};
        for (int code = 0; code < messages.length; code++) {
            assertEquals(messages[code], client.getErrorDescription(code));
        }
        // The eight codes 0 to 7 have messages, and code 8 is the first one past them.
        assertEquals("no such error code", client.getErrorDescription(8));

        client.unInit();
        assertFalse(client.isReady());
        // After unInit the client is not ready again, and error descriptions are back to null.
        assertNull(client.getErrorDescription(0));
        assertEquals(Arrays.asList(1, 2, 3, 0), states());
    }

    @Test
    public void refusedBindFailsInitAndLaterCalls() {
        // A component that cannot be bound makes init throw at once, and the client stays in the
        // failed state.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, SpeechService.class));
        try {
            client.init(app, "sayanswer");
            fail("init should fail");
        } catch (RuntimeException e) {
            assertEquals("Init speech failed", e.getMessage());
        }
        try {
            client.stopTTS();
            fail("a call in the failed state should throw");
        } catch (RuntimeException e) {
            assertEquals("Speech Client state is failed", e.getMessage());
        }
        // A failed client does not bind again.
        client.init(app, "sayanswer");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(client.isReady());
        // State 1 from the first init and -1 from the refusal, with no new 1 from the second init.
        assertEquals(Arrays.asList(1, -1), states());
    }
}
