/*
 * Helpers for the capture tests. dialog and view find the open signing dialog and its controls.
 * stroke and touch feed synthetic MotionEvents to the pad, and drawn, countPixels and hasWatermark
 * read back what was painted. dialog comes first, since the dialog's fragment appears only once
 * the main looper has been idled.
 */
package de.melrobex.signoapi.signing.signcapture;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

/** Test helper: finds the signing dialog, signs on its pad and looks for the grey watermark. */
public final class SignPad {

  private SignPad() {
  }

  /** Runs what the main looper holds and returns the signing dialog that the activity shows. */
  public static SignatureCaptureDialog dialog(FragmentActivity activity) {
    shadowOf(Looper.getMainLooper()).idle();
    // The tag must match the one the dialog is shown under; when no such fragment exists the
    // result is null.
    return (SignatureCaptureDialog) activity.getSupportFragmentManager().findFragmentByTag("SignDialog");
  }

  public static View view(SignatureCaptureDialog dialog, int id) {
    // The controls live in the dialog's window, so the lookup goes through getDialog and not
    // through the fragment's view.
    return dialog.getDialog().findViewById(id);
  }

  /**
   * One stroke with the given tool: down at (x, y), then moves 10 ms apart, then up. The pad takes
   * the pen's speed, and so the line's width, from the real clock, so the moves wait 10 ms too.
   */
  public static void stroke(View pad, int toolType, float x, float y, int moves) {
    // With 3 moves from (20, 20), the down comes at 0 ms. The moves go to (26, 23), (32, 26) and
    // (38, 29) at 10, 20 and 30 ms, and the up comes at (38, 29) at 40 ms.
    touch(pad, MotionEvent.ACTION_DOWN, toolType, x, y, 0);
    for (int i = 1; i <= moves; i++) {
      long resume = System.currentTimeMillis() + 10;
      while (System.currentTimeMillis() < resume) {
        Thread.onSpinWait();
      }
      touch(pad, MotionEvent.ACTION_MOVE, toolType, x + 6 * i, y + 3 * i, 10 * i);
    }
    touch(pad, MotionEvent.ACTION_UP, toolType, x + 6 * moves, y + 3 * moves, 10 * moves + 10);
  }

  public static boolean touch(View pad, int action, int toolType, float x, float y, long time) {
    MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
    properties.toolType = toolType;
    MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
    coords.x = x;
    coords.y = y;
    coords.pressure = 1f;
    // The down time is fixed at 1000 and each event lands time ms later, with one pointer at
    // pressure 1.
    MotionEvent event = MotionEvent.obtain(1000, 1000 + time, action, 1,
        new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords},
        0, 0, 1f, 1f, 0, 0, 0, 0);
    // Returns whether the pad consumed the event; a refused tool yields false.
    return pad.dispatchTouchEvent(event);
  }

  public static Bitmap drawn(View view) {
    // The view must be laid out first, since its width and height set the bitmap's size.
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    return bitmap;
  }

  public static Bitmap decode(byte[] png) {
    return BitmapFactory.decodeByteArray(png, 0, png.length);
  }

  public static int countPixels(Bitmap bitmap, int color) {
    int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    int count = 0;
    for (int pixel : pixels) {
      // Only exact ARGB matches count, so antialiased or translucent edges of the same hue are
      // missed.
      if (pixel == color) {
        count++;
      }
    }
    return count;
  }

  public static boolean hasWatermark(Bitmap bitmap) {
    // A single pixel of exactly Color.GRAY counts as the watermark.
    return countPixels(bitmap, Color.GRAY) > 0;
  }
}
