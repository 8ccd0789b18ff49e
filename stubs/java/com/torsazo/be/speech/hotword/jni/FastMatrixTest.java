// Stand-in for the vendor's SWIG handle of the native matrix self-test; hotwordJNI names it only as a parameter type.
package com.torsazo.be.speech.hotword.jni;

public class FastMatrixTest {
}
