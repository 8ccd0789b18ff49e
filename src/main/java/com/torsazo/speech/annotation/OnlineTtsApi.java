package com.torsazo.speech.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * This represents the identifier for the api that is currently ready for Online.
 */

@Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD})
public @interface OnlineTtsApi {
}
