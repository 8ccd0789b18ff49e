/*
 * Holds product-specific action strings and reads or rewrites the contact name inside a semantic
 * result JSON. The static block picks the strings for "lite" or "watch" once at class load. Any
 * other product type leaves every getter returning null, and nameTask is set only for watch. Both
 * name methods walk a different JSON shape per product type, using org.json rather than the
 * fastjson used by the analyzers.
 */
package speech;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProtocolUtils {
    static String TAG = "[SpeechSDK]ProtocolUtils";

    private static String callAction = null;
    private static String nameTask = null;
    private static String controlAction = null;
    private static String smsAction = null;

    static {
        if (SpeechConfig.getProductType().equals("lite")) {
            callAction = "com.torsazo.semantic.action.CALL.DIAL";
            controlAction = "com.torsazo.semantic.action.CONTROL";
            smsAction = "com.torsazo.semantic.action.SMS.SEND";
        } else  if (SpeechConfig.getProductType().equals("watch")) {
            callAction = "public.call";
            controlAction = "public.control";
            nameTask = "public.name";
            smsAction = "public.sms";
        }
    }

    public static String getCallAction() {
        return callAction;
    }

    public static String getNameTask() {
        return nameTask;
    }

    public static String getControlAction() {
        return controlAction;
    }

    public static String getSmsAction() {
        return smsAction;
    }

    /**
     * Replaces the name in place and returns the whole document re-serialised. For watch the name
     * sits at content.data[0].params.details[0].name. For lite it is clientAction.extras.name,
     * written as "name::name" to match CallQueryAnalyzer. A missing step raises JSONException,
     * which is logged and gives null; any other product type also gives null.
     */
    public static String setContactName(String query, String name) {
        if (SpeechConfig.getProductType().equals("watch")) {
            try {
                JSONObject jsonObject = new JSONObject(query);
                JSONObject jsonContent = jsonObject.getJSONObject("content");
                JSONArray jsonArray = jsonContent.getJSONArray("data");
                JSONObject jsonContact = jsonArray.getJSONObject(0);
                JSONObject jsonParams = jsonContact.getJSONObject("params");
                JSONArray jsonDetails = jsonParams.getJSONArray("details");
                JSONObject jsonName = jsonDetails.getJSONObject(0);
                jsonName.put("name", name);
                return jsonObject.toString();
            } catch (JSONException e) {
                Logger.info(TAG, "Extract contact name exception " + e);
            }
        } else if (SpeechConfig.getProductType().equals("lite")) {
            try {
                JSONObject jsonObject = new JSONObject(query);
                JSONObject jsonClientAction = jsonObject.getJSONObject("clientAction");
                JSONObject jsonExtras = jsonClientAction.getJSONObject("extras");
                // lite names are stored as "<name>::<name>"; a query without a name gives null.
                jsonExtras.getString("name");
                jsonExtras.put("name",name + "::" + name);
                return jsonObject.toString();
            } catch (JSONException e) {
                Logger.info(TAG, "Extract contact name exception " + e);
            }
        }
        return null;
    }

    /**
     * Returns a name only for an SMS result. For watch, content.task must be "public.sms"; for
     * lite, clientAction.action must be the SMS send action. Null or empty input, a parse failure,
     * another task or another product type all give null.
     */
    public static String extractSmsContactName(String query) {
        String contactName = null;
        if(!TextUtils.isEmpty(query)) {
            if (SpeechConfig.getProductType().equals("watch")) {
                try {
                    JSONObject jsonObject = new JSONObject(query);
                    JSONObject jsonContent = jsonObject.getJSONObject("content");
                    JSONArray jsonArray = jsonContent.getJSONArray("data");
                    JSONObject jsonContact = jsonArray.getJSONObject(0);
                    JSONObject jsonParams = jsonContact.getJSONObject("params");
                    JSONArray jsonDetails = jsonParams.getJSONArray("details");
                    JSONObject jsonName = jsonDetails.getJSONObject(0);
                    String name = jsonName.getString("name");
                    String task = jsonContent.getString("task");
                    if ("public.sms".equals(task))
                        contactName = name;
                } catch (Exception e) {
                    Logger.info(TAG, "Extract contact name exception " + e);
                }
            } else if (SpeechConfig.getProductType().equals("lite")) {
                try {
                    JSONObject jsonObject = new JSONObject(query);
                    JSONObject jsonClientAction = jsonObject.getJSONObject("clientAction");
                    JSONObject jsonExtras = jsonClientAction.getJSONObject("extras");
                    String nameWithIndex = jsonExtras.getString("name");
                    String action = jsonClientAction.getString("action");
                    // A name without "::" gives null.
                    int cut = nameWithIndex.indexOf("::");
                    // For "Li::Li" the separator is at index 2, so name becomes "Li".
                    String name = cut < 0 ? null : nameWithIndex.substring(0, cut);
                    if (action.equals("com.torsazo.semantic.action.SMS.SEND")) {
                        contactName = name;
                    }
                } catch (JSONException e) {
                    Logger.info(TAG, "JSON Exception:", e);
                }
            }
        }
        return contactName;
    }
}
