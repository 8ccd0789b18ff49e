/*
 * Builds an SMS query from a contact JSON with a NAME field and a message text. The constructor
 * sets type, task, semantic action and query. Details carry phone number, name and pinyin, params
 * add the message content, and extras name the recipient.
 */
package speech;

import android.text.TextUtils;

import com.torsazo.be.speech.recognizer.jni.ActionCodeType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsQuery extends OfflineQuery {
	protected String content = "";
	protected String phoneNumber = "";
	protected String contactName = "";
	protected String pinyin = "";

	public SmsQuery(ActionCodeType actionTypeCode, String contactJson,
			String oriQuery, String message) {
		// Only the SMS action code is accepted.
		if (ActionCodeType.SMS.equals(actionTypeCode) == false)
			throw new RuntimeException("[SpeechSDK]SmsQuery Action code " + actionTypeCode
					+ " is not supported in this task");
		try {
			// If NAME is missing or the JSON is invalid, everything after the failing line stays
			// unset, so type, task and query remain null and their getters throw.
			JSONObject jsonObject = new JSONObject(contactJson);
			contactName = jsonObject.getString("NAME");
			// pinyin is fixed text and is not derived from the contact name.
			pinyin = "Pls put pinyin or character here.";
			type = "sms_one";
			semanticAction = "com.torsazo.semantic.action.SMS";
			task = "public.sms";
			query = oriQuery;
			content = message;
		} catch (JSONException e) {
			Logger.error("[SpeechSDK]SmsQuery", e.toString());
		}
	}

	@Override
	protected JSONObject getParamsJson() throws JSONException {
		JSONObject params = new JSONObject();
		params.put("details", getDetailsJson());
		// A null message means org.json leaves out the "content" key.
		params.put("content", content);
		return params;
	}

	@Override
	protected JSONArray getDetailsJson() throws JSONException {
		JSONArray details = new JSONArray();
		JSONObject object = new JSONObject();
		object.put("phoneNumber", phoneNumber);
		object.put("name", contactName);
		object.put("pinyin", pinyin);
		details.put(object);
		return details;
	}

	@Override
	protected JSONObject getExtrasJson() throws JSONException {
		JSONObject object = new JSONObject();
		// Name wins over phone number. Contact "Anna" gives {"name":"Anna::Anna"}. If both are
		// empty, the object stays empty.
		if (!TextUtils.isEmpty(contactName)) {
			object.put("name", contactName + "::" + contactName);
		} else if (!TextUtils.isEmpty(phoneNumber)) {
			object.put("phoneNumber", phoneNumber + "::" + phoneNumber);
		}
		return object;
	}
}
