/*
 * Draws a gray bold text label across a bitmap unless the given serial number equals a decoded
 * key, in which case the bitmap is left unchanged. Both the key and the label text are held as int
 * arrays and turned into strings by CodeDecoder.
 */
package de.melrobex.signoapi.signing.screen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import de.melrobex.signoapi.common.CodeDecoder;

public class WatermarkPainter {
  public static void drawWatermark(String serialNumber, Bitmap b) {
    if (verifyKey(serialNumber)) {
      return;
    }
    // Canvas needs a mutable bitmap; the label is drawn straight into the caller's bitmap.
    Canvas c = new Canvas(b);

    Paint p = new Paint();
    p.setStyle(Paint.Style.FILL);
    p.setColor(Color.GRAY);
    p.setTypeface(Typeface.DEFAULT_BOLD);

    int size = 0;
    int targetWidth = 0;
    // Grows the text size from 1 until the label is at least width/1.6 wide, about 62 percent of
    // the bitmap, and stops at size 9999 otherwise.
    for (int i = 1; i < 10000; i++) {
      targetWidth = (int)((double)b.getWidth()/1.6);
      p.setTextSize(i);
      size = (int) p.measureText(CodeDecoder.decodeToString(labelData));
      if (size >= targetWidth)
        break;
    }
    // x centers the target width, not the measured one. y places the baseline so the midpoint
    // between ascent and descent lands on the bitmap's vertical center.
    int x = (b.getWidth() - targetWidth) / 2;
    int y = (int) ((c.getHeight() / 2.0) - ((p.descent() + p.ascent()) / 2.0f));
    c.drawText(CodeDecoder.decodeToString(labelData), x, y, p);
  }

  private static final int[] keyData = {
      38636271, 34759914, 54983502, 54816208, 54724410,
      47411400, 22548132, 22108428, 39672639, 3912970,
      24361776, 13475908, 54206226, 32601784, 24102684,
      6071100, 9569097, 37848462, 55242594, 1754840,
      24102684, 6071100, 22548132, 22108428, 54983502,
      54816208, 54724410, 47411400, 8532729, 8229230 };

  private static final int[] labelData = {
      57315330, 527128, 26434512, 12248196, 56538054,
      38778880, 11641833, 36620750, 57056238, 53588496,
      42263559, 17494874, 26175420, 4843388, 56278962,
      31374072, 36822627, 43392434, 41227191, 48341818,
      26175420, 4843388, 26693604, 19653004, 57056238,
      53588496 };

  private static boolean verifyKey(String serialNumber) {
    return CodeDecoder.decodeToString(keyData).equals(serialNumber);
  }
}
