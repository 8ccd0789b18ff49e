/*
 * Maps the recognizer's action codes to fixed integers: INVALID_ACTION_CODE is pinned to 0 and
 * each later constant takes the previous value plus one, so CALL is 1 and SYSTEM_CMD is 13.
 * swigToEnum maps an integer back to its constant or throws.
 */
package com.torsazo.be.speech.recognizer.jni;

public enum ActionCodeType {
	  INVALID_ACTION_CODE(0),
	  CALL,
	  SMS,
	  VOICE_ACTIONS,
	  GARBAGE,
	  OPEN_APP,
	  CLOSE_APP,
	  UNKNOWN_CODE,
	  CALL_NUM,
	  ENABLE_SYSTEM_CMD,
	  DISABLE_SYSTEM_CMD,
	  KEYWORDS,
	  APP,
	  SYSTEM_CMD;

	  public final int swigValue() {
	    return swigValue;
	  }

	  public static ActionCodeType swigToEnum(int swigValue) {
	    ActionCodeType[] swigValues = ActionCodeType.class.getEnumConstants();
	    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
	      return swigValues[swigValue];
	    for (ActionCodeType swigEnum : swigValues)
	      if (swigEnum.swigValue == swigValue)
	        return swigEnum;
	    throw new IllegalArgumentException("No enum " + ActionCodeType.class + " with value " + swigValue);
	  }

	  private ActionCodeType() {
	    this.swigValue = SwigNext.next++;
	  }

	  private ActionCodeType(int swigValue) {
	    this.swigValue = swigValue;
	    SwigNext.next = swigValue+1;
	  }

	  private ActionCodeType(ActionCodeType swigEnum) {
	    this.swigValue = swigEnum.swigValue;
	    SwigNext.next = this.swigValue+1;
	  }

	  private final int swigValue;

	  /**
	   * The counter lives in this nested class because an enum constructor may not read the enum's
	   * own non-constant static fields.
	   */
	  private static class SwigNext {
	    private static int next = 0;
	  }
	}
