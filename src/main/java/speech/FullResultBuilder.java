/*
 * Builds the full result JSON string: a success status plus a content object whose fields come
 * from analyze queries on the ActionHandler.
 */
package speech;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class FullResultBuilder implements ResultBuilder {
    private static final String TAG = "[SpeechSDK]" + FullResultBuilder.class.getSimpleName();
    private ActionHandler analyzer = null;

    /**
     * A null handler fails here with a RuntimeException rather than later in buildResult.
     */
    public FullResultBuilder(ActionHandler analyzer) {
        this.analyzer = analyzer;
        if(this.analyzer == null) {
            throw new RuntimeException(TAG + " OfflineQueryAnalyzer is not set");
        }
    }

    /**
     * A JSONException while building content is logged, and the returned string then holds only
     * the status.
     */
    @Override
    public String buildResult() {
        JSONObject result = new JSONObject();

        try {
            result.put("status", "success");
            result.put("content", this.buildContent());
        } catch (JSONException e) {
            Log.e(TAG, "Error occurs during building onebox result" + e.toString());
        }

        return result.toString();
    }

    private JSONObject buildContent() throws JSONException {
        JSONObject content = new JSONObject();
        content.put("task", this.analyzer.analyze("get_task"));
        content.put("query", this.analyzer.analyze("get_query"));
        content.put("searchQuery", this.analyzer.analyze("get_search_query"));
        content.put("msg_id", "");
        content.put("data", this.analyzer.analyze("mock_data_json"));
        // The cast fails if analyze returns anything other than an org.json JSONObject; a null
        // result leaves out the semantic key.
        JSONObject semantic = (JSONObject) this.analyzer.analyze("mock_semantic_json");
        if (semantic != null) {
            content.put("semantic", semantic);
        }

        content.put("confidence", 0.0);
        return content;
    }
}
