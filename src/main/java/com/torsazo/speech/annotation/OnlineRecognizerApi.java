package com.torsazo.speech.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * this represents the identifier for all online-recognizers
 */

@Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD})
public @interface OnlineRecognizerApi {
}
