package speech;

import com.alibaba.fastjson.JSONObject;

/**
 * Builds the flat "lite" JSON result; each field comes from an ActionHandler query key.
 */
public class LiteResultBuilder implements ResultBuilder {
    private ActionHandler queryState = null;

    public LiteResultBuilder(ActionHandler analyzer) {
        this.queryState = analyzer;
    }

    @Override
    public String buildResult() {
        JSONObject result = new JSONObject();
        result.put("control", this.queryState.analyze("get_control"));
        result.put("clientAction", this.queryState.analyze("get_client_action"));
        // This key is spelled "contexHint", and the consumers read it as written.
        result.put("contexHint", "");
        result.put("status", "success");
        result.put("messageId", SpeechConfig.getExtraInfo());
        result.put("languageOutput", this.queryState.analyze("get_language_output"));
        result.put("clientData", this.queryState.analyze("get_client_data"));
        result.put("query", this.queryState.analyze("get_query"));
        return result.toString();
    }
}
