package com.torsazo.speech.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * This represents the identifier for the api that is needed for TicAuto.
 */

@Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD})
public @interface TicAutoApi {
}
