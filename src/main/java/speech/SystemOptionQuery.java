/*
 * Builds an on/off control query for a system option. It reads TYPE and NAME from JSON, maps TYPE
 * to an action code, and maps NAME through MappingTables.controlAliases. It has no semantic JSON.
 */
package speech;

import com.torsazo.be.speech.recognizer.jni.ActionCodeType;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemOptionQuery extends OfflineQuery{
	private String objectName = null;
	private String actionCode = null;
	
	public SystemOptionQuery(ActionCodeType actionTypeCode, String systemJson, String oriQuery) {
		// Only SYSTEM_CMD is accepted.
		if (ActionCodeType.SYSTEM_CMD.equals(actionTypeCode) == false)
			throw new RuntimeException("[SpeechSDK]SystemOption Action code " + actionTypeCode + " is not supported in this task");
		try {
			JSONObject jsonObject = new JSONObject(systemJson);
			type = jsonObject.getString("TYPE").trim();
			// "open" maps to "1" and "close" maps to "0". Other values leave actionCode null, so
			// "action" is left out of params.
			if(type.equals("open")){
				actionCode = "1";
			} else if(type.equals("close")){
				actionCode = "0";
			}
			
			String tempName = jsonObject.getString("NAME");
			// A name with an alias entry is replaced by that entry. Any other name passes through
			// unchanged.
			if (MappingTables.controlAliases.containsKey(tempName)) {
				objectName = MappingTables.controlAliases.get(tempName);
			} else {
				objectName = tempName;
			}
			
			task = "public.control";
			query = oriQuery;	
			// type is reused to hold TYPE only until the action code is derived, then it is
			// replaced.
			type = "control_one";
		} catch (JSONException e) {
			Logger.error("[SpeechSDK]SystemOption", e.toString());
		}
	}
	
	
	@Override
	protected JSONObject getParamsJson() throws JSONException {
		JSONObject params = new JSONObject();
		params.put("action", actionCode);
		params.put("object", objectName);
		return params;
	}
	
	@Override
	public JSONObject getSemanticJson() {
		return null;
	}
}
