/*
 * Base handler that maps a method name string to one of five getters and returns that getter's
 * result. Subclasses override the getters to supply control, action, data and spoken-output JSON.
 * The default control object marks a voice action that ends, and the other JSON getters return
 * empty objects. The query field must be assigned before GET_QUERY is requested, or the call
 * throws.
 */
package com.torsazo.speech.offline.semantic.lite;

import com.alibaba.fastjson.JSONObject;

import speech.ActionHandler;

public class OfflineQueryAnalyzer implements ActionHandler {
    public enum DetailMethods {
        GET_CONTROL,
        GET_CLIENT_ACTION,
        GET_CLIENT_DATA,
        GET_LANGUAGE_OUTPUT,
        GET_QUERY,
    }

    protected final String execTypeKey = "execType";
    protected final String voiceControlKey = "voiceControl";
    protected final String actionKey = "action";
    protected final String autoKey = "auto";
    protected final String extrasKey = "extras";
    protected final String displayTextKey = "displayText";
    protected final String ttsKey = "tts";
    private final String voiceActionValue = "voice_action";
    private final String endValue = "end";

    protected String query = null;

    @Override
    public Object analyze(String method) {
        Object result = null;
        // Matching ignores case, so "get_query" becomes GET_QUERY. A name outside the enum makes
        // valueOf throw IllegalArgumentException, and a null method throws NullPointerException,
        // so only the five listed names reach the switch.
        DetailMethods detailMethods = DetailMethods.valueOf(method.toUpperCase());
        switch (detailMethods) {
            case GET_CONTROL:
                result = getControl();
                break;
            case GET_CLIENT_ACTION:
                result = getClientAction();
                break;
            case GET_CLIENT_DATA:
                result = getClientData();
                break;
            case GET_LANGUAGE_OUTPUT:
                result = getLanguageOutput();
                break;
            case GET_QUERY:
                result = getQuery();
                break;
        }
        return result;
    }

    /**
     * Children Should override this.
     */
    public JSONObject getControl() {
        // Yields {"execType":"voice_action","voiceControl":"end"}.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(execTypeKey, voiceActionValue);
        jsonObject.put(voiceControlKey, endValue);
        return jsonObject;
    }

    /**
     * Children Should override this.
     */
    public JSONObject getClientAction() {
        return new JSONObject();
    }

    /**
     * Children Should override this.
     */
    public JSONObject getLanguageOutput() {
        return new JSONObject();
    }

    /**
     * 每个子项目一般情况下都需要去设置query
     */
    public String getQuery() {
        // Null means nothing has assigned query yet; an empty string passes this check.
        if (query == null) {
            throw new RuntimeException("[SpeechSDK]OfflineQueryLitePls set the query first!");
        }
        return query;
    }

    /**
     * Children Should override this.
     */
    public JSONObject getClientData() {
        return new JSONObject();
    }


}
