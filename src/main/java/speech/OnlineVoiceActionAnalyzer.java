package speech;

import com.torsazo.be.speech.recognizer.jni.ActionCodeType;

import org.json.JSONObject;

/**
 * Name query for a voice action that is a contact's name: the contact's details, with no
 * semantic action.
 */
public class OnlineVoiceActionAnalyzer extends OnlineCallAnalyzer {

	public OnlineVoiceActionAnalyzer(ActionCodeType actionTypeCode, String contactName, String oriQuery) {
		// JSONObject.quote escapes the name, so quotes or backslashes in it still give a valid
		// JSON payload.
		super(ActionCodeType.CALL, "{\"NAME\":" + JSONObject.quote(contactName) + "}", oriQuery);
		// The check comes after super, which Java requires to run first.
		if (ActionCodeType.VOICE_ACTIONS.equals(actionTypeCode) == false)
			throw new RuntimeException("[SpeechSDK]OnlineVoiceAction Action code " + actionTypeCode
					+ " is not supported in this task");
		type = "name_one";
		task = "public.name";
	}

	@Override
	public JSONObject getSemanticJson() {
		return null;
	}
}
