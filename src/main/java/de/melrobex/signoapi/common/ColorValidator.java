/*
 * Judges an ARGB colour int by its alpha byte alone: 0x01FF0000 passes and 0x00FF0000 fails,
 * whatever the red, green and blue.
 */
package de.melrobex.signoapi.common;

import android.graphics.Color;

/** Tells apart colours that can show from those that cannot. */
public class ColorValidator {

  private ColorValidator() {
  }

  /**
   * A fully transparent colour (alpha 0) cannot show and is rejected; any other alpha is valid.
   */
  public static boolean isValidColor(int color) {
    return Color.alpha(color) != 0;
  }
}
