/*
 * Builds the flat lite result with fastjson: one key per analyze query, plus a fixed status, an
 * empty hint and SpeechConfig's extra info as message id.
 */
package speech;

import com.alibaba.fastjson.JSONObject;

public class LiteResultBuilder implements ResultBuilder {
    private ActionHandler analyzer = null;

    /**
     * There is no null check here, so a null handler fails on the first buildResult.
     */
    public LiteResultBuilder(ActionHandler analyzer) {
        this.analyzer = analyzer;
    }

    @Override
    public String buildResult() {
        JSONObject result = new JSONObject();
        result.put("control", this.analyzer.analyze("get_control"));
        result.put("clientAction", this.analyzer.analyze("get_client_action"));
        result.put("contexHint", "");
        result.put("status", "success");
        result.put("messageId", SpeechConfig.getExtraInfo());
        result.put("languageOutput", this.analyzer.analyze("get_language_output"));
        result.put("clientData", this.analyzer.analyze("get_client_data"));
        result.put("query", this.analyzer.analyze("get_query"));
        return result.toString();
    }
}
