/*
 * Serializable bundle of four public fields with no behaviour or defaults.
 */
package com.torsazo.speech.onebox;

import java.io.Serializable;

public class QueryParam implements Serializable {
  public String queryType;
  public String keyword;
  public String language;
  public int versionCode;
}
