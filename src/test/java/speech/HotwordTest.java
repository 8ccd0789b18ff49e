/*
 * Tests the hotword recognizers that HotwordRecognizerFactory creates and their shared microphone
 * stream against Robolectric's ShadowAudioRecord. feedMicrophone installs a source provider that
 * counts each AudioRecord opened and gives it MIC_AUDIO once, so a test can check both the bytes
 * delivered and how many microphones were opened. tearDown clears the provider after each test.
 * The tests cover stream reuse and reopening for both types, the DSP recognizer's callback, and
 * the error for an unknown type.
 */
package speech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.AudioRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HotwordTest {

    // 20 ms of a 16 kHz 16-bit ramp, played by every microphone that is opened.
    private static final byte[] MIC_AUDIO = new byte[640];
    static {
        for (int i = 0; i < MIC_AUDIO.length; i++) {
            // Each byte is (i * 7 + 3) truncated to 8 bits, so the bytes vary and wrap around, and
            // a shifted or partial copy would not compare equal.
            MIC_AUDIO[i] = (byte) (i * 7 + 3);
        }
    }

    /**
     * Raised once for each AudioRecord that Robolectric asks the provider for, so it counts
     * microphones actually opened.
     */
    private int micsOpened;

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    private void feedMicrophone() {
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
                micsOpened++;
                return new ShadowAudioRecord.AudioRecordSource() {
                    private int pos;

                    @Override
                    public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
                        // Each source plays MIC_AUDIO once; once pos reaches the end, every later
                        // read returns 0 bytes.
                        int n = Math.min(len, MIC_AUDIO.length - pos);
                        System.arraycopy(MIC_AUDIO, pos, buf, off, n);
                        pos += n;
                        return n;
                    }
                };
            }
        });
    }

    /**
     * Reads until length bytes have arrived, because a single read may return fewer; each round
     * asks only for the remaining count and appends it at offset total.
     */
    private static byte[] readAll(AudioSource stream, int length) throws IOException {
        byte[] buf = new byte[length];
        int total = 0;
        while (total < length) {
            byte[] part = new byte[length - total];
            int n = stream.read(part);
            System.arraycopy(part, 0, buf, total, n);
            total += n;
        }
        return buf;
    }

    @Test
    public void eachTypeStreamsTheMicrophoneAndReusesAnOpenStream() throws Exception {
        feedMicrophone();
        // Both known types must behave the same way.
        for (String type : Arrays.asList("HOTWORD_AP", "HOTWORD_DSP")) {
            HotwordRecognizer recognizer = HotwordRecognizerFactory.create(type);
            int before = micsOpened;
            AudioSource stream = recognizer.acquireStream();
            assertEquals(type, 16000, stream.getSampleRate());
            assertArrayEquals(type, MIC_AUDIO, readAll(stream, MIC_AUDIO.length));

            // A second acquire while the stream is open returns the same object and opens no new
            // microphone.
            assertSame(type, stream, recognizer.acquireStream());
            assertEquals(type, before + 1, micsOpened);

            stream.close();
            // After close, acquiring again opens a new microphone, whose new source replays
            // MIC_AUDIO from the start.
            AudioSource reopened = recognizer.acquireStream();
            assertNotSame(type, stream, reopened);
            assertArrayEquals(type, MIC_AUDIO, readAll(reopened, MIC_AUDIO.length));
            assertEquals(type, before + 2, micsOpened);
            reopened.close();
        }
    }

    @Test
    public void dspReportsTheHotwordOnItsFirstAudio() throws Exception {
        feedMicrophone();
        final CountDownLatch heard = new CountDownLatch(1);
        DspHotwordRecognizer recognizer = new DspHotwordRecognizer();
        // The DSP recognizer must call onHotword after its first audio; any phraseId is accepted.
        recognizer.startListening(new HotwordCallback() {
            @Override
            public void onHotword(int phraseId) {
                heard.countDown();
            }
        });
        assertTrue("hotword reported", heard.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void unknownTypeThrows() {
        try {
            HotwordRecognizerFactory.create("HOTWORD_XYZ");
            fail("an unknown hotword type must throw");
        } catch (RuntimeException expected) {
            // The message carries the unknown type name.
            assertEquals("Unknown hotword type HOTWORD_XYZ", expected.getMessage());
        }
    }
}
