/*
 * Builds a control query that opens or closes an app. It reads TYPE and NAME from a JSON string,
 * turns TYPE into an action code, and sends that code with the app name as params. It has no
 * semantic JSON.
 */
package speech;

import com.torsazo.be.speech.recognizer.jni.ActionCodeType;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenCloseAppQuery extends OfflineQuery{
private String objectName = null;
private String actionCode = null;
	
	public OpenCloseAppQuery(ActionCodeType actionTypeCode, String appJson, String oriQuery) {
		// Any action code other than APP is rejected before the JSON is parsed.
		if (ActionCodeType.APP.equals(actionTypeCode) == false)
			throw new RuntimeException("[SpeechSDK]OpenCloseAppQuery Action code " + actionTypeCode + " is not supported in this task");
		try {
			JSONObject jsonObject = new JSONObject(appJson);
			type = jsonObject.getString("TYPE").trim();
			objectName = jsonObject.getString("NAME");
					
			// "close" maps to "0" and "open" maps to "1". Any other TYPE leaves actionCode null.
			if(type.equals("close")){
				actionCode = "0";
			} else if(type.equals("open")){
				actionCode = "1";
			}
			task = "public.control";
			query = oriQuery;	
			// type is overwritten after TYPE was read; a JSON failure before here leaves task null,
			// so getTask throws.
			type = "control_one";		
		} catch (JSONException e) {
			Logger.error("[SpeechSDK]OpenCloseAppQuery", e.toString());
		}
	}

	@Override
	protected JSONObject getParamsJson() throws JSONException {		
		JSONObject params = new JSONObject();
		// org.json drops a key whose value is null, so an unrecognized TYPE yields params without
		// "action".
		params.put("action", actionCode);
		params.put("object",objectName);
		return params;
	}

	@Override
	public JSONObject getSemanticJson() {
		return null;
	}
}
