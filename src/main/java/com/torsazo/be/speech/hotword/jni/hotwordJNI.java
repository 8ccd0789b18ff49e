/*
 * Declares the native entry points for the hotword controller, the hotword event interface, an
 * argument helper pair and FastMatrixTest. Most instance calls take the native pointer as a long,
 * followed by the Java wrapper it belongs to. Native code also calls back into Java through the
 * static director method below. The static initializer runs native module setup as soon as the
 * class loads.
 */
package com.torsazo.be.speech.hotword.jni;

public class hotwordJNI {

  /**
   * Every wrapper method passes its pointer first, so the native side knows which object to act
   * on.
   */
  public final static native void HotwordController_EndDetecting(long jarg1, HotwordController jarg1_);
  public final static native long new_HotwordController(long jarg1, HotwordEventInterface jarg1_);
  public final static native boolean HotwordController_LoadModelFile(long jarg1, HotwordController jarg1_, String jarg2);
  public final static native void HotwordController_SendSpeechFrame(long jarg1, HotwordController jarg1_, short[] jarg2, int jarg3);
  public final static native void delete_HotwordController(long jarg1);
  public final static native void HotwordController_SetHotwordEventHandler(long jarg1, HotwordController jarg1_, long jarg2, HotwordEventInterface jarg2_);
  public final static native void HotwordController_StartDetecting(long jarg1, HotwordController jarg1_);
  /**
   * These two calls link or unlink a Java HotwordEventInterface with its native counterpart, so
   * native events can be routed back to the Java object.
   */
  public final static native void HotwordEventInterface_change_ownership(HotwordEventInterface obj, long cptr, boolean take_or_release);
  public final static native void HotwordEventInterface_director_connect(HotwordEventInterface obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native long new_HotwordEventInterface();
  public final static native void HotwordEventInterface_OnHotwordDetected(long jarg1, HotwordEventInterface jarg1_, int jarg2);
  public final static native void delete_HotwordEventInterface(long jarg1);
  public final static native String[] get_args();
  public final static native int print_args(String[] jarg1);
  /**
   * Creation returns a raw pointer that the caller must later release with delete_FastMatrixTest.
   */
  public final static native long new_FastMatrixTest();
  public final static native void FastMatrixTest_TestPrecision(long jarg1, FastMatrixTest jarg1_);
  public final static native String FastMatrixTest_TestSpeed(long jarg1, FastMatrixTest jarg1_, int jarg2);
  public final static native void delete_FastMatrixTest(long jarg1);

  // Called from native code when a hotword is detected
  public static void SwigDirector_HotwordEventInterface_OnHotwordDetected(HotwordEventInterface self, int arg0) {
    // Dispatches to the Java override of OnHotwordDetected, passing the native int unchanged.
    self.OnHotwordDetected(arg0);
  }

  private final static native void swig_module_init();
  static {
    // Runs native module setup when the class loads, which needs the native library already
    // loaded; otherwise loading this class fails with UnsatisfiedLinkError.
    swig_module_init();
  }
}
