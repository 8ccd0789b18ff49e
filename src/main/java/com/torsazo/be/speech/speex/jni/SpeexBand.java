/*
 * Gives the Speex band choices as a fixed set of class instances with integer values, NARROWBAND 0
 * and WIDEBAND 1, rather than as a Java enum. toString returns the constant's name, and swigToEnum
 * maps an integer back through the swigValues table.
 */
package com.torsazo.be.speech.speex.jni;

public final class SpeexBand {
	  public final static SpeexBand NARROWBAND = new SpeexBand("NARROWBAND", 0);
	  public final static SpeexBand WIDEBAND = new SpeexBand("WIDEBAND");

	  public final int swigValue() {
	    return swigValue;
	  }

	  public String toString() {
	    return swigName;
	  }

	  public static SpeexBand swigToEnum(int swigValue) {
	    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
	      return swigValues[swigValue];
	    for (int i = 0; i < swigValues.length; i++)
	      if (swigValues[i].swigValue == swigValue)
	        return swigValues[i];
	    throw new IllegalArgumentException("No enum " + SpeexBand.class + " with value " + swigValue);
	  }

	  private SpeexBand(String swigName) {
	    this.swigName = swigName;
	    this.swigValue = swigNext++;
	  }

	  private SpeexBand(String swigName, int swigValue) {
	    this.swigName = swigName;
	    this.swigValue = swigValue;
	    swigNext = swigValue+1;
	  }

	  private SpeexBand(String swigName, SpeexBand swigEnum) {
	    this.swigName = swigName;
	    this.swigValue = swigEnum.swigValue;
	    swigNext = this.swigValue+1;
	  }

	  /**
	   * This table must stay below the constants: static fields initialise in textual order, so if
	   * it were placed earlier it would hold nulls.
	   */
	  private static SpeexBand[] swigValues = { NARROWBAND, WIDEBAND };
	  private static int swigNext = 0;
	  private final int swigValue;
	  private final String swigName;
	}
