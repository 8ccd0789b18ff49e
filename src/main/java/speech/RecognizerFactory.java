/*
 * Supplies the native recognizer and the transcript-to-action parser for offline recognition.
 */
package speech;

public interface RecognizerFactory {
    SpeechRecognizer createRecognizer(SpeechRecognizer.RecognizerListener listener, String language);
    ActionParser createResultProcessor();
}
