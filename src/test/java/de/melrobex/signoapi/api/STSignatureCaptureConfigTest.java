/*
 * Checks that STSignatureCaptureConfig swaps values it refuses for its defaults, in the
 * constructor and in the setters alike, while it keeps valid ones.
 */
package de.melrobex.signoapi.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class STSignatureCaptureConfigTest {

  @Test
  public void outOfRangeValuesFallBackToTheDefaults() {
    // Every argument is one the config refuses: nulls, colours whose alpha is 0, a line width of
    // 21 and a font size of 0.
    STSignatureCaptureConfig config =
        new STSignatureCaptureConfig("Sign", null, Color.TRANSPARENT, null, 0x00FF0000, 21, 0);

    assertNotNull(config.getFont());
    assertEquals(Color.BLACK, config.getTextColor());
    assertEquals(Color.BLUE, config.getSignatureColor());
    assertEquals(5, config.getLineWidth());
    assertEquals(20, config.getFontSize());
    assertEquals(new Rect(0, 0, 100, 100), config.getPosition());

    // A refused setter value leaves the current one. So 0 keeps the width at 5, while 20 is taken,
    // which puts the accepted range's end between 20 and 21.
    config.setLineWidth(0);
    assertEquals(5, config.getLineWidth());
    config.setLineWidth(20);
    assertEquals(20, config.getLineWidth());
    // Alpha 1 is enough for a colour to be accepted, as ColorValidator requires.
    config.setSignatureColor(0x01FF0000);
    assertEquals(0x01FF0000, config.getSignatureColor());
    config.setTextColor(Color.RED);
    assertEquals(Color.RED, config.getTextColor());
  }
}
