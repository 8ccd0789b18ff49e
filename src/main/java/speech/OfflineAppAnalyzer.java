package speech;

import com.torsazo.be.speech.recognizer.jni.ActionCodeType;

/**
 * Lite control result that opens or closes the app named in NAME.
 */
public class OfflineAppAnalyzer extends OfflineSystemCmdAnalyzer {

    public OfflineAppAnalyzer(ActionCodeType actionCodeType, String json, String originalQuery) {
        if (!ActionCodeType.APP.equals(actionCodeType)) {
            throw new RuntimeException("[SpeechSDK]AppLite Action code " + actionCodeType + " is not supported in this task");
        }
        // NAME is kept as spoken; unlike SYSTEM_CMD, it is not mapped to an English keyword.
        readCommand(json);
        this.query = originalQuery;
    }
}
