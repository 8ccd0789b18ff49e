/*
 * Selects whether the Speex wrapper encodes or decodes, as two fixed instances, ENCODE 0 and
 * DECODE 1, each with its name. swigValue() gives the integer for an instance, and swigToEnum maps
 * an integer back to it.
 */
package com.torsazo.be.speech.speex.jni;

public final class SpeexWrapperMode {
	  public final static SpeexWrapperMode ENCODE = new SpeexWrapperMode("ENCODE", 0);
	  public final static SpeexWrapperMode DECODE = new SpeexWrapperMode("DECODE");

	  public final int swigValue() {
	    return swigValue;
	  }

	  public String toString() {
	    return swigName;
	  }

	  /**
	   * For example, 1 matches the table entry at index 1 and returns DECODE at once. A value like
	   * -1 fails the index check, finds no match in the scan and throws.
	   */
	  public static SpeexWrapperMode swigToEnum(int swigValue) {
	    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
	      return swigValues[swigValue];
	    for (int i = 0; i < swigValues.length; i++)
	      if (swigValues[i].swigValue == swigValue)
	        return swigValues[i];
	    throw new IllegalArgumentException("No enum " + SpeexWrapperMode.class + " with value " + swigValue);
	  }

	  private SpeexWrapperMode(String swigName) {
	    this.swigName = swigName;
	    this.swigValue = swigNext++;
	  }

	  private SpeexWrapperMode(String swigName, int swigValue) {
	    this.swigName = swigName;
	    this.swigValue = swigValue;
	    swigNext = swigValue+1;
	  }

	  private SpeexWrapperMode(String swigName, SpeexWrapperMode swigEnum) {
	    this.swigName = swigName;
	    this.swigValue = swigEnum.swigValue;
	    swigNext = this.swigValue+1;
	  }

	  private static SpeexWrapperMode[] swigValues = { ENCODE, DECODE };
	  private static int swigNext = 0;
	  private final int swigValue;
	  private final String swigName;
	}
