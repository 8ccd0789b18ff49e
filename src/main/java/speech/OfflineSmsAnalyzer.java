/*
 * The constructor takes the contact name out of the recognizer's JSON. getClientAction then builds
 * on the base client action, putting in the SMS send action, auto false and extras that carry the
 * name.
 */
package speech;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.be.speech.recognizer.jni.ActionCodeType;
import com.torsazo.speech.offline.semantic.lite.OfflineQueryAnalyzer;

/**
 * Lite SMS result for the contact in NAME. The message text is still to be asked for, so the
 * action is not run on its own.
 */
public class OfflineSmsAnalyzer extends OfflineQueryAnalyzer {
    /**
     * Stays null when the JSON has no NAME key or fails to parse, and then the extras stay empty.
     */
    private String contactName = null;

    public OfflineSmsAnalyzer(ActionCodeType actionCodeType, String json, String originalQuery) {
        if (!ActionCodeType.SMS.equals(actionCodeType)) {
            throw new RuntimeException("[SpeechSDK]SmsLite Action code " + actionCodeType + " is not supported in this task");
        }
        try {
            contactName = JSONObject.parseObject(json).getString("NAME");
        } catch (JSONException e) {
            Logger.debug("[SpeechSDK]SmsLite", "parse sms json wrong");
        }
        this.query = originalQuery;
    }

    @Override
    public JSONObject getClientAction() {
        JSONObject extras = new JSONObject();
        if (contactName != null) {
            // The name is doubled around "::", so for example "Ann" becomes "Ann::Ann".
            extras.put("name", contactName + "::" + contactName);
        }

        JSONObject clientAction = super.getClientAction();
        // Overwrites any action, auto or extras values the base class set.
        clientAction.put("action", "com.torsazo.semantic.action.SMS.SEND");
        clientAction.put("auto", false);
        clientAction.put("extras", extras);
        return clientAction;
    }
}
