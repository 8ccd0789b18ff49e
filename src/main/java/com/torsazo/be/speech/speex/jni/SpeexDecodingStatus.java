/*
 * Represents the outcome of a Speex decode step as one of three fixed instances, SUCCESS 0,
 * END_OF_STREAM 1 and ERROR 2, each carrying an integer and its name. swigToEnum turns an integer
 * into its instance, returning the table entry at that index when it matches and otherwise
 * scanning the table. It throws for any other value, such as 3.
 */
package com.torsazo.be.speech.speex.jni;

public final class SpeexDecodingStatus {
	  public final static SpeexDecodingStatus SUCCESS = new SpeexDecodingStatus("SUCCESS", 0);
	  public final static SpeexDecodingStatus END_OF_STREAM = new SpeexDecodingStatus("END_OF_STREAM");
	  public final static SpeexDecodingStatus ERROR = new SpeexDecodingStatus("ERROR");

	  public final int swigValue() {
	    return swigValue;
	  }

	  public String toString() {
	    return swigName;
	  }

	  public static SpeexDecodingStatus swigToEnum(int swigValue) {
	    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
	      return swigValues[swigValue];
	    for (int i = 0; i < swigValues.length; i++)
	      if (swigValues[i].swigValue == swigValue)
	        return swigValues[i];
	    throw new IllegalArgumentException("No enum " + SpeexDecodingStatus.class + " with value " + swigValue);
	  }

	  private SpeexDecodingStatus(String swigName) {
	    this.swigName = swigName;
	    this.swigValue = swigNext++;
	  }

	  private SpeexDecodingStatus(String swigName, int swigValue) {
	    this.swigName = swigName;
	    this.swigValue = swigValue;
	    swigNext = swigValue+1;
	  }

	  private SpeexDecodingStatus(String swigName, SpeexDecodingStatus swigEnum) {
	    this.swigName = swigName;
	    this.swigValue = swigEnum.swigValue;
	    swigNext = this.swigValue+1;
	  }

	  private static SpeexDecodingStatus[] swigValues = { SUCCESS, END_OF_STREAM, ERROR };
	  /**
	   * This zero initialiser runs only after the three constants are built, by which time they
	   * already hold 0, 1 and 2.
	   */
	  private static int swigNext = 0;
	  private final int swigValue;
	  private final String swigName;
	}
