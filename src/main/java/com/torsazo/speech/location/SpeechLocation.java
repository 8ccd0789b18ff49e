package com.torsazo.speech.location;

import speech.GeoPoint;
import speech.StringUtils;

/**
 * Holds one place as a comma-joined record; serialize and parse must keep the same eight-field
 * order: source name, source id, address, city, district, street, latitude, longitude. In the text
 * fields '%' is written as "%25" and ',' as "%2C".
 */
public class SpeechLocation {
  private String sourceName = "";
  private String sourceId = "";
  private String address = "";
  private String city = "";
  private String district = "";
  private String street = "";
  private String extra = "";
  private GeoPoint coordinates = new GeoPoint();
  private Type type = Type.BAIDU;

  public enum Type {
    BAIDU,
    GCJ,
  }

  public void setSourceName(String sourceName) {
    this.sourceName = sourceName;
  }

  public void setSourceId(String sourceId) {
    this.sourceId = sourceId;
  }

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public void setCity(String city) {
    this.city = city;
  }

  public void setDistrict(String district) {
    this.district = district;
  }

  public void setStreet(String street) {
    this.street = street;
  }

  public GeoPoint getCoordinates() {
    return coordinates;
  }

  public void setCoordinates(GeoPoint coordinates) {
    this.coordinates = coordinates;
  }

  /**
   * Text fields are escaped, so a comma inside one does not shift the later fields when the record
   * is parsed back; type and extra are not written.
   */
  public String serialize() {
    return new StringBuffer()
        .append(escape(sourceName))
        .append(",")
        .append(escape(sourceId))
        .append(",")
        .append(escape(address))
        .append(",")
        .append(escape(city))
        .append(",")
        .append(escape(district))
        .append(",")
        .append(escape(street))
        .append(",")
        .append(coordinates.getLatitude())
        .append(",")
        .append(coordinates.getLongitude())
        .toString();
  }

  /**
   * A blank or null string yields a location with the default empty fields.
   */
  public static SpeechLocation parse(String str) {
    SpeechLocation speechLocation = new SpeechLocation();
    if (StringUtils.isNotBlank(str)) {
      // Fewer than eight fields throws ArrayIndexOutOfBoundsException, and String.split drops
      // trailing empty fields, so a record ending in empty values also fails here.
      String[] arr = str.split(",");
      speechLocation.setSourceName(StringUtils.nullToEmpty(unescape(arr[0])));
      speechLocation.setSourceId(StringUtils.nullToEmpty(unescape(arr[1])));
      speechLocation.setAddress(StringUtils.nullToEmpty(unescape(arr[2])));
      speechLocation.setCity(StringUtils.nullToEmpty(unescape(arr[3])));
      speechLocation.setDistrict(StringUtils.nullToEmpty(unescape(arr[4])));
      speechLocation.setStreet(StringUtils.nullToEmpty(unescape(arr[5])));
      GeoPoint geoPoint = GeoPoint.parse(arr[6], arr[7]);
      // The address doubles as the point's label.
      geoPoint.setLabel(StringUtils.nullToEmpty(unescape(arr[2])));
      speechLocation.setCoordinates(geoPoint);
    }
    return speechLocation;
  }

  private static String escape(String field) {
    // A null field is written as "null".
    return String.valueOf(field).replace("%", "%25").replace(",", "%2C");
  }

  private static String unescape(String field) {
    return field.replace("%2C", ",").replace("%25", "%");
  }
}
