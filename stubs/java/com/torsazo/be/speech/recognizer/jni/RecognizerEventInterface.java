// Stand-in for the vendor's recognizer event director: OnlineRecognizer calls these, subclasses override them.
package com.torsazo.be.speech.recognizer.jni;

public class RecognizerEventInterface {

    public void OnSilenceDetected(int offsetMs, String tail) {
    }

    public void OnShortPauseDetected(int offsetMs, String tail) {
    }

    public void OnPartialResult(String result, String tail) {
    }
}
