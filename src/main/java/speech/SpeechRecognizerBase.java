package speech;

/**
 * A recognizer that hands out the audio stream it reads from the microphone.
 */
public interface SpeechRecognizerBase {
  /**
   * Returns the open audio stream, or a newly opened one when there is none.
   */
  AudioSource acquireStream();
}
