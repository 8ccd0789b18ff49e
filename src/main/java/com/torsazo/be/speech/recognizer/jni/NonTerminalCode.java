/*
 * Numbers the grammar's non-terminal codes: INVALID_NON_TERMINAL_CODE is 0, then ROOT 1 through
 * SYSCMD 5. Each constructor advances a shared counter, so an explicit value restarts the sequence
 * for the constants after it.
 */
package com.torsazo.be.speech.recognizer.jni;

public enum NonTerminalCode {
	  INVALID_NON_TERMINAL_CODE(0),
	  ROOT,
	  CONTACT,
	  APPS,
	  VOICE_ACTION,
	  SYSCMD;

	  public final int swigValue() {
	    return swigValue;
	  }

	  public static NonTerminalCode swigToEnum(int swigValue) {
	    NonTerminalCode[] swigValues = NonTerminalCode.class.getEnumConstants();
	    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
	      return swigValues[swigValue];
	    for (NonTerminalCode swigEnum : swigValues)
	      if (swigEnum.swigValue == swigValue)
	        return swigEnum;
	    throw new IllegalArgumentException("No enum " + NonTerminalCode.class + " with value " + swigValue);
	  }

	  private NonTerminalCode() {
	    this.swigValue = SwigNext.next++;
	  }

	  /**
	   * An explicit value also moves the counter to that value plus one, so the next plain
	   * constant continues from it.
	   */
	  private NonTerminalCode(int swigValue) {
	    this.swigValue = swigValue;
	    SwigNext.next = swigValue+1;
	  }

	  private NonTerminalCode(NonTerminalCode swigEnum) {
	    this.swigValue = swigEnum.swigValue;
	    SwigNext.next = this.swigValue+1;
	  }

	  private final int swigValue;

	  private static class SwigNext {
	    private static int next = 0;
	  }
	}
