/*
 * Holds one finished signature capture: the raw pen samples, the painted points, the surface size
 * and a line width, plus a biometric flag and an initialized flag. Both package constructors set
 * initialized to true, but only the int-width one stores a stroke color. Only the samples, the
 * painted points and the line width can be read back.
 */
package de.melrobex.signoapi.signing.signcapture;

import android.util.Size;

import de.melrobex.signoapi.signing.signcapture.sample.PenPoint;
import de.melrobex.signoapi.signing.signcapture.sample.PenSample;

import java.util.List;

public class CaptureResult {
  private List<PenSample> samples;
  private List<PenPoint> points;
  private int color;
  private Size size;
  private boolean initialized;
  private float lineWidth;
  private boolean biometricEnabled;

  public CaptureResult() {
  }

  /**
   * The int lineWidth is widened to the float field, so a width of 8 is stored as 8.0f.
   */
  CaptureResult(List<PenSample> samples, List<PenPoint> points, int color, int lineWidth, Size size, boolean biometricEnabled) {

    this.samples = samples;
    this.points = points;
    this.color = color;
    this.size = size;
    this.biometricEnabled = biometricEnabled;
    this.initialized = true;
    this.lineWidth = lineWidth;
  }

  /**
   * The view's maximum stroke width becomes the line width, and color keeps its default of 0.
   */
  CaptureResult(List<PenSample> samples, List<PenPoint> points, Size size, float maxWidth, boolean biometricEnabled) {
    this.samples = samples;
    this.points = points;
    this.size = size;
    this.biometricEnabled = biometricEnabled;
    this.initialized = true;
    this.lineWidth = maxWidth;
  }

  public List<PenSample> getSamples() {
    return samples;
  }

  float getLineWidth() {
    return lineWidth;
  }

  List<PenPoint> getPenPoints() {
    return points;
  }
}
