package speech;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.be.speech.recognizer.jni.ActionCodeType;
import com.torsazo.speech.offline.semantic.lite.OfflineQueryAnalyzer;

/**
 * Lite control result for SYSTEM_CMD: TYPE "open" gives action "1" and "close" gives "0", and the
 * object is NAME as its English keyword. The other lite control results extend it.
 */
public class OfflineSystemCmdAnalyzer extends OfflineQueryAnalyzer {
    protected String objectName = null;
    protected String actionCode = null;

    /**
     * For subclasses that fill actionCode and objectName themselves.
     */
    protected OfflineSystemCmdAnalyzer() {
    }

    public OfflineSystemCmdAnalyzer(ActionCodeType actionCodeType, String json, String originalQuery) {
        if (!ActionCodeType.SYSTEM_CMD.equals(actionCodeType)) {
            throw new RuntimeException("[SpeechSDK]SystemCmdLite Action code " + actionCodeType + " is not supported in this task");
        }
        readCommand(json);
        // The mapping happens only here, so subclasses that call readCommand keep NAME as spoken.
        objectName = KeywordMapper.toEnglishKeyword(objectName);
        this.query = originalQuery;
    }

    /**
     * An unknown TYPE leaves actionCode null; a bad JSON leaves both fields null.
     */
    protected void readCommand(String json) {
        try {
            JSONObject jsonObject = JSONObject.parseObject(json);
            String type = jsonObject.getString("TYPE");
            // Matching is case-sensitive: "Open" leaves actionCode null.
            if ("open".equals(type)) {
                actionCode = "1";
            } else if ("close".equals(type)) {
                actionCode = "0";
            }
            // A parse error is thrown at parseObject, before either field is set; a missing NAME
            // gives null.
            objectName = jsonObject.getString("NAME");
        } catch (JSONException e) {
            Logger.debug("[SpeechSDK]ControlLite", "parse control json wrong");
        }
    }

    @Override
    public JSONObject getClientAction() {
        JSONObject extras = new JSONObject();
        // Null values are put too; fastjson leaves null values out when serializing by default.
        extras.put("action", actionCode);
        extras.put("object", objectName);

        JSONObject clientAction = super.getClientAction();
        clientAction.put("action", "com.torsazo.semantic.action.CONTROL");
        // auto is true, so the control runs without asking.
        clientAction.put("auto", true);
        clientAction.put("extras", extras);
        return clientAction;
    }
}
