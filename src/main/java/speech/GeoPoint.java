/*
 * Holds a latitude/longitude pair with a text label, built through create or parse, where parse
 * maps unparsable input to (0, 0).
 */
package speech;

/**
 * 经纬度坐标对
 */
public class GeoPoint {
  /**
   * SCALE_FACTOR is not used in this class.
   */
  private static double SCALE_FACTOR = 52.35987755982988;

  private double latitude;
  private double longitude;
  private String label;

  public GeoPoint() {
    label = "";
    latitude = 0;
    longitude = 0;
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  // GeoPoint之可显标签（例如地名、自选标注名）。
  public void setLabel(String value) {
    label = value;
  }

  /**
   * 创建一GeoPoint
   */
  public static GeoPoint create(double latitude, double longitude) {
    GeoPoint geoPoint = new GeoPoint();
    geoPoint.latitude = latitude;
    geoPoint.longitude = longitude;
    return geoPoint;
  }

  // 将字符串转为位置点，解析失败时回传(0, 0)。
  public static GeoPoint parse(String latitude, String longitude) {
    // A null or non-numeric string throws from Double.valueOf and lands in the catch, so "abc"
    // gives (0, 0), the same as real zero coordinates.
    try {
      return create(
          Double.valueOf(latitude),
          Double.valueOf(longitude));
    } catch (Exception ex) {
      return create(0, 0);
    }
  }

  /**
   * 回传目前坐标对信息。
   */
  @Override
  public String toString() {
    // The label is left out of the text.
    return "[lat=" + latitude + ", lng=" + longitude + "]";
  }
}
