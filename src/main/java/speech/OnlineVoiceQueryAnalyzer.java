package speech;

import com.torsazo.be.speech.recognizer.jni.ActionCodeType;

import org.json.JSONObject;

/**
 * Search query for voice data that is neither a known word, a contact nor a number; the whole
 * query is the search text.
 */
public class OnlineVoiceQueryAnalyzer extends OfflineQuery {

	public OnlineVoiceQueryAnalyzer(ActionCodeType actionTypeCode, String oriQuery) {
		// Only VOICE_ACTIONS is accepted; any other code throws before a field is set.
		if (ActionCodeType.VOICE_ACTIONS.equals(actionTypeCode) == false)
			throw new RuntimeException("[SpeechSDK]OnlineVoiceQuery Action code " + actionTypeCode
					+ " is not supported in this task");
		type = "search_one";
		task = "public.search";
		// The whole original query serves both as the query and as the search text.
		query = oriQuery;
		searchQuery = oriQuery;
	}

	@Override
	public JSONObject getSemanticJson() {
		return null;
	}
}
