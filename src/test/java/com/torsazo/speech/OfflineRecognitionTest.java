package com.torsazo.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Random;

import speech.OfflineModelManager;
import speech.UserInfoUploader;
import stubs.server.SpeechServer;

/**
 * With offline on and a contact list, SpeechClient's service compiles and loads the
 * offline grammars, and a onebox session runs the online and the offline recognizer on the same
 * microphone audio. The audio is six quiet syllables: the stand-in server hears no sound in it
 * (online "no speech"), the offline stand-in hears six syllables, the length of "打电话给张三" in
 * the grammar compiled from the contacts, so the one merged result is the offline call. The
 * contact lists that the service hands its user-info uploader go to the stand-in's upload endpoint.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OfflineRecognitionTest {
    private SpeechServer server;
    private SpeechClient client;

    @Before
    public void setUp() throws Exception {
        server = OnlineRun.startServer();
        // A new process: no client, no offline models.
        ReflectionHelpers.setStaticField(SpeechClient.class, "instance", null);
        ReflectionHelpers.setStaticField(OfflineModelManager.class, "instance", null);
    }

    @After
    public void tearDown() {
        client.unInit();
        OnlineRun.stopServer(server);
        // The models stay out of the sessions of later tests in this process.
        ReflectionHelpers.setStaticField(OfflineModelManager.class, "instance", null);
    }

    /**
     * 16 kHz 16-bit mono PCM: 500 ms of quiet (noise of RMS about 23), then per syllable 200 ms of
     * a 440 Hz tone of RMS about 250, half the server's threshold, and 100 ms of quiet.
     */
    private static byte[] quietSyllables(int count) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A fixed seed makes the noise, and so the whole audio, the same on every run.
        Random noise = new Random(7);
        // There are 16 samples per ms at 16 kHz. Six syllables give 2300 ms, 36800 samples, 73600
        // bytes.
        for (int n = 0; n < 16 * (500 + 300 * count); n++) {
            // This is negative during the lead-in quiet. After it, each syllable takes a 300 ms
            // slot.
            int ms = n / 16 - 500;
            boolean tone = ms >= 0 && ms % 300 < 200;
            // A sine's RMS is its amplitude over √2, so 0.7 × VOICED_RMS gives about half the
            // threshold. Noise in -40..40 has an RMS of about 23.
            int v = tone ? (int) (SpeechServer.VOICED_RMS * 0.7 * Math.sin(2 * Math.PI * 440 * n / 16000))
                    : noise.nextInt(81) - 40;
            // Little-endian: low byte first. write keeps only the low 8 bits of each.
            out.write(v);
            out.write(v >> 8);
        }
        return out.toByteArray();
    }

    @Test
    public void oneboxGivesTheMixedResultOfTheCompiledGrammars() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SpeechService service = Robolectric.setupService(SpeechService.class);
        service.resume();
        // The bind gets this service's binder, so the client talks to the instance set up here.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SpeechService.class), service.onBind(null));
        client = SpeechClient.getInstance();
        // Product "lite": the result format whose call and control actions the mix looks for.
        client.initInternal(app, "lite_phone", true, true);
        // These are per-session settings: the name must match the session started below.
        client.setRemoteVadParams("offline", 1000, 5000);
        // Runs the bind and the calls queued before it, so the client is ready before the contacts
        // are set.
        shadowOf(Looper.getMainLooper()).idle();
        client.setContactList(new String[]{"张三", "欧阳小明"});

        OnlineRun.Events events = new OnlineRun.Events();
        client.setClientListener("offline", events);
        OnlineRun.microphone(quietSyllables(6));
        client.startOneboxRecognizer("offline");
        events.await("result");

        OfflineModelManager models = OfflineModelManager.getInstance();
        // Both the general and the contact grammar are loaded by the time the result arrives.
        assertTrue(models.hasModel(models.getGeneralRecognizerName()));
        assertTrue(models.hasModel(models.getContactRecognizerName()));
        assertTrue(events.log.toString(), events.has("final 打电话给张三"));
        assertFalse(events.log.toString(), events.log.toString().contains("error"));
        JSONObject action = JSON.parseObject(events.result).getJSONObject("clientAction");
        assertEquals("com.torsazo.semantic.action.CALL.DIAL", action.getString("action"));
        assertEquals("张三::张三", action.getJSONObject("extras").getString("name"));

        // Lists that changed once need no rebuild when they come again unchanged.
        String[] contacts = {"张三", "李四"};
        // The first call records the list, so these two asserts cannot swap. The list differs from
        // the one compiled above.
        assertTrue(models.needsRebuild(contacts, null, null, null, false));
        assertFalse(models.needsRebuild(contacts, null, null, null, false));
    }

    /** Waits until the stand-in has answered an upload, whose result then waits on the main thread. */
    private static void awaitUploadAnswer() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        // The main looper stays idle until the upload's answer is posted to it. Non-idle means the
        // answer has come.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            // Fails after 10 s of real time.
            assertTrue("no upload answered", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    @Test
    public void contactsChangedDuringAnUploadAreUploadedAfterIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Not bound; tearDown unInits it.
        client = SpeechClient.getInstance();
        // As the service's uploader, which setContactList hands each contact list.
        UserInfoUploader uploader = new UserInfoUploader(app);
        // The uploader's own preferences. CONTACTS there changes when an upload's answer runs on
        // the main thread.
        SharedPreferences uploaded = app.getSharedPreferences("[SpeechSDK]UserInfoUploader", Context.MODE_PRIVATE);
        uploader.setContacts(new String[]{"张三"});
        // Moves the main looper's clock 10 s on, so an upload scheduled with a delay is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        awaitUploadAnswer();
        // Set while the first answer still waits on the main thread, that is, during the upload.
        uploader.setContacts(new String[]{"张三", "李四"});
        // Runs the first answer, so the stored value is then the first list's.
        shadowOf(Looper.getMainLooper()).idle();
        String first = uploaded.getString("CONTACTS", null);

        // The second list must go out by itself after the first answer, with no further
        // setContacts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        awaitUploadAnswer();
        shadowOf(Looper.getMainLooper()).idle();
        // A changed value shows the second list was uploaded.
        assertNotEquals(first, uploaded.getString("CONTACTS", null));
        // Releases the receiver the uploader registered.
        uploader.unregisterReceiver();
    }
}
