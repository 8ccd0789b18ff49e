// Stand-in for the vendor's SWIG director class through which the native hotword engine reports a detection.
package com.torsazo.be.speech.hotword.jni;

public class HotwordEventInterface {
  // Address of the native peer; 0 while there is none.
  private long swigCPtr;

  protected static long getCPtr(HotwordEventInterface obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Called by the native engine with the id of the detected phrase; subclasses handle it.
   */
  public void OnHotwordDetected(int phraseId) {
  }
}
