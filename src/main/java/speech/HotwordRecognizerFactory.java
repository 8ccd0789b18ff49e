/*
 * Maps an exact, case-sensitive type string to a new recognizer instance; any other string throws,
 * and a null type fails on equals.
 */
package speech;

public class HotwordRecognizerFactory {
  public static HotwordRecognizer create(String type) {
    if (type.equals("HOTWORD_DSP")) {
      return new DspHotwordRecognizer();
    } else if (type.equals("HOTWORD_AP")) {
      return new AudioSourceHotwordRecognizer();
    } else {
      throw new RuntimeException("Unknown hotword type " + type);
    }
  }
}
