/*
 * Goes straight into signature capture. onCreate builds a vertical text-and-image screen and
 * obtains the capture from the creator. It then hands the capture the licence key from the intent,
 * a default config with null bounds and itself as notifier, and only then starts it. Confirming
 * reads the encoded data and a rendered PNG from that same capture, and cancelling finishes the
 * activity. onDestroy releases the creator's instance, so a later launch gets a fresh one.
 */
package net.beldelix.farmaserveis;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.melrobex.signoapi.R;
import de.melrobex.signoapi.api.STSignatureCapture;
import de.melrobex.signoapi.api.STSignatureCaptureConfig;
import de.melrobex.signoapi.api.STSignatureCaptureCreator;
import de.melrobex.signoapi.api.STSignatureCaptureNotifier;
import de.melrobex.signoapi.common.STSignatureCaptureException;

/**
 * Launcher: opens the signing dialog at once and, once the signature is confirmed, shows its image
 * and the size of its encoded data.
 */
public class MainActivity extends AppCompatActivity implements STSignatureCaptureNotifier {

  /** Intent extra holding the licence key; without it the capture runs unlicensed. */
  public static final String EXTRA_LICENSE_KEY = "licenseKey";

  /**
   * Stays null when creation fails; the callbacks read it unchecked, which holds because the
   * notifier is only registered after creation succeeds.
   */
  private STSignatureCapture capture;
  private ImageView signatureImage;
  private TextView signatureInfo;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    signatureInfo = new TextView(this);
    signatureImage = new ImageView(this);
    content.addView(signatureInfo);
    content.addView(signatureImage);
    setContentView(content);

    try {
      capture = STSignatureCaptureCreator.createSignatureCapture(this);
    } catch (STSignatureCaptureException e) {
      // On failure the message takes the text view and no dialog opens, since the rest of setup is
      // skipped.
      signatureInfo.setText(e.getMessage());
      return;
    }
    // An absent extra yields null, and the capture then runs unlicensed, so the pad and the image
    // carry the watermark.
    capture.setLicenseKey(getIntent().getStringExtra(EXTRA_LICENSE_KEY));
    capture.configureDialog(null, new STSignatureCaptureConfig());
    capture.setSignatureCaptureNotifier(this);
    // Bounds, config and notifier go in before start, so the dialog opens with them; null bounds
    // give a window as wide as the screen.
    capture.startSignatureCapture();
  }

  @Override
  protected void onDestroy() {
    STSignatureCaptureCreator.releaseSignatureCapture();
    super.onDestroy();
  }

  /** Reads the results here, while the dialog that holds them is still attached. */
  @Override
  public void capturingConfirmed(int returnCode) {
    byte[] data = capture.getSignData();
    // A null result shows as 0 bytes rather than failing on length.
    signatureInfo.setText(getString(R.string.sign_data_size, data == null ? 0 : data.length));
    try {
      // A 600x300 px target, with pen widths of 3.
      byte[] png = capture.getSignautureImage(600, 300, 3, 3);
      if (png != null) {
        signatureImage.setImageBitmap(BitmapFactory.decodeByteArray(png, 0, png.length));
      }
    } catch (STSignatureCaptureException e) {
      // A rendering failure replaces the size text with the exception's message.
      signatureInfo.setText(e.getMessage());
    }
  }

  @Override
  public void capturingCancelled() {
    finish();
  }
}
