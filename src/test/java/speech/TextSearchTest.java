/*
 * Sends text queries through the SpeechClient singleton to a local SpeechServer and checks the
 * callback order and the JSON answers. A new server is started and stopped around each test.
 * Recorder keeps the callback names in order. Its await idles the Robolectric main looper until
 * two events arrive or 10 seconds pass: begin, then a result or an error. The second test points
 * the speech.http.url system property at a closed port to get the unreachable-server error.
 */
package speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torsazo.speech.OnlineRun;
import com.torsazo.speech.QaControlParam;
import com.torsazo.speech.SearchListener;
import com.torsazo.speech.SpeechClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import stubs.server.SpeechServer;

@RunWith(RobolectricTestRunner.class)
public class TextSearchTest {

    private SpeechServer server;

    @Before
    public void setUp() throws Exception {
        server = OnlineRun.startServer();
    }

    @After
    public void tearDown() {
        OnlineRun.stopServer(server);
    }

    /** Records the callbacks in order; done after onResult or onError. */
    private static class Recorder implements SearchListener {
        /**
         * Appended in call order. await stops at two entries, which is begin plus one result or
         * error.
         */
        final List<String> events = new ArrayList<String>();
        /**
         * The JSON text from the last onResult; stays null after an error.
         */
        String result;

        @Override
        public void onBeginSearch() {
            events.add("begin");
        }

        @Override
        public void onResult(String resultJson) {
            events.add("result");
            result = resultJson;
        }

        @Override
        public void onError(int pErrorCode) {
            // The code goes into the entry, so tests compare the whole list as one string, such as
            // "[begin, error 1]".
            events.add("error " + pErrorCode);
        }

        /**
         * Polls every 10 ms and fails the test once the 10-second deadline passes. It returns
         * this, so a call can go straight on to .result or .events.
         */
        Recorder await() throws InterruptedException {
            long deadline = System.currentTimeMillis() + 10000;
            while (events.size() < 2) {
                assertTrue("no search answer", System.currentTimeMillis() < deadline);
                // Runs whatever is queued on the main looper, where the listener's callbacks may
                // wait. Without this the loop would only sleep.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return this;
        }
    }

    /**
     * Four queries in turn: plain, with an address, with an address and a QaControlParam, and
     * semantic. Each must give begin then result, and echo its inputs in the answer.
     */
    @Test
    public void textSearchAndSemanticThroughSpeechClient() throws Exception {
        SpeechClient client = SpeechClient.getInstance();

        Recorder simple = new Recorder();
        client.startTextSearch("how tall is the tower", simple);
        simple.await();
        assertEquals("[begin, result]", simple.events.toString());
        JSONObject answer = new JSONObject(simple.result);
        assertEquals("how tall is the tower", answer.getString("query"));
        // Counts traced: how, tall, is, the, tower make 5 words. Their 3+4+2+3+5 = 17 letters plus
        // 4 spaces give 21 characters.
        assertEquals("\"how tall is the tower\": 5 words, 21 characters",
                answer.getJSONObject("languageOutput").getString("displayText"));

        Recorder located = new Recorder();
        client.startTextSearch("weather today", "Shanghai", located);
        answer = new JSONObject(located.await().result);
        assertEquals("[begin, result]", located.events.toString());
        assertEquals("weather today", answer.getString("query"));
        assertEquals("Shanghai", answer.getString("address"));

        QaControlParam control = new QaControlParam();
        control.type = "quiz";
        control.data = "option A|option B";
        Recorder controlled = new Recorder();
        // The control's type and data come back under clientData in the answer.
        client.startTextSearch("which is right", "Beijing", control, controlled);
        answer = new JSONObject(controlled.await().result);
        assertEquals("[begin, result]", controlled.events.toString());
        assertEquals("which is right", answer.getString("query"));
        assertEquals("quiz", answer.getJSONObject("clientData").getString("type"));
        assertEquals("option A|option B", answer.getJSONObject("clientData").getString("data"));

        Recorder semantic = new Recorder();
        client.startTextSemantic("call mom now", semantic);
        answer = new JSONObject(semantic.await().result);
        assertEquals("[begin, result]", semantic.events.toString());
        assertEquals("call mom now", answer.getString("query"));
        // The semantic part splits the text at spaces into the words array.
        assertEquals("[\"call\",\"mom\",\"now\"]", answer.getJSONObject("semantic").getJSONArray("words").toString());
    }

    @Test
    public void rejectedRequestGivesErrorOneAndUnreachableServerErrorThree() throws Exception {
        Recorder rejected = new Recorder();
        // An empty text is rejected, and only error 1 follows begin.
        SpeechClient.getInstance().startTextSemantic("", rejected);
        assertEquals("[begin, error 1]", rejected.await().events.toString());

        // Port 0 takes a free loopback port. Closing it at once leaves a port that nothing listens
        // on.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        closed.close();
        // Later requests are expected to use this URL, and the refused connection to end in error
        // 3.
        System.setProperty("speech.http.url", "http://127.0.0.1:" + port);
        Recorder unreachable = new Recorder();
        SpeechClient.getInstance().startTextSearch("anyone there", unreachable);
        assertEquals("[begin, error 3]", unreachable.await().events.toString());
    }
}
