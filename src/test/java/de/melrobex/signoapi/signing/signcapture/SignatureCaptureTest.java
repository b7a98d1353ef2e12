/*
 * Drives the capture end to end on Robolectric with native graphics. Each test either takes the
 * capture the launcher already started (launch) or starts one with its own bounds and config on a
 * bare AppCompatActivity (open). It then signs with synthetic touches and checks the samples,
 * painted pixels, encoded data, rendered image, window layout and notifier calls. The class is its
 * own notifier and records the return code and a cancel flag.
 */
package de.melrobex.signoapi.signing.signcapture;

import static de.melrobex.signoapi.signing.signcapture.SignPad.dialog;
import static de.melrobex.signoapi.signing.signcapture.SignPad.stroke;
import static de.melrobex.signoapi.signing.signcapture.SignPad.touch;
import static de.melrobex.signoapi.signing.signcapture.SignPad.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.melrobex.signoapi.R;
import de.melrobex.signoapi.api.STSignatureCapture;
import de.melrobex.signoapi.api.STSignatureCaptureConfig;
import de.melrobex.signoapi.api.STSignatureCaptureCreator;
import de.melrobex.signoapi.api.STSignatureCaptureNotifier;
import de.melrobex.signoapi.common.STSignatureCaptureException;
import de.melrobex.signoapi.signing.screen.PointProcessor;
import de.melrobex.signoapi.signing.signcapture.sample.PenSample;

import net.beldelix.farmaserveis.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.zip.InflaterInputStream;

/** What the capture does, reached from the launcher or, for a config of its own, from a bare activity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureCaptureTest implements STSignatureCaptureNotifier {

  /**
   * Holds -1 until a confirm arrives; the confirm test shows the code equals the number of
   * samples.
   */
  private int confirmedCount = -1;
  private boolean cancelled;
  private AppCompatActivity activity;
  private STSignatureCapture capture;
  private SignatureCaptureDialog dialog;
  private STSignatureCaptureView pad;

  @Override
  public void capturingConfirmed(int returnCode) {
    confirmedCount = returnCode;
  }

  @Override
  public void capturingCancelled() {
    cancelled = true;
  }

  @Before
  public void releaseCapture() {
    // The creator keeps one capture between calls, so without this a test would get the instance a
    // previous test left behind.
    STSignatureCaptureCreator.releaseSignatureCapture();
  }

  private void launch() throws STSignatureCaptureException {
    // MainActivity's onCreate has already created, configured and started the capture. Creating
    // again here yields that same instance, and only the notifier is swapped to this test.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    capture = STSignatureCaptureCreator.createSignatureCapture(activity);
    capture.setSignatureCaptureNotifier(this);
    opened();
  }

  private void open(Rect bounds, STSignatureCaptureConfig config) throws STSignatureCaptureException {
    // A bare activity starts nothing by itself, so bounds and config go in first, then the
    // notifier, then start.
    activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    capture = STSignatureCaptureCreator.createSignatureCapture(activity);
    capture.configureDialog(bounds, config);
    capture.setSignatureCaptureNotifier(this);
    capture.startSignatureCapture();
    opened();
  }

  private void opened() {
    dialog = dialog(activity);
    pad = (STSignatureCaptureView) view(dialog, R.id.sign_area);
  }

  private int strokeStarts() {
    // Each stroke opens with exactly one pressure-0 sample, so this counts strokes.
    int starts = 0;
    for (PenSample sample : pad.getSignaturePoints()) {
      starts += sample.getPressure() == 0 ? 1 : 0;
    }
    return starts;
  }

  private void signAndConfirm() {
    // Twenty finger moves from (20, 20), then Confirm, which hands the result to the notifier.
    stroke(pad, MotionEvent.TOOL_TYPE_FINGER, 20, 20, 20);
    view(dialog, R.id.confirmBtn).performClick();
  }

  @Test
  public void fingerTouchesBecomeSamplesAndPaintedDots() throws Exception {
    launch();
    stroke(pad, MotionEvent.TOOL_TYPE_FINGER, 20, 20, 10);

    List<PenSample> samples = pad.getSignaturePoints();
    // The down sample opens the stroke with pressure 0 at the touched x, and the later samples
    // read 1024 for the pressure of 1 that touch sends.
    assertEquals(0, samples.get(0).getPressure());
    assertEquals(20, samples.get(0).getX());
    assertEquals(1024, samples.get(samples.size() - 1).getPressure());
    // The count is written as one down sample plus two for each of the nine moves after the first.
    assertEquals(1 + 2 * 9, samples.size());
    assertFalse(pad.getPaintedPoints().isEmpty());
    // Opaque blue, the default signature colour, shows up on the pad.
    assertTrue(SignPad.countPixels(SignPad.drawn(pad), 0xFF0000FF) > 0);

    // A second stroke: its first move follows its down sample with no midpoint back to the first.
    stroke(pad, MotionEvent.TOOL_TYPE_FINGER, 40, 90, 10);
    assertEquals(2 * (1 + 2 * 9) + 1, samples.size());
    // Index 19 is the second stroke's down at x 40, and index 20 is its first move, 6 and 3 pixels
    // on, at (46, 93).
    assertEquals(40, samples.get(19).getX());
    assertEquals(46, samples.get(20).getX());
    assertEquals(93, samples.get(20).getY());
  }

  /**
   * Opens a fresh capture with the given config and shows that the refused tool's down is not
   * consumed. A stroke with the accepted tool afterwards is then the only stroke start, so the
   * refused down left no sample.
   */
  private void assertRefuses(STSignatureCaptureConfig config, int refusedTool, int acceptedTool)
      throws STSignatureCaptureException {
    // The kept instance is dropped first, so open gets a capture carrying this config.
    releaseCapture();
    open(null, config);
    assertFalse(touch(pad, MotionEvent.ACTION_DOWN, refusedTool, 20, 20, 0));
    stroke(pad, acceptedTool, 20, 20, 3);
    assertEquals(1, strokeStarts());
  }

  @Test
  public void aRefusedToolIsIgnored() throws Exception {
    // Each config turns one input kind off: the stylus when pencil signing is off, the finger when
    // touch signing is off.
    STSignatureCaptureConfig noPencil = new STSignatureCaptureConfig();
    noPencil.setEnablePencilSignature(false);
    assertRefuses(noPencil, MotionEvent.TOOL_TYPE_STYLUS, MotionEvent.TOOL_TYPE_FINGER);
    STSignatureCaptureConfig noTouch = new STSignatureCaptureConfig();
    noTouch.setEnableTouchSignature(false);
    assertRefuses(noTouch, MotionEvent.TOOL_TYPE_FINGER, MotionEvent.TOOL_TYPE_STYLUS);
  }

  @Test
  public void leavingThePadEndsTheStrokeAndComingBackStartsAnother() throws Exception {
    launch();
    int finger = MotionEvent.TOOL_TYPE_FINGER;
    touch(pad, MotionEvent.ACTION_DOWN, finger, 20, 20, 0);
    touch(pad, MotionEvent.ACTION_MOVE, finger, 30, 25, 10);
    int paintedPoints = pad.getPaintedPoints().size();
    // A move just past the right edge still paints, ending the stroke there.
    touch(pad, MotionEvent.ACTION_MOVE, finger, pad.getWidth() + 5, 30, 20);
    assertTrue(pad.getPaintedPoints().size() > paintedPoints);
    paintedPoints = pad.getPaintedPoints().size();
    // A move farther out paints nothing more and starts no stroke.
    touch(pad, MotionEvent.ACTION_MOVE, finger, pad.getWidth() + 50, 35, 30);
    assertEquals(paintedPoints, pad.getPaintedPoints().size());
    assertEquals(1, strokeStarts());

    // Coming back inside with only a move, and no new down, opens a second stroke.
    touch(pad, MotionEvent.ACTION_MOVE, finger, 40, 40, 40);
    assertEquals(2, strokeStarts());
  }

  @Test
  public void confirmCancelAndRetryReachTheNotifier() throws Exception {
    launch();
    stroke(pad, MotionEvent.TOOL_TYPE_FINGER, 20, 20, 5);
    // Retry clears the samples but keeps the dialog showing and calls no notifier method, so the
    // code stays -1.
    view(dialog, R.id.retryBtn).performClick();
    assertTrue(pad.getSignaturePoints().isEmpty());
    assertTrue(dialog(activity).getDialog().isShowing());
    assertEquals(-1, confirmedCount);

    signAndConfirm();
    // The first move after Retry adds no midpoint back to the cleared stroke.
    assertEquals(1 + 1 + 2 * 19, confirmedCount);
    assertEquals(pad.getSignaturePoints().size(), confirmedCount);
    assertFalse(cancelled);

    // Confirm has dismissed the first dialog, so a fresh capture and launch provide one to cancel.
    releaseCapture();
    launch();
    view(dialog, R.id.cancelBtn).performClick();
    assertTrue(cancelled);
    // Cancel reaches the notifier and removes the dialog fragment, so the lookup finds none.
    assertNull(dialog(activity));
  }

  private static ByteBuffer littleEndian(byte[] bytes) {
    return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
  }

  /**
   * The body is zlib-deflated and starts right after the 28-byte header.
   */
  private static ByteBuffer inflatedBody(byte[] data) throws Exception {
    return littleEndian(new InflaterInputStream(
        new ByteArrayInputStream(data, 28, data.length - 28)).readAllBytes());
  }

  @Test
  public void signDataHoldsTheHeaderAndTheDeflatedStrokes() throws Exception {
    launch();
    signAndConfirm();
    byte[] data = capture.getSignData();
    List<PenSample> samples = pad.getSignaturePoints();

    ByteBuffer header = littleEndian(data);
    DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
    // In order, the fields are the int 10, the int 1, the short 22 and the short 512. Then come
    // the screen's x and y dpi truncated, its width and height in pixels, the interval, the stroke
    // count, the segment count and 1024: twelve fields in 28 bytes.
    assertEquals(10, header.getInt());
    assertEquals(1, header.getInt());
    assertEquals(22, header.getShort());
    assertEquals(512, header.getShort());
    assertEquals((int) metrics.xdpi, header.getShort());
    assertEquals((int) metrics.ydpi, header.getShort());
    assertEquals(metrics.widthPixels, header.getShort());
    assertEquals(metrics.heightPixels, header.getShort());
    // The interval is 1000 over the estimated rate, in whole ms, so 240 Hz gives 4.
    assertEquals(1000 / PointProcessor.estimateFrequency(samples), header.getShort());
    assertEquals(1, header.getShort());
    assertEquals(samples.size() - 1, header.getShort());
    assertEquals(1024, header.getShort());

    ByteBuffer body = inflatedBody(data);
    // Sixteen bytes per sample and one 8-byte entry for the single stroke.
    assertEquals(16 * samples.size() + 8, body.remaining());
    for (PenSample sample : samples) {
      assertEquals(sample.getX(), body.getInt());
      assertEquals(sample.getY(), body.getInt());
      assertEquals(sample.getPressure(), body.getInt());
      assertEquals(sample.getTime(), body.getInt());
    }
  }

  @Test
  public void normalizedSignDataKeepsOnePointPer20Milliseconds() throws Exception {
    launch();
    STSignatureCaptureConfig config = new STSignatureCaptureConfig();
    config.setEnableBiometricDataCapturing(false);
    // Turning biometric capture off on the running capture switches the data to its normalized
    // form. That form has a 20 ms interval, one point per 20 ms, and coordinates divided by the
    // pad's longer side over 640.
    capture.configureDialog(null, config);
    signAndConfirm();
    byte[] data = capture.getSignData();

    ByteBuffer header = littleEndian(data);
    header.position(20);
    assertEquals(20, header.getShort());
    assertEquals(1, header.getShort());
    int segments = header.getShort();
    List<PenSample> samples = pad.getSignaturePoints();
    // The segment count is the raw stroke's span over 20, so 410 ms gives 20.
    assertEquals((samples.get(samples.size() - 1).getTime() - samples.get(0).getTime()) / 20, segments);
    ByteBuffer body = inflatedBody(data);
    float scale = Math.max(pad.getWidth(), pad.getHeight()) / 640f;
    assertEquals((int) (20 / scale), body.getInt());
    // Offset 8 holds the first sample's pressure and time, which are a start at index 0.
    body.position(8);
    assertEquals(0, body.getInt());
    assertEquals(0, body.getInt());
    // Offset 16 × segments + 8 lands on the last sample's pressure, 1024, followed by its time,
    // which is its index.
    body.position(16 * segments + 8);
    assertEquals(1024, body.getInt());
    assertEquals(segments, body.getInt());
  }

  @Test
  public void signatureImageFollowsTheTargetAndRefusesImpossibleSizes() throws Exception {
    launch();
    signAndConfirm();

    Bitmap image = SignPad.decode(capture.getSignautureImage(600, 300, 3, 3));
    Bitmap twice = SignPad.decode(capture.getSignautureImage(1200, 600, 3, 3));
    // The image covers the 600x300 target to within a pixel and matches it on at least one side.
    assertTrue(image.getWidth() >= 599 && image.getHeight() >= 299);
    assertTrue(image.getWidth() <= 600 || image.getHeight() <= 300);
    // Doubling the target doubles each side to within 2 pixels.
    assertEquals(2 * image.getWidth(), twice.getWidth(), 2);
    assertEquals(2 * image.getHeight(), twice.getHeight(), 2);
    // The padding widens the box alike on the left and on the right.
    int first = -1;
    int last = -1;
    // Finds the first and last columns that hold blue; the empty margins on the two sides must
    // agree to within 3 pixels.
    for (int x = 0; x < image.getWidth(); x++) {
      if (SignPad.countPixels(Bitmap.createBitmap(image, x, 0, 1, image.getHeight()), 0xFF0000FF) > 0) {
        first = first < 0 ? x : first;
        last = x;
      }
    }
    assertEquals(first, image.getWidth() - 1 - last, 3);
    // A half-pixel target and one of 100000 both throw with a message.
    for (float target : new float[] {0.5f, 100000f}) {
      try {
        capture.getSignautureImage(target, target, 3, 3);
        fail("target " + target);
      } catch (STSignatureCaptureException expected) {
        assertFalse(expected.getMessage().isEmpty());
      }
    }
  }

  @Test
  public void configurePlacesHeaderTextLayoutAndBounds() throws Exception {
    STSignatureCaptureConfig config = new STSignatureCaptureConfig();
    config.setDisplayText("Sign here");
    open(new Rect(10, 20, 210, 170), config);

    RelativeLayout layout = (RelativeLayout) view(dialog, R.id.sign_capture);
    assertEquals("Sign here", ((TextView) layout.getChildAt(layout.getChildCount() - 1)).getText());
    WindowManager.LayoutParams window = dialog.getDialog().getWindow().getAttributes();
    // The window is placed from its top-left corner: x 10 and y 20 come from the rect's left and
    // top, and 200 by 150 from its size.
    assertEquals(Gravity.START | Gravity.TOP, window.gravity);
    assertEquals(10, window.x);
    assertEquals(20, window.y);
    assertEquals(200, window.width);
    assertEquals(150, window.height);

    releaseCapture();
    STSignatureCaptureConfig fullScreen = new STSignatureCaptureConfig();
    fullScreen.setEnableFullScreenCapture(true);
    open(new Rect(10, 20, 210, 170), fullScreen);
    // Full-screen capture puts a FrameLayout at the root and sizes the window to the whole screen,
    // whatever the bounds.
    assertTrue(dialog.getView() instanceof FrameLayout);
    window = dialog.getDialog().getWindow().getAttributes();
    assertEquals(Resources.getSystem().getDisplayMetrics().widthPixels, window.width);
    assertEquals(Resources.getSystem().getDisplayMetrics().heightPixels, window.height);
  }

  @Test
  public void resizeLaysTheWindowOutAgain() throws Exception {
    launch();
    WindowManager.LayoutParams window = dialog.getDialog().getWindow().getAttributes();
    assertEquals(Resources.getSystem().getDisplayMetrics().widthPixels, window.width);

    capture.configureDialog(new Rect(5, 6, 105, 86), new STSignatureCaptureConfig());
    // The bounds configured since take effect on the open window: Rect(5, 6, 105, 86) gives (5, 6)
    // and 100x80.
    capture.resizeCaptureDialog();
    window = dialog.getDialog().getWindow().getAttributes();
    assertEquals(5, window.x);
    assertEquals(6, window.y);
    assertEquals(100, window.width);
    assertEquals(80, window.height);
  }

  @Test
  public void aDialogMadeByThePublicConstructorLaysItselfOutAndTakesStrokes() {
    activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    // Built with the public constructor and set up through setters, the way a recreated fragment
    // comes back, then shown under the tag SignPad.dialog looks up.
    SignatureCaptureDialog recreated = new SignatureCaptureDialog();
    recreated.setConfig(new STSignatureCaptureConfig());
    recreated.setListener((code, result) -> { });
    recreated.show(activity.getSupportFragmentManager(), "SignDialog");
    opened();

    // With no bounds the window still spans the screen width, and strokes still paint blue.
    assertEquals(Resources.getSystem().getDisplayMetrics().widthPixels,
        dialog.getDialog().getWindow().getAttributes().width);
    stroke(pad, MotionEvent.TOOL_TYPE_FINGER, 20, 20, 5);
    assertTrue(SignPad.countPixels(SignPad.drawn(pad), 0xFF0000FF) > 0);
  }

  @Test
  public void createRefusesContextsOtherThanAnAppCompatActivityAndReleaseMakesANewInstance() throws Exception {
    // A null context, the application and a plain Activity are all refused, each with a message in
    // the form LogMessages.format builds.
    for (android.content.Context context : new android.content.Context[] {null, RuntimeEnvironment.getApplication(),
        Robolectric.buildActivity(android.app.Activity.class).setup().get()}) {
      try {
        STSignatureCaptureCreator.createSignatureCapture(context);
        fail();
      } catch (STSignatureCaptureException expected) {
        assertTrue(expected.getMessage().startsWith("STSignatureCapture: "));
      }
    }
    launch();
    STSignatureCaptureCreator.releaseSignatureCapture();
    // After a release the creator makes a new instance instead of returning the old one.
    assertNotSame(capture, STSignatureCaptureCreator.createSignatureCapture(activity));
  }
}
