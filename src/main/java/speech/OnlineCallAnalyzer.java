package speech;

import android.text.TextUtils;

import com.torsazo.be.speech.recognizer.jni.ActionCodeType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Call query for CALL and CALL_NUM, built from a JSON with a NAME or a PHONENUM key; a missing key
 * stays empty.
 */
public class OnlineCallAnalyzer extends OfflineQuery {
	protected String contactName = "";
	protected String phoneNumber = "";

	public OnlineCallAnalyzer(ActionCodeType actionTypeCode, String contactJson, String oriQuery) {
		// Both keys are read whatever the type; optString gives "" for a missing key.
		if (!ActionCodeType.CALL.equals(actionTypeCode) && !ActionCodeType.CALL_NUM.equals(actionTypeCode))
			throw new RuntimeException("[SpeechSDK]OnlineCall Action code " + actionTypeCode
					+ " is not supported in this task");
		try {
			JSONObject jsonObject = new JSONObject(contactJson);
			contactName = jsonObject.optString("NAME");
			phoneNumber = jsonObject.optString("PHONENUM");
		} catch (JSONException e) {
			// On bad JSON both fields stay "", and getExtrasJson then returns an empty object.
			Logger.error("[SpeechSDK]OnlineCall", e.toString());
		}
		type = "call_one";
		semanticAction = "com.torsazo.semantic.action.CALL";
		task = "public.call";
		query = oriQuery;
	}

	@Override
	protected JSONArray getDetailsJson() throws JSONException {
		JSONArray details = new JSONArray();
		JSONObject object = new JSONObject();
		// The details carry both fields, even when they are empty.
		object.put("phoneNumber", phoneNumber);
		object.put("name", contactName);
		details.put(object);
		return details;
	}

	/**
	 * Name takes precedence over number; each value is doubled with "::", as SmsQuery writes it.
	 */
	@Override
	protected JSONObject getExtrasJson() throws JSONException {
		JSONObject object = new JSONObject();
		if (!TextUtils.isEmpty(contactName)) {
			// For example, "abc" becomes "abc::abc".
			object.put("name", contactName + "::" + contactName);
		} else if (!TextUtils.isEmpty(phoneNumber)) {
			object.put("phoneNumber", phoneNumber + "::" + phoneNumber);
		}
		return object;
	}
}
