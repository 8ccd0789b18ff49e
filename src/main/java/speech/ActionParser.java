/*
 * Converts an action JSON string from the recognizer into a new JSONObject holding "code", "param"
 * and "query". The constructor maps each ActionCodeType's GrammarUtil string form back to its enum
 * constant, and parseAction uses that map to resolve the "action" field.
 */
package speech;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.be.speech.recognizer.jni.ActionCodeType;
import com.torsazo.be.speech.recognizer.jni.GrammarUtil;

import java.util.HashMap;
import java.util.Map;

public class ActionParser {
  private static final String logTag =
      "[SpeechSDK]"
          + ActionParser.class.getSimpleName();
  /**
   * Keyed by GrammarUtil.GetActionCodeString of each constant, so lookups must use that exact
   * string form.
   */
  private Map<String, ActionCodeType> actionCodes;

  public ActionParser() {
    actionCodes = new HashMap<String, ActionCodeType>();
    for (final ActionCodeType actionCode : ActionCodeType.class.getEnumConstants()) {
      actionCodes.put(GrammarUtil.GetActionCodeString(actionCode), actionCode);
    }
  }

  public JSONObject parseAction(String actionStr) {
    if (actionStr.isEmpty()) {
      return null;
    }
    try {
      JSONObject action = JSONObject.parseObject(actionStr);
      String code = action.get("action").toString();
      String query = action.get("query").toString();
      ActionCodeType type = actionCodes.get(code);
      String param = "";
      String name = "";

      if (action.containsKey("param")) {
        param = action.get("param").toString();
      }
      // A missing or empty "param" turns the action into GARBAGE, whatever its code was.
      if (param.length() == 0) {
        type = ActionCodeType.GARBAGE;
      } else {
        name = JSONObject.parseObject(param).getString("NAME");
      }

      action = new JSONObject();
      // A CALL whose NAME is one of the emergency numbers becomes CALL_NUM, and its param is
      // rebuilt as {"PHONENUM": name}.
      if (type.equals(ActionCodeType.CALL)
          && MappingTables.emergencyNumbers.contains(name)) {
        action.put("code", ActionCodeType.CALL_NUM);
        JSONObject p = new JSONObject();
        p.put("PHONENUM", name);
        param = p.toString();
      } else {
        action.put("code", type);
      }
      action.put("param", param);
      action.put("query", query);
      return action;
    } catch (JSONException jsonError) {
      Logger.error(logTag, jsonError.toString());
      return null;
    }
  }
}
