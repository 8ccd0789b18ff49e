/*
 * Lite handler for CALL and CALL_NUM codes. The constructor pulls NAME, PHTYPE and PHONENUM out of
 * the slot JSON, and the two overrides turn those fields into a dial client action and a spoken
 * reply.
 */
package speech;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.be.speech.recognizer.jni.ActionCodeType;
import com.torsazo.speech.offline.semantic.lite.OfflineQueryAnalyzer;

public class CallQueryAnalyzer extends OfflineQueryAnalyzer {
    private String contactName = null;
    private String phoneNumber = null;
    private String phoneType = null;

    /**
     * Rejects any other code with RuntimeException. Malformed JSON is only logged and leaves all
     * three fields null. The original query is stored either way.
     */
    public CallQueryAnalyzer(ActionCodeType actionCodeType,String json,String originalQuery)
    {
        if (!ActionCodeType.CALL.equals(actionCodeType) && !ActionCodeType.CALL_NUM.equals(actionCodeType))
        {
            throw new RuntimeException("[SpeechSDK]CallLite Action code " + actionCodeType + " is not supported in this task");
        }
        try {
            JSONObject jsonObject = JSONObject.parseObject(json);
            if (jsonObject.containsKey("NAME")) {
                contactName = jsonObject.getString("NAME");
            }
            if (jsonObject.containsKey("PHTYPE")) {
                phoneType = jsonObject.getString("PHTYPE");
            }
            if (jsonObject.containsKey("PHONENUM")) {
                phoneNumber = jsonObject.getString("PHONENUM");
            }
        } catch (JSONException e) {
            Logger.debug("[SpeechSDK]CallLite", "parse call json wrong");
        }
        this.query = originalQuery;
    }

    /**
     * Name and number are doubled around "::", so "Li" becomes "Li::Li". This is the form
     * ProtocolUtils splits when reading a lite name back. Absent fields are left out of extras
     * entirely.
     */
    private JSONObject buildExtras() {
        JSONObject extras = new JSONObject();
        if (contactName != null) {
            extras.put("name", contactName + "::" + contactName);
        }
        if (phoneNumber != null) {
            extras.put("phone_number", phoneNumber + "::" + phoneNumber);
        }
        if (phoneType != null) {
            extras.put("phone_type", phoneType);
        }
        return extras;
    }

    @Override
    public JSONObject getClientAction() {
        // Starts from the parent's client action and overwrites action, auto and extras on that
        // object.
        JSONObject clientAction = super.getClientAction();

        clientAction.put("action", "com.torsazo.semantic.action.CALL.DIAL");
        clientAction.put("auto", true);
        clientAction.put("extras", buildExtras());
        return clientAction;
    }

    @Override
    public JSONObject getLanguageOutput() {

        JSONObject responses = new JSONObject();
        // A contact name takes priority over the number. With neither, both displayText and tts
        // are the empty string.
        String response = "";
        if (contactName != null){
            response = "为您拨打" + contactName + "的电话";
        } else if (phoneNumber != null) {
            response = "为您拨打" + phoneNumber + "的电话";
        }
        responses.put("displayText", response);
        responses.put("tts", response);
        return responses;
    }
}
