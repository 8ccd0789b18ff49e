package speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.torsazo.speech.R;
import com.torsazo.speech.RecognizerParams;
import com.torsazo.speech.online.recognizer.OnlineRecognizerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules by which TorsazoMixRecognizer merges its two recognizers: the events of each are fed
 * to the listener the mix gives it (tag 0 online, 1 offline), in the orders the rules are about,
 * and the caller must get what the comments promise, once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TorsazoMixRecognizerTest {
    /**
     * A plain online answer that does not need the offline result.
     */
    private static final String ONLINE_ANSWER = "{\"languageOutput\":{\"displayText\":\"sunny\"}}";
    /**
     * An offline answer whose call action wins at once.
     */
    private static final String OFFLINE_CALL =
            "{\"clientAction\":{\"action\":\"com.torsazo.semantic.action.CALL.DIAL\"}}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Synchronized because the timeout path in onlineResultWinsUnlessItNeedsTheOfflineOne adds its
     * call on another thread while the test polls.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private TorsazoMixRecognizer.MixListener online;
    private TorsazoMixRecognizer.MixListener offline;

    @Before
    public void setUp() throws Exception {
        SpeechConfig.setAppKey("lite_phone");
        // The singleton is reset so that no model dir or grammar from an earlier test is reused;
        // tearDown resets it again.
        ReflectionHelpers.setStaticField(OfflineModelManager.class, "instance", null);
        OfflineModelManager models = OfflineModelManager.getInstance();
        String dir = folder.getRoot().getPath();
        models.setModelDir(dir);
        // The model is unpacked into a temporary folder, so each test compiles its own grammar.
        ZipUtils.unzipRawResource(RuntimeEnvironment.getApplication(), R.raw.model, dir);
        // A one-name list is compiled so that the call and SMS phrases in the tests fit the
        // grammar.
        assertTrue(models.compileGeneralGrammar(new String[]{"张三"}, null, null));
        models.loadGeneralModel();
        newMix();
    }

    /**
     * A new mix of an online onebox and an offline recognizer on the general model, neither
     * started, and the listeners it gives them.
     */
    private void newMix() {
        // Cleared so that each mix is checked only against its own callbacks.
        calls.clear();
        RecognizerParams params = new RecognizerParams();
        params.recognizerType = OnlineRecognizerFactory.RecognizerType.ONEBOX;
        params.appKey = "lite_phone";
        params.recognizerName = OfflineModelManager.getInstance().getGeneralRecognizerName();
        params.callback = new RecognitionCallback() {
            public void onPartialTranscription(String transcript) {
                calls.add("partial " + transcript);
            }

            public void onFinalTranscription(String transcript) {
                calls.add("final " + transcript);
            }

            public void onSilence() {
                calls.add("silence");
            }

            public void onResult(String result) {
                calls.add("result " + result);
            }

            public void onError(int errorCode) {
                calls.add("error " + errorCode);
            }

            public void onCancel() {
                calls.add("cancel");
            }
        };
        TorsazoMixRecognizer mix = new TorsazoMixRecognizer(params);
        // Neither recognizer is started, so the only events the mix gets are the ones the test
        // feeds to these listeners.
        online = mix.new MixListener(0);
        offline = mix.new MixListener(1);
    }

    @After
    public void tearDown() {
        SpeechConfig.setAppKey(null);
        ReflectionHelpers.setStaticField(OfflineModelManager.class, "instance", null);
    }

    @Test
    public void onlineResultWinsUnlessItNeedsTheOfflineOne() throws Exception {
        // A plain answer is used at once; the offline result that comes later changes nothing.
        online.onFinalTranscription("what's the weather");
        online.onResult(ONLINE_ANSWER);
        offline.onFinalTranscription("打电话给张三");
        offline.onResult(OFFLINE_CALL);
        assertEquals(Arrays.asList("final what's the weather", "result " + ONLINE_ANSWER), calls);

        // An open/close query waits for the offline result, and takes the online one when the
        // offline recognizer gives none in time.
        newMix();
        online.onFinalTranscription("打开蓝牙");
        online.onResult(ONLINE_ANSWER);
        // The online answer is held back because this open/close query waits for the offline side.
        assertEquals(Arrays.asList("final 打开蓝牙"), calls);
        // Polls for up to 5 s until the timeout releases the held online answer.
        long deadline = System.currentTimeMillis() + 5000;
        while (calls.size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList("final 打开蓝牙", "result " + ONLINE_ANSWER), calls);
    }

    @Test
    public void offlineResultWithACallWinsAtOnce() {
        offline.onFinalTranscription("打电话给张三");
        offline.onResult(OFFLINE_CALL);
        online.onFinalTranscription("call zhang san");
        online.onResult(ONLINE_ANSWER);
        // The online side gave no final yet, so silence is reported and the offline final is used.
        assertEquals(Arrays.asList("silence", "final 打电话给张三", "result " + OFFLINE_CALL), calls);
    }

    @Test
    public void offlineResultStandsInForAFailedOnlineOne() {
        online.onError(4);
        offline.onFinalTranscription("发短信给张三");
        offline.onResult("{\"clientAction\":{\"action\":\"com.torsazo.semantic.action.SMS.SEND\"}}");
        // Silence follows the offline final because the online side had already failed.
        assertEquals(Arrays.asList("final 发短信给张三", "silence",
                "result {\"clientAction\":{\"action\":\"com.torsazo.semantic.action.SMS.SEND\"}}"), calls);
    }

    @Test
    public void bothFailingGivesOneErrorTheOnlineOneIfKept() {
        // A network error (1, 2 or 7) of the online side is what the caller hears.
        online.onError(2);
        offline.onError(4);
        // A second offline error still gives the caller just one error.
        offline.onError(4);
        assertEquals(Arrays.asList("error 2"), calls);

        // Other online errors are not kept: the last failure's code is reported.
        newMix();
        offline.onError(4);
        // The online 0 is not a network code, so the last failure's code, 0, is what the caller
        // hears.
        online.onError(0);
        assertEquals(Arrays.asList("error 0"), calls);
    }
}
