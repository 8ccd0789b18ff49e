/*
 * Checks the offline result JSON that ActionParser, ActionFactory and ResultBuilderFactory produce
 * together for each recognizer action code, for the lite and the full ("phone") product. setUp
 * gives OfflineModelManager a fresh instance and a temporary model folder, unpacks the bundled
 * model into it and compiles a general grammar with 蓝牙 as its only word. It then installs the
 * contacts stub holding 张三 and waits for ContactManager to sync, so the handlers can look up
 * contacts. tearDown clears the app key and both singletons so no state carries into other tests.
 * Each case compares the expected status, action and extras, or task, data type and params, as
 * parsed JSON.
 */
package speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.os.Environment;
import android.provider.ContactsContract;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.be.speech.recognizer.jni.ActionCodeType;
import com.torsazo.speech.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import stubs.provider.ContactsStubProvider;

/**
 * The offline result JSON: a recognizer action ({"action", "query", "param"}) through ActionParser,
 * ActionFactory and the result builder of the product, lite (flat, clientAction) or any other
 * (full, content.task). "蓝牙" is a compiled voice action and 张三 a phone contact.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OfflineResultTest {
    /**
     * JUnit deletes the folder after each test, so every test unpacks the model again.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The singleton is cleared before setModelDir so the new folder applies to a fresh
        // manager.
        ReflectionHelpers.setStaticField(OfflineModelManager.class, "instance", null);
        OfflineModelManager.getInstance().setModelDir(folder.getRoot().getPath());
        ZipUtils.unzipRawResource(app, R.raw.model, folder.getRoot().getPath());
        // Compilation must succeed, or the 蓝牙 cases below have no compiled voice action to match.
        assertTrue(OfflineModelManager.getInstance().compileGeneralGrammar(null, null, new String[]{"蓝牙"}));

        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS");
        Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY);
        ContentValues contact = new ContentValues();
        contact.put("contact_id", 1);
        contact.put("data2", 2);
        contact.put("display_name", "张三");
        contact.put("data1", "13800138000");
        contact.put("sort_key", TextFormatter.toPinyin("张三"));
        app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contact);
        // Cleared after the insert so that syncedManager builds a manager that scans a provider
        // already holding 张三.
        ReflectionHelpers.setStaticField(ContactManager.class, "instance", null);
        ContactsTest.syncedManager(app);
    }

    @After
    public void tearDown() {
        // The app key is static configuration set by every result call, so it is reset here.
        SpeechConfig.setAppKey(null);
        ReflectionHelpers.setStaticField(OfflineModelManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ContactManager.class, "instance", null);
    }

    /** The result for the recognizer's action, or null when no handler is made for it. */
    private static JSONObject result(String product, String action, String query, String param) {
        // The app key carries the product, e.g. lite_test for the lite builder and phone_test for
        // the full one.
        SpeechConfig.setAppKey(product + "_test");
        JSONObject recognized = new JSONObject();
        recognized.put("action", action);
        recognized.put("query", query);
        recognized.put("param", param);
        // parseAction returns the code as an ActionCodeType object, with param and query as
        // strings.
        JSONObject parsed = new ActionParser().parseAction(recognized.toJSONString());
        ActionHandler handler = ActionFactory.createAction((ActionCodeType) parsed.get("code"),
                parsed.getString("param"), parsed.getString("query"));
        // A null handler is passed through as null so that tests can check that no result is made.
        return handler == null ? null : JSON.parseObject(ResultBuilderFactory.create(handler).buildResult());
    }

    @Test
    public void liteResultsCarryTheClientActionOfEachCode() {
        String[][] cases = {
                // action, query, param, clientAction.action, extras
                {"CALL", "打电话给张三", "{\"NAME\":\"张三\"}", "CALL.DIAL", "{\"name\":\"张三::张三\"}"},
                // An emergency number is called as a number.
                {"CALL", "打电话给110", "{\"NAME\":\"110\"}", "CALL.DIAL", "{\"phone_number\":\"110::110\"}"},
                {"SMS", "发短信给张三", "{\"NAME\":\"张三\"}", "SMS.SEND", "{\"name\":\"张三::张三\"}"},
                {"APP", "打开地图", "{\"TYPE\":\"open\",\"NAME\":\"地图\"}", "CONTROL", "{\"action\":\"1\",\"object\":\"地图\"}"},
                {"SYSTEM_CMD", "关闭蓝牙", "{\"TYPE\":\"close\",\"NAME\":\"蓝牙\"}", "CONTROL", "{\"action\":\"0\",\"object\":\"bluetooth\"}"},
                // VOICE_ACTIONS: a voice action word, a contact, a number, anything else.
                {"VOICE_ACTIONS", "蓝牙", "{\"DATA\":\"蓝牙\"}", "CONTROL", "{\"action\":\"1\",\"object\":\"bluetooth\"}"},
                {"VOICE_ACTIONS", "张三", "{\"DATA\":\"张三\"}", "CALL.DIAL", "{\"name\":\"张三::张三\"}"},
                {"VOICE_ACTIONS", "10086", "{\"DATA\":\"10086\"}", "CALL.DIAL", "{\"phone_number\":\"10086::10086\"}"},
                {"VOICE_ACTIONS", "天气预报", "{\"DATA\":\"天气预报\"}", "SMARTHOME", "{\"data\":\"天气预报\"}"},
        };
        for (String[] c : cases) {
            JSONObject result = result("lite", c[0], c[1], c[2]);
            // The query is the assertion message, which identifies the failing case.
            assertEquals(c[1], "success", result.getString("status"));
            assertEquals(c[1], result.getString("query"));
            JSONObject action = result.getJSONObject("clientAction");
            assertEquals(c[1], "com.torsazo.semantic.action." + c[3], action.getString("action"));
            // Comparing parsed JSONObjects makes the check independent of key order.
            assertEquals(c[1], JSON.parseObject(c[4]), action.getJSONObject("extras"));
        }
        // Only a contact's bare name waits for the user.
        assertEquals(false, result("lite", "VOICE_ACTIONS", "张三", "{\"DATA\":\"张三\"}")
                .getJSONObject("clientAction").getBoolean("auto"));
    }

    @Test
    public void liteContactNameIsWrittenIntoAResult() {
        String sms = result("lite", "SMS", "发短信给张三", "{\"NAME\":\"张三\"}").toJSONString();
        // setContactName replaces the name in the SMS result and extractSmsContactName reads it
        // back, so the round trip gives 李四.
        assertEquals("李四", ProtocolUtils.extractSmsContactName(ProtocolUtils.setContactName(sms, "李四")));

        // A name without "::" is no SMS contact, and a new one is still written.
        String plain = "{\"clientAction\":{\"action\":\"com.torsazo.semantic.action.CALL.DIAL\","
                + "\"extras\":{\"name\":\"张三\"}}}";
        assertNull(ProtocolUtils.extractSmsContactName(plain));
        // A name is still written as "李四::李四" into a result with no SMS contact.
        assertTrue(ProtocolUtils.setContactName(plain, "李四").contains("李四::李四"));
    }

    @Test
    public void fullResultsCarryTheTaskOfEachCode() {
        String[][] cases = {
                // action, query, param, task, data type, params
                {"CALL", "打电话给张三", "{\"NAME\":\"张三\"}", "public.call", "call_one", "{\"details\":[{\"phoneNumber\":\"\",\"name\":\"张三\"}]}"},
                {"CALL", "打电话给110", "{\"NAME\":\"110\"}", "public.call", "call_one", "{\"details\":[{\"phoneNumber\":\"110\",\"name\":\"\"}]}"},
                {"SMS", "发短信给张三", "{\"NAME\":\"张三\"}", "public.sms", "sms_one", "{\"content\":\"\",\"details\":[{\"phoneNumber\":\"\",\"name\":\"张三\",\"pinyin\":\"Pls put pinyin or character here.\"}]}"},
                {"APP", "打开地图", "{\"TYPE\":\"open\",\"NAME\":\"地图\"}", "public.control", "control_one", "{\"action\":\"1\",\"object\":\"地图\"}"},
                {"SYSTEM_CMD", "关闭蓝牙", "{\"TYPE\":\"close\",\"NAME\":\"蓝牙\"}", "public.control", "control_one", "{\"action\":\"0\",\"object\":\"蓝牙\"}"},
                {"VOICE_ACTIONS", "蓝牙", "{\"DATA\":\"蓝牙\"}", "public.control", "control_one", "{\"action\":\"1\",\"object\":\"蓝牙\"}"},
                {"VOICE_ACTIONS", "张三", "{\"DATA\":\"张三\"}", "public.name", "name_one", "{\"details\":[{\"phoneNumber\":\"\",\"name\":\"张三\"}]}"},
                {"VOICE_ACTIONS", "10086", "{\"DATA\":\"10086\"}", "public.call", "call_one", "{\"details\":[{\"phoneNumber\":\"10086\",\"name\":\"\"}]}"},
                {"VOICE_ACTIONS", "天气预报", "{\"DATA\":\"天气预报\"}", "public.search", "search_one", "{\"details\":[{}]}"},
        };
        for (String[] c : cases) {
            JSONObject result = result("phone", c[0], c[1], c[2]);
            assertEquals(c[1], "success", result.getString("status"));
            JSONObject content = result.getJSONObject("content");
            assertEquals(c[1], c[3], content.getString("task"));
            assertEquals(c[1], c[1], content.getString("query"));
            JSONObject data = content.getJSONArray("data").getJSONObject(0);
            assertEquals(c[1], c[4], data.getString("type"));
            assertEquals(c[1], JSON.parseObject(c[5]), data.getJSONObject("params"));
        }
        // For a search the query is also copied into content.searchQuery.
        assertEquals("天气预报", result("phone", "VOICE_ACTIONS", "天气预报", "{\"DATA\":\"天气预报\"}")
                .getJSONObject("content").getString("searchQuery"));
    }

    @Test
    public void garbageAndShortNumbersGiveNoResultOtherCodesThrow() {
        // An empty query and param give no handler.
        assertNull(result("lite", "CALL", "", ""));
        // A one-digit number gives no handler, whether it comes as CALL_NUM or through
        // VOICE_ACTIONS.
        assertNull(result("lite", "CALL_NUM", "打1", "{\"PHONENUM\":\"1\"}"));
        assertNull(result("lite", "VOICE_ACTIONS", "1", "{\"DATA\":\"1\"}"));
        try {
            // KEYWORDS reaches ActionFactory and throws instead of returning null.
            result("lite", "KEYWORDS", "蓝牙", "{\"DATA\":\"蓝牙\"}");
            fail("KEYWORDS has no handler");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("is not yet supported"));
        }
    }

    @Test
    public void withoutAModelDirTheModelsAreInExternalStorage() throws Exception {
        // A fresh manager without setModelDir must find the model in a fixed folder under external
        // storage, so it is unpacked there first.
        ReflectionHelpers.setStaticField(OfflineModelManager.class, "instance", null);
        File dir = new File(Environment.getExternalStorageDirectory(), "torsazo_recognizer");
        ZipUtils.unzipRawResource(RuntimeEnvironment.getApplication(), R.raw.model, dir.getPath());
        assertTrue(OfflineModelManager.getInstance().compileGeneralGrammar(null, null, new String[]{"蓝牙"}));
    }
}
