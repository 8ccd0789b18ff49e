/*
 * Numbers the recognizer's model kinds from kGeneralModel at 0 up to kPoiModel at 5, each constant
 * without an explicit value taking one more than the previous one.
 */
package com.torsazo.be.speech.recognizer.jni;

public enum ModelType {
	  kGeneralModel(0),
	  kMultiKeywordModel,
	  kContactsOnlyModel,
	  kEnglishModel,
	  kGarbageModel,
	  kPoiModel;

	  public final int swigValue() {
	    return swigValue;
	  }

	  /**
	   * Looks the value up by index when it equals a constant's position, otherwise scans every
	   * constant; any value outside 0 to 5 throws IllegalArgumentException.
	   */
	  public static ModelType swigToEnum(int swigValue) {
	    ModelType[] swigValues = ModelType.class.getEnumConstants();
	    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
	      return swigValues[swigValue];
	    for (ModelType swigEnum : swigValues)
	      if (swigEnum.swigValue == swigValue)
	        return swigEnum;
	    throw new IllegalArgumentException("No enum " + ModelType.class + " with value " + swigValue);
	  }

	  private ModelType() {
	    this.swigValue = SwigNext.next++;
	  }

	  private ModelType(int swigValue) {
	    this.swigValue = swigValue;
	    SwigNext.next = swigValue+1;
	  }

	  private ModelType(ModelType swigEnum) {
	    this.swigValue = swigEnum.swigValue;
	    SwigNext.next = this.swigValue+1;
	  }

	  private final int swigValue;

	  private static class SwigNext {
	    private static int next = 0;
	  }
	}
