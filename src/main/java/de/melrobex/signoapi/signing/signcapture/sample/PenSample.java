/*
 * Mutable pen sample whose short x, y and pressure and int time all default to 0. The
 * four-argument constructor assigns them through the setters.
 */
package de.melrobex.signoapi.signing.signcapture.sample;

public class PenSample {
  /**
   * Because the fields are shorts, each coordinate and the pressure must fit in -32768 to 32767.
   */
  private short x = 0;
  private short y = 0;
  private short pressure = 0;
  private int time = 0;

  public PenSample() {
  }

  public PenSample(short x, short y, short pressure, int time) {
    setX(x);
    setY(y);
    setPressure(pressure);
    setTime(time);
  }

  public short getPressure() {
    return pressure;
  }

  public void setTime(int time) {
    this.time = time;
  }

  public void setPressure(short pressure) {
    this.pressure = pressure;
  }

  public short getX() {
    return x;
  }

  public void setX(short x) {
    this.x = x;
  }

  public short getY() {
    return y;
  }

  public void setY(short y) {
    this.y = y;
  }

  public int getTime() {
    return time;
  }
}
