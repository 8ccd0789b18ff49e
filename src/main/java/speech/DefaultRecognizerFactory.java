/*
 * Builds a native recognizer only for a language with a loaded offline model, returning null
 * otherwise; each call for a result processor returns a new ActionParser.
 */
package speech;

public class DefaultRecognizerFactory implements RecognizerFactory {
    public DefaultRecognizerFactory() {}

    @Override
    public SpeechRecognizer createRecognizer(SpeechRecognizer.RecognizerListener listener, String language) {
        SpeechRecognizer recognizer = null;
        if(OfflineModelManager.getInstance().hasModel(language)) {
            recognizer = new SpeechRecognizer(listener, OfflineModelManager.getInstance().getModel(language));
        }

        return recognizer;
    }

    @Override
    public ActionParser createResultProcessor() {
        return new ActionParser();
    }
}
