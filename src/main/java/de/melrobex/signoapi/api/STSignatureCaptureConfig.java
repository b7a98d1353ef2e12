/*
 * Holds the look and input options handed to configureDialog. Values come either from fixed
 * defaults or from constructor arguments passed through the same setters. The setters never reject
 * input: a null font or position, a font size below 1, a line width outside 1 to 20, or a color
 * that ColorValidator rejects is replaced by the default the no-argument constructor uses. The
 * display text and the enable flags are stored as given. Instances are mutable, and a passed Rect
 * is kept by reference.
 */
package de.melrobex.signoapi.api;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;

import de.melrobex.signoapi.common.ColorValidator;

/**
 * Data class that holds the signature capture view's style and configuration properties.
 */
public class STSignatureCaptureConfig {

  /**
   * May be null; neither constructor nor setter substitutes a default text.
   */
  private String displayText;
  private Typeface font;
  private int textColor;
  private int signatureColor;
  private int lineWidth;
  private int fontSize;
  /**
   * Holds the caller's Rect object itself, so later changes to that Rect show through getPosition.
   */
  private Rect position;
  private boolean enablePencilSignature;
  private boolean enableTouchSignature;
  private boolean enableBiometricDataCapturing;
  /**
   * Only the no-argument constructor sets this explicitly; the other constructor leaves it at the
   * Java default false.
   */
  private boolean enableFullScreenCapture;

  /**
   * Creates a new capture view configuration instance with reasonable default values.
   *
   * @see STSignatureCaptureConfig
   */
  public STSignatureCaptureConfig() {
    displayText = null;
    font = Typeface.create("Arial", Typeface.NORMAL);
    textColor = Color.BLACK;
    signatureColor = Color.BLUE;
    lineWidth = 5;
    fontSize = 20;
    // Left and top 0, right and bottom 100, giving a 100 by 100 area.
    position = new Rect(0, 0, 100, 100);
    enablePencilSignature = true;
    enableTouchSignature = true;
    enableBiometricDataCapturing = true;
    enableFullScreenCapture = false;
  }

  /**
   * Creates a new capture view configuration instance.
   *
   * @param displayStr Text to be displayed on the capture view as a header or hint.
   * @param typeface Font that shall be used.
   * @param color Text color that shall be used.
   * @param position Position (AWT-like rectangle structure) of the whole capture view.
   * @param sigColor Color to be used for drawing the signature function.
   * @param lineWidth Signature line-width.
   * @param fontSize Font size of the provided text displayed on the capture view.
   */
  public STSignatureCaptureConfig(
          final String displayStr,
          final Typeface typeface,
          final int color,
          final Rect position,
          final int sigColor,
          final int lineWidth,
          final int fontSize) {

    // Assigned directly, so a null text stays null, unlike font and position, which go through
    // setters with fallbacks.
    this.displayText = displayStr;
    // The setters apply the same fallbacks as later calls would; for example a lineWidth of 0
    // becomes 5 and a fontSize of 0 becomes 20.
    this.setFont(typeface);
    this.setTextColor(color);
    this.setSignatureColor(sigColor);
    this.setLineWidth(lineWidth);
    this.setPosition(position);
    this.setFontSize(fontSize);
    // enableFullScreenCapture is not assigned here, so it keeps false.
    this.enablePencilSignature = true;
    this.enableTouchSignature = true;
    this.enableBiometricDataCapturing = true;
  }

  /**
   * @return The header or hint text (of the capture view).
   */
  public String getDisplayText() {
    return displayText;
  }

  /**
   * @return The currently set signature capture area font.
   */
  public Typeface getFont() {
    return this.font;
  }

  /**
   * Returns The currently set signature capture area font size.
   *
   * @return the font size
   */
  public int getFontSize() {
    return this.fontSize;
  }

  /**
   * Returns The currently set signature capture area line width.
   *
   * @return the line width
   */
  public int getLineWidth() {
    return this.lineWidth;
  }

  /**
   * Returns The currently set signature capture area position (AWT-like rectangle).
   *
   * @return the position rectangle of the capture view
   */
  public Rect getPosition() {
    // Returns the stored Rect itself rather than a copy, so changing it changes this
    // configuration.
    return this.position;
  }

  /**
   * The currently set capture view configuration's signature color.
   *
   * @return Signature color encoded as integer
   */
  public int getSignatureColor() {
    return this.signatureColor;
  }

  /**
   * Returns The currently set signature capture area text color.
   *
   * @return the text color
   */
  public int getTextColor() {
    return this.textColor;
  }

  /**
   * Returns whether biometric data capturing is enabled.
   *
   * @return the enableBiometricDataCapturing
   */
  public boolean isEnableBiometricDataCapturing() {
    return this.enableBiometricDataCapturing;
  }

  /**
   * Returns whether full screen usage should be performed.
   *
   * @return the enableFullScreenCapture
   */
  public boolean isEnableFullScreenCapture() {
    return this.enableFullScreenCapture;
  }

  /**
   * @return <code>true</code> if the pencil-signature design for signing is allowed to be used else
   *     <code>false</code>.
   */
  public boolean isEnablePencilSignature() {
    return enablePencilSignature;
  }

  /**
   * Returns <code>true</code> if the touch-signature design for signing is allowed to be used else
   * <code>false</code>.
   *
   * @return the isEnableTouchSignature
   */
  public boolean isEnableTouchSignature() {
    return this.enableTouchSignature;
  }

  /**
   * Sets a header or hint text.
   *
   * @param displayText Information text to be displayed on the capture view.
   */
  public void setDisplayText(final String displayText) {
    this.displayText = displayText;
  }

  /**
   * True by activate gesture data capturing algorithm.
   *
   * @param enableBiometricDataCapturing the enableBiometricDataCapturing to set
   */
  public void setEnableBiometricDataCapturing(final boolean enableBiometricDataCapturing) {
    this.enableBiometricDataCapturing = enableBiometricDataCapturing;
  }

  /**
   * True by using full screen usage for capturing.
   *
   * @param enableFullScreenCapture the enableFullScreenCapture to set
   */
  public void setEnableFullScreenCapture(final boolean enableFullScreenCapture) {
    this.enableFullScreenCapture = enableFullScreenCapture;
  }

  /**
   * Setter for an indication, whether pencil signature signing is allowed to be used.
   *
   * @param enablePencilSignature <code>true</code> if pencil signature design shall be used for signing,
   *     <code>false</code> otherwise.
   */
  public void setEnablePencilSignature(final boolean enablePencilSignature) {
    this.enablePencilSignature = enablePencilSignature;
  }

  /**
   * Setter for an indication, whether touch signature signing is allowed to be used.
   *
   * @param enableTouchSignature <code>true</code> if touch signature design shall be used for
   *     signing, <code>false</code> otherwise.
   */
  public void setEnableTouchSignature(final boolean enableTouchSignature) {
    this.enableTouchSignature = enableTouchSignature;
  }

  /**
   * Sets the font for the capture view's text.
   *
   * @param font Font that shall be used.
   */
  public void setFont(final Typeface font) {
    // A null font is replaced by a new Arial typeface, so getFont never returns null.
    if (font == null) {
      this.font = Typeface.create("Arial", Typeface.NORMAL);
    } else {
      this.font = font;
    }
  }

  /**
   * Sets the font size for the capture view text.
   *
   * @param fontSize Font size to be used on the capture view.
   */
  public void setFontSize(final int fontSize) {
    // Values below 1 fall back to 20; for example 0 or -3 give 20, while 1 is kept.
    if (fontSize < 1) {
      this.fontSize = 20;
    } else {
      this.fontSize = fontSize;
    }
  }

  /**
   * Sets the signature drawing line width. Must be > 0 and <= 20.
   *
   * @param lineWidth Pen width that is used for signature drawing.
   */
  public void setLineWidth(final int lineWidth) {
    // Only 1 to 20 inclusive are kept; 0 or 21 fall back to 5.
    if (lineWidth < 1 || lineWidth > 20) {
      this.lineWidth = 5;
    } else {
      this.lineWidth = lineWidth;
    }
  }

  /**
   * Sets the capture view's position as an AWT-like rectangle.
   *
   * @param position Capture view bounds.
   */
  public void setPosition(final Rect position) {
    // A null position falls back to the 100 by 100 default; any other Rect is stored without
    // copying.
    if (position == null) {
      this.position = new Rect(0, 0, 100, 100);
    } else {
      this.position = position;
    }
  }

  /**
   * Sets the signature color parameter.
   *
   * @param signatureColor Signature color.
   */
  public void setSignatureColor(final int signatureColor) {
    // Any value ColorValidator rejects falls back to Color.BLUE, the no-argument constructor's
    // default.
    if (!ColorValidator.isValidColor(signatureColor)) {
      this.signatureColor = Color.BLUE;
    } else {
      this.signatureColor = signatureColor;
    }
  }

  /**
   * Sets the text color for capture view.
   *
   * @param textColor Text color as integer encoded color.
   */
  public void setTextColor(final int textColor) {
    // Rejected values fall back to Color.BLACK, matching the no-argument constructor.
    if (!ColorValidator.isValidColor(textColor)) {
      this.textColor = Color.BLACK;
    } else {
      this.textColor = textColor;
    }
  }
}
