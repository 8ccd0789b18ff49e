/*
 * Holds the fields of a voice query recognized offline and turns them into JSON pieces of a
 * result, each fetched by name through analyze. getDataJson nests getParamsJson, which by default
 * nests getDetailsJson; getSemanticJson pairs the semantic action with getExtrasJson. Subclasses
 * fill type, task, query and semanticAction in their constructors and override the JSON builders.
 * Each getter that needs one of these fields throws a RuntimeException while the field is still
 * null.
 */
package speech;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineQuery implements ActionHandler {
	protected String type = null;
	protected String semanticAction = null;
	protected String task = null;
	protected String query = null;
	protected String searchQuery = "";

	enum QueryType {
		GET_QUERY, GET_SEARCH_QUERY, GET_SEMANTIC_ACTION, GET_TASK, GET_TYPE, MOCK_DATA_JSON, MOCK_DETAILS_JSON, MOCK_EXTRAS_JSON, MOCK_PARAMS_JSON, MOCK_SEMANTIC_JSON,
	}

	@Override
	public Object analyze(String methodName) {
		Object result = null;
		// Names must use the underscore form: "mock_data_json" becomes MOCK_DATA_JSON. "getTask"
		// becomes GETTASK, which is not a constant, so valueOf throws IllegalArgumentException
		// before the switch runs.
		QueryType queryType = QueryType.valueOf(methodName.toUpperCase());
		try {
			switch (queryType) {
			case GET_TYPE:
				result = getType();
				break;
			case GET_TASK:
				result = getTask();
				break;
			case GET_QUERY:
				result = getQuery();
				break;
			case GET_SEMANTIC_ACTION:
				result = getSemanticAction();
				break;
			case GET_SEARCH_QUERY:
				result = getSearchQuery();
				break;
			case MOCK_DATA_JSON:
				result = getDataJson();
				break;
			case MOCK_DETAILS_JSON:
				result = getDetailsJson();
				break;
			case MOCK_EXTRAS_JSON:
				result = getExtrasJson();
				break;
			case MOCK_PARAMS_JSON:
				result = getParamsJson();
				break;
			case MOCK_SEMANTIC_JSON:
				result = getSemanticJson();
				break;
			}
		} catch (JSONException e) {
			Logger.error("[SpeechSDK]OfflineQuery", "JSON Exception:", e);
		}
		return result;
	}

	/**
	 * Produces a one-element array shaped like [{"source":"", "params":{...}, "type":"..."}]. It
	 * throws if type is unset.
	 */
	public JSONArray getDataJson() throws JSONException {
		JSONArray data = new JSONArray();
		JSONObject object = new JSONObject();
		object.put("source", "");
		object.put("params", getParamsJson());
		object.put("type", getType());
		data.put(object);

		return data;
	}

	protected String getType() {
		if (type == null)
			throw new RuntimeException("[SpeechSDK]OfflineQueryPls set the type first!");
		return type;
	}

	protected JSONObject getParamsJson() throws JSONException {
		JSONObject params = new JSONObject();
		params.put("details", getDetailsJson());
		return params;
	}

	/**
	 * The default details array holds exactly one empty object, so it reads [{}].
	 */
	protected JSONArray getDetailsJson() throws JSONException {
		JSONArray details = new JSONArray();
		details.put(new JSONObject());
		return details;
	}

	public JSONObject getSemanticJson() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("action", getSemanticAction());
		object.put("extras", getExtrasJson());
		return object;
	}

	protected String getSemanticAction() {
		if (semanticAction == null)
			throw new RuntimeException("[SpeechSDK]OfflineQueryPls set the type first!");
		return semanticAction;
	}

	public String getTask() {
		if (task == null)
			throw new RuntimeException("[SpeechSDK]OfflineQueryPls set the task first!");
		return task;
	}

	public String getQuery() {
		if (query == null)
			throw new RuntimeException("[SpeechSDK]OfflineQueryPls set the query first!");
		return query;
	}

	/**
	 * This is the only getter with a non-null default. It returns "" and never throws.
	 */
	public String getSearchQuery() {
		return searchQuery;
	}

	protected JSONObject getExtrasJson() throws JSONException {
		return new JSONObject();
	}
}
