/*
 * Stores a touch point whose coordinates are paired with either a pressure or a timestamp,
 * depending on the constructor, while the other value stays 0. speedTo compares two timed points.
 */
package de.melrobex.signoapi.signing.signcapture.sample;

public class PenPoint {

  private float x;
  private float y;
  private float pressure;
  private long time;

  public PenPoint(float x, float y, float pressure) {
    this.x = x;
    this.y = y;
    this.pressure = pressure;
  }

  public PenPoint(float x, float y, long time) {
    this.x = x;
    this.y = y;
    this.time = time;
  }

  private float distanceTo(PenPoint p2) {
    return (float) (Math.sqrt(Math.pow((x - p2.x), 2) + Math.pow((y - p2.y), 2)));
  }

  public float getX() {
    return x;
  }

  /**
   * Divides the straight-line distance by this.time - p2.time. For example, (3,4) at t=10 against
   * (0,0) at t=5 gives 5 / 5 = 1. The result is negative when p2 is later, and -1 is returned when
   * the distance or the time difference is zero.
   */
  public float speedTo(PenPoint p2) {
    float dist = this.distanceTo(p2);
    long time = this.time - p2.time;
    if (dist != 0 && time != 0) {
      return (dist / time);
    }
    return -1;
  }

  public float getY() {
    return y;
  }

  public float getPressure() {
    return pressure;
  }

  public long getTime() {
    return time;
  }
}
