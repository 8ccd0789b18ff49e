/*
 * Builds a control query for a named voice action. The name is mapped through
 * MappingTables.systemAliases when an alias exists, and the action code is always "1".
 */
package speech;

import com.torsazo.be.speech.recognizer.jni.ActionCodeType;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemVoiceActionQuery extends OfflineQuery{

	private String objectName = null;
	
	public SystemVoiceActionQuery(ActionCodeType actionTypeCode,
			String voiceActionName, String oriQuery) {
		// Only VOICE_ACTIONS is accepted.
		if (ActionCodeType.VOICE_ACTIONS.equals(actionTypeCode) == false)
			throw new RuntimeException("[SpeechSDK]SystemVoiceAction Action code "
					+ actionTypeCode
					+ " is not supported in this task");
		
		if (MappingTables.systemAliases.containsKey(voiceActionName)) {
			objectName = MappingTables.systemAliases.get(voiceActionName);
		} else {
			objectName = voiceActionName;
		}
		// semanticAction is never set, so GET_SEMANTIC_ACTION throws, while MOCK_SEMANTIC_JSON
		// returns null through the override.
		type = "control_one";
		task = "public.control";
		query = oriQuery;	
		
	}
	
	@Override
	protected JSONObject getParamsJson() throws JSONException {
		JSONObject params = new JSONObject();
		// The action code is always "1", regardless of the voice action.
		params.put("action", "1");
		params.put("object", objectName);
		return params;
	}
	
	@Override
	public JSONObject getSemanticJson() {
		return null;
	}

}
