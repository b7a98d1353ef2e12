/*
 * Runs the launcher under Robolectric, with native graphics so drawn pixels can be read. It checks
 * what a user meets: the dialog that opens at once, the screen after confirming, the finish on
 * cancel, and the watermark when there is no valid licence. Each test first releases the creator's
 * capture so that the launch makes a new one.
 */
package net.beldelix.farmaserveis;

import static de.melrobex.signoapi.signing.signcapture.SignPad.dialog;
import static de.melrobex.signoapi.signing.signcapture.SignPad.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.melrobex.signoapi.R;
import de.melrobex.signoapi.api.STSignatureCaptureCreator;
import de.melrobex.signoapi.signing.signcapture.SignPad;
import de.melrobex.signoapi.signing.signcapture.SignatureCaptureDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

  @Before
  public void releaseCapture() {
    STSignatureCaptureCreator.releaseSignatureCapture();
  }

  private MainActivity launch(String licenseKey) {
    // A null key is stored as a null extra, which the activity reads back as null.
    Intent intent = new Intent().putExtra(MainActivity.EXTRA_LICENSE_KEY, licenseKey);
    return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
  }

  private ViewGroup screen(MainActivity activity) {
    // The content frame's first child is the vertical layout MainActivity builds, with the text
    // view first and the image second.
    return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  @Test
  public void launchOpensTheSigningDialogWithPadAndButtons() {
    SignatureCaptureDialog dialog = dialog(launch(null));

    assertTrue(dialog.getDialog().isShowing());
    assertEquals(R.id.sign_capture, dialog.getView().getId());
    for (int id : new int[] {R.id.sign_area, R.id.confirmBtn, R.id.cancelBtn, R.id.retryBtn}) {
      assertTrue(view(dialog, id).isShown());
    }
    // On the default 320 dp screen the three buttons stand apart.
    assertTrue(view(dialog, R.id.cancelBtn).getRight() < view(dialog, R.id.retryBtn).getLeft());
    assertTrue(view(dialog, R.id.retryBtn).getRight() < view(dialog, R.id.confirmBtn).getLeft());
  }

  @Test
  public void signingThenConfirmingShowsTheImageAndTheDataSize() {
    MainActivity activity = launch(null);
    SignatureCaptureDialog dialog = dialog(activity);
    SignPad.stroke(view(dialog, R.id.sign_area), MotionEvent.TOOL_TYPE_FINGER, 20, 20, 20);
    view(dialog, R.id.confirmBtn).performClick();
    // Idling runs what confirm queued, so the callback and the dismissal have both happened before
    // the checks.
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(dialog.isRemoving() || !dialog.isAdded());
    String text = ((TextView) screen(activity).getChildAt(0)).getText().toString();
    assertTrue(text, text.matches("Signature data: \\d+ bytes"));
    // Stripping the non-digits leaves the byte count, which must exceed the 28-byte header.
    assertTrue(Integer.parseInt(text.replaceAll("\\D", "")) > 28);
    Bitmap image = ((BitmapDrawable) ((ImageView) screen(activity).getChildAt(1)).getDrawable()).getBitmap();
    // The image shown matches, to within a pixel, the 600x300 target the activity asks for.
    assertTrue(image.getWidth() + "x" + image.getHeight(), image.getWidth() >= 599 && image.getHeight() >= 299);
  }

  @Test
  public void cancellingFinishesTheActivity() {
    MainActivity activity = launch(null);
    view(dialog(activity), R.id.cancelBtn).performClick();

    assertTrue(activity.isFinishing());
  }

  @Test
  public void withoutAValidLicenceThePadAndTheImageCarryTheWatermark() throws Exception {
    // Neither a missing key nor a malformed one, also listed in LicenseValidatorTest, gives a
    // licence.
    for (String key : new String[] {null, "QUJDREVGR0hJSktMTU5PUA=="}) {
      STSignatureCaptureCreator.releaseSignatureCapture();
      MainActivity activity = launch(key);
      SignatureCaptureDialog dialog = dialog(activity);
      // The watermark is already on the pad before anything is signed.
      assertTrue(SignPad.hasWatermark(SignPad.drawn(view(dialog, R.id.sign_area))));

      SignPad.stroke(view(dialog, R.id.sign_area), MotionEvent.TOOL_TYPE_FINGER, 20, 20, 20);
      view(dialog, R.id.confirmBtn).performClick();
      // With no release in between, create returns the activity's capture, which holds the
      // confirmed signature.
      byte[] png = STSignatureCaptureCreator.createSignatureCapture(activity).getSignautureImage(600, 300, 3, 3);
      assertNotNull(png);
      assertTrue(SignPad.hasWatermark(SignPad.decode(png)));
    }
  }
}
