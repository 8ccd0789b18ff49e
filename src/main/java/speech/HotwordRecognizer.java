package speech;

/**
 * Interface to indicate a specialized recognizer for hotword detection.
 */
public interface HotwordRecognizer extends SpeechRecognizerBase {
}
