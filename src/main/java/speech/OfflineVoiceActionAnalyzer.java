package speech;

import com.alibaba.fastjson.JSONObject;
import com.torsazo.be.speech.recognizer.jni.ActionCodeType;

/**
 * Lite result for a voice action that is a contact's name: the call to that contact, offered
 * rather than dialled at once.
 */
public class OfflineVoiceActionAnalyzer extends CallQueryAnalyzer {

    public OfflineVoiceActionAnalyzer(ActionCodeType actionCodeType, String contactName, String originalQuery) {
        // Java requires super to run first, so the call JSON is built before a wrong type throws.
        super(ActionCodeType.CALL, nameJson(contactName), originalQuery);
        if (!ActionCodeType.VOICE_ACTIONS.equals(actionCodeType)) {
            throw new RuntimeException("[SpeechSDK]VoiceActionLite Action code " + actionCodeType + " is not supported in this task");
        }
    }

    private static String nameJson(String contactName) {
        JSONObject json = new JSONObject();
        // fastjson drops a null NAME when serializing, so a null contact gives "{}".
        json.put("NAME", contactName);
        return json.toString();
    }

    @Override
    public JSONObject getClientAction() {
        JSONObject clientAction = super.getClientAction();
        // Overrides the parent's auto value, so the call is offered rather than dialled.
        clientAction.put("auto", false);
        return clientAction;
    }
}
