/*
 * Lite handler for search utterances under VOICE_ACTIONS. It keeps the raw utterance and emits a
 * smart-home client action carrying it as extras.data, while the spoken reply comes from the
 * parent.
 */
package speech;

import com.alibaba.fastjson.JSONObject;
import com.torsazo.be.speech.recognizer.jni.ActionCodeType;
import com.torsazo.speech.offline.semantic.lite.OfflineQueryAnalyzer;

public class SmartHomeQueryAnalyzer extends OfflineQueryAnalyzer
{
	private String queryText = "";

	/**
	 * The second argument is the utterance itself (ActionFactory passes DATA, not JSON), stored
	 * as-is.
	 */
	public SmartHomeQueryAnalyzer(ActionCodeType actionCodeType,String json,String originalQuery)
	{
		if (!ActionCodeType.VOICE_ACTIONS.equals(actionCodeType))
		{
			throw new RuntimeException("[SpeechSDK]BroadLinkLite Action code " + actionCodeType + " is not supported in this task");
		}
		this.query = originalQuery;
		queryText = json;
	}

    private JSONObject buildExtras() {
        JSONObject extras = new JSONObject();

        extras.put("data", queryText);
        return extras;
    }

    @Override
    public JSONObject getClientAction() {
    	// Builds a fresh object instead of extending the parent's client action, so nothing the
    	// parent sets survives here.
    	JSONObject clientAction = new JSONObject();

        clientAction.put("auto", true);
        clientAction.put("action", "com.torsazo.semantic.action.SMARTHOME");
        clientAction.put("extras", buildExtras());
        return clientAction;
    }

    @Override
    public JSONObject getLanguageOutput() {
		return super.getLanguageOutput();
    }
}
