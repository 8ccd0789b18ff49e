/*
 * Turns a recognizer action code, its slot JSON and the spoken query into an ActionHandler.
 * createAction switches on the code and sometimes inspects the JSON to choose a different handler.
 * It then hands off to one of the private create helpers. Each helper reads
 * SpeechConfig.getProductType() on every call and returns the offline analyzer for "lite" or the
 * alternative class for any other type. The result can be null, so callers must check it before
 * use.
 */
package speech;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.be.speech.recognizer.jni.ActionCodeType;

public class ActionFactory {
    private static final String TAG = ActionFactory.class.getSimpleName();
    /**
     * Returns null in these cases: GARBAGE, a CALL_NUM whose number is too short, unparsable JSON
     * in the two branches that parse it, and a single-digit VOICE_ACTIONS utterance that matches
     * no word list or contact. A code without a case throws RuntimeException instead.
     */
    public static ActionHandler createAction(ActionCodeType actionCodeType,String json,String query)
    {
        ActionHandler action;
        switch(actionCodeType)
        {
            case GARBAGE:{
                action = null;
            } break;
            case APP:{
                action = createAppAction(actionCodeType,json,query);
            } break;
            case CALL:{
                action = createCallAction(actionCodeType,json,query);
            } break;
            case CALL_NUM:{
                try {
                    JSONObject jsonObject = JSONObject.parseObject(json);
                    String phoneNum = jsonObject.getString("PHONENUM");
                    // A number shorter than two characters is dropped: "7" gives null, while "12"
                    // reaches the call helper with the original JSON untouched.
                    if (phoneNum.length() < 2) {
                        action = null;
                    } else {
                        action = createCallAction(actionCodeType,json,query);
                    }
                } catch (JSONException e) {
                    // Malformed JSON is logged and turned into a null handler instead of
                    // propagating.
                    Logger.error(TAG, e.toString());
                    action = null;
                }
            } break;
            case SYSTEM_CMD:{
                action = createSystemCmdAction(actionCodeType,json,query);
            } break;
            case SMS:{
                action = createSmsAction(actionCodeType,json,query);
            } break;
            case VOICE_ACTIONS:{
                try {
                    JSONObject jsonObject = JSONObject.parseObject(json);
                    String voiceData = jsonObject.getString("DATA");
                    // The order of checks decides the handler. Word-list matches win over
                    // contacts, contacts win over digit strings, and anything left becomes a
                    // search. A DATA of "12" that is also a contact name goes to the voice
                    // handler, not the dialer.
                    if (OfflineModelManager.getInstance().isGeneralWord(voiceData) ||
                            OfflineModelManager.getInstance().isPageWord(voiceData)) {
                        action = createDataAction(actionCodeType,voiceData,query);
                    } else {
                        if (ContactManager.getInstance().searchContacts(voiceData).size() > 0) {
                            action = createVoiceAction(actionCodeType,voiceData,query);
                        } else if (voiceData.matches("[0-9]+")) {
                            // digits only: handled as a phone number to dial
                            if (voiceData.length() >= 2 ||
                                    ContactManager.getInstance().searchContacts(voiceData).size() > 0) {
                                // The utterance is repacked as {"PHONENUM": ...} and the code
                                // switched to CALL_NUM because the call handlers read the number
                                // from that key. The lite CallQueryAnalyzer also rejects any code
                                // other than CALL or CALL_NUM.
                                JSONObject newJsonObject = new JSONObject();
                                newJsonObject.put("PHONENUM", voiceData);
                                json = newJsonObject.toString();
                                action = createCallAction(ActionCodeType.CALL_NUM,json,query);
                            } else {
                                action = null;
                            }
                        } else {
                            action = createSearchAction(actionCodeType,voiceData,query);
                        }
                    }
                } catch (JSONException e) {
                    Logger.error(TAG, e.toString());
                    action = null;
                }
            } break;
            // A code without a case fails loudly rather than yielding null, so each new
            // ActionCodeType needs a case here.
            default:throw new RuntimeException(TAG + "Action code " + actionCodeType + " is not yet supported");
        }
        return action;
    }

    /**
     * The "lite" check is repeated in every helper, so the product type is read at call time
     * rather than cached.
     */
    private static ActionHandler createCallAction(ActionCodeType actionCodeType,String json,String query)
    {
        if (SpeechConfig.getProductType().equals("lite"))
            return new CallQueryAnalyzer(actionCodeType,json,query);
        else
            return new OnlineCallAnalyzer(actionCodeType,json,query);
    }

    private static ActionHandler createSmsAction(ActionCodeType actionCodeType,String json,String query)
    {
        if (SpeechConfig.getProductType().equals("lite"))
            return new OfflineSmsAnalyzer(actionCodeType,json,query);
        else
            return new SmsQuery(actionCodeType,json,query,"");
    }

    /**
     * Receives the extracted DATA string, not the JSON, as its second argument.
     */
    private static ActionHandler createDataAction(ActionCodeType actionCodeType,String voiceData,String query)
    {
        if (SpeechConfig.getProductType().equals("lite"))
            return new OfflineDataActionAnalyzer(actionCodeType,voiceData,query);
        else
            return new SystemVoiceActionQuery(actionCodeType,voiceData,query);
    }

    private static ActionHandler createVoiceAction(ActionCodeType actionCodeType,String voiceData,String query)
    {
        if(SpeechConfig.getProductType().equals("lite"))
            return new  OfflineVoiceActionAnalyzer(actionCodeType,voiceData,query);
        else
            return new OnlineVoiceActionAnalyzer(actionCodeType,voiceData,query);
    }

    /**
     * The non-lite search handler gets only the code and the query; the extracted utterance is not
     * passed on.
     */
    private static ActionHandler createSearchAction(ActionCodeType actionCodeType,String voiceData,String query)
    {
        if (SpeechConfig.getProductType().equals("lite"))
            return new SmartHomeQueryAnalyzer(actionCodeType,voiceData,query);
        else
            return new OnlineVoiceQueryAnalyzer(actionCodeType,query);
    }

    private static ActionHandler createAppAction(ActionCodeType actionCodeType,String json,String query)
    {
        if (SpeechConfig.getProductType().equals("lite"))
            return new OfflineAppAnalyzer(actionCodeType,json,query);
        else
            return new OpenCloseAppQuery(actionCodeType,json,query);
    }

    private static ActionHandler createSystemCmdAction(ActionCodeType actionCodeType,String json,String query)
    {
        if (SpeechConfig.getProductType().equals("lite"))
            return new OfflineSystemCmdAnalyzer(actionCodeType,json,query);
        else
            return new SystemOptionQuery(actionCodeType,json,query);
    }
}
