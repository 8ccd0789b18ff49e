package com.torsazo.speech.location;

import speech.GeoPoint;
import speech.StringUtils;

/**
 * Holds one place as a comma-joined record; serialize and parse must keep the same eight-field
 * order: source name, source id, address, city, district, street, latitude, longitude.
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
   * Fields are joined as is, so a comma inside any text field shifts every later field when the
   * record is parsed back; type and extra are not written.
   */
  public String serialize() {
    return new StringBuffer()
        .append(sourceName)
        .append(",")
        .append(sourceId)
        .append(",")
        .append(address)
        .append(",")
        .append(city)
        .append(",")
        .append(district)
        .append(",")
        .append(street)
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
      speechLocation.setSourceName(StringUtils.nullToEmpty(arr[0]));
      speechLocation.setSourceId(StringUtils.nullToEmpty(arr[1]));
      speechLocation.setAddress(StringUtils.nullToEmpty(arr[2]));
      speechLocation.setCity(StringUtils.nullToEmpty(arr[3]));
      speechLocation.setDistrict(StringUtils.nullToEmpty(arr[4]));
      speechLocation.setStreet(StringUtils.nullToEmpty(arr[5]));
      GeoPoint geoPoint = GeoPoint.parse(arr[6], arr[7]);
      // The address doubles as the point's label.
      geoPoint.setLabel(StringUtils.nullToEmpty(arr[2]));
      speechLocation.setCoordinates(geoPoint);
    }
    return speechLocation;
  }
}
