package speech;

import com.torsazo.be.speech.recognizer.jni.ActionCodeType;

/**
 * Lite control result that turns on a general or page voice action; the voice data is the raw
 * word, not JSON, and becomes the object as its English keyword.
 */
public class OfflineDataActionAnalyzer extends OfflineSystemCmdAnalyzer {

    public OfflineDataActionAnalyzer(ActionCodeType actionCodeType, String voiceData, String originalQuery) {
        if (!ActionCodeType.VOICE_ACTIONS.equals(actionCodeType)) {
            throw new RuntimeException("[SpeechSDK]DataActionLite Action code " + actionCodeType + " is not supported in this task");
        }
        // Always "1", the open code, because a data action only turns something on.
        actionCode = "1";
        // voiceData is used as it is; there is no JSON here, and so no TYPE.
        objectName = KeywordMapper.toEnglishKeyword(voiceData);
        this.query = originalQuery;
    }
}
