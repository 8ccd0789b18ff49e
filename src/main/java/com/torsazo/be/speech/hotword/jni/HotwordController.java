/*
 * Wraps a native hotword controller handle so Java code can load a model, start and end detection
 * and feed speech frames. Each call forwards the raw pointer and this wrapper to hotwordJNI. When
 * it owns the native object, delete() frees it, and finalize() also calls delete(). Detection
 * events go to the HotwordEventInterface given at construction or by SetHotwordEventHandler.
 */
package com.torsazo.be.speech.hotword.jni;

public class HotwordController {
  protected boolean swigCMemOwn;
  private long swigCPtr;

  /**
   * Adopts an existing native pointer; cMemoryOwn decides whether delete() frees it.
   */
  protected HotwordController(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * A null wrapper maps to pointer 0.
   */
  protected static long getCPtr(HotwordController obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // Ownership is cleared before the native delete, so a second delete() or finalize() frees
        // nothing.
        swigCMemOwn = false;
        hotwordJNI.delete_HotwordController(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public HotwordController(HotwordEventInterface hei) {
    // Passes both the handler's pointer and the handler object. The new native object is owned by
    // this wrapper.
    this(hotwordJNI.new_HotwordController(HotwordEventInterface.getCPtr(hei), hei), true);
  }

  public boolean LoadModelFile(String fileName) {
    return hotwordJNI.HotwordController_LoadModelFile(swigCPtr, this, fileName);
  }

  public void StartDetecting() {
    hotwordJNI.HotwordController_StartDetecting(swigCPtr, this);
  }

  public void EndDetecting() {
    hotwordJNI.HotwordController_EndDetecting(swigCPtr, this);
  }

  public void SendSpeechFrame(short[] data, int len) {
    hotwordJNI.HotwordController_SendSpeechFrame(swigCPtr, this, data, len);
  }

  public void SetHotwordEventHandler(HotwordEventInterface hei) {
    hotwordJNI.HotwordController_SetHotwordEventHandler(swigCPtr, this, HotwordEventInterface.getCPtr(hei), hei);
  }

}
