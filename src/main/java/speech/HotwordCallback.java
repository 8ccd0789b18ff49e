package speech;

/**
 * Receives hotword detections from a recognizer.
 */
public interface HotwordCallback {
  /**
   * Called when a hotword phrase is detected in the audio stream.
   *
   * @param phraseId the identifier of the detected phrase.
   */
  void onHotword(int phraseId);
}
