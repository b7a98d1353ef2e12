/*
 * Shows a signature capture view in a dialog fragment, sizes its window from the config, the
 * capture bounds or the screen, and reports outcomes through a Listener. onCreate picks the theme,
 * and onCreateView inflates the layout, wires the three buttons and gives the view a cached bitmap
 * on each resize. onResume and startCapture reapply the window layout. The confirm button builds
 * the CaptureResult that renderSignatureImage and exportSignature later read, so those two calls
 * need a prior confirm. Config, listener and signing text are read while the view is created, so
 * they must be set before the dialog is shown.
 */
package de.melrobex.signoapi.signing.signcapture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import de.melrobex.signoapi.R;
import de.melrobex.signoapi.api.STSignatureCaptureConfig;
import de.melrobex.signoapi.common.LicenseValidator;
import de.melrobex.signoapi.common.STSignatureCaptureException;
import de.melrobex.signoapi.signing.encoding.SignatureEncoder;
import de.melrobex.signoapi.signing.screen.ScreenInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressLint("ValidFragment")
public class SignatureCaptureDialog extends DialogFragment implements View.OnClickListener {

  public interface Listener {

    /**
     * This callback receives all results that are created during the capture process.
     * @param code the result code
     * @param captureResult the {@link CaptureResult}
     */
    void onResult(ResultCode code, CaptureResult captureResult);
  }

  public enum ResultCode {
    /**
     * this code stands for the successful completion of the data capturing process.
     */
    OK,
    /**
     * this code stands for the aborted completion of the data capturing process.
     */
    CANCEL,
    /**
     * this code stands for the restart of the data capturing process.
     */
    RETRY,
    /**
     * the first input on the {@link STSignatureCaptureView} has been detected.
     */
    CAPTURE_STARTED
  }

  /**
   * Assigned in onCreateView, so onClick, startCapture, exportSignature and the resolve helpers
   * need the view to exist first.
   */
  private STSignatureCaptureView signatureView;

  /**
   * Stays null until the confirm button is pressed, and renderSignatureImage and exportSignature
   * dereference it without a check.
   */
  private CaptureResult result;

  /**
   * This flag selects layoutDialog over applyConfigLayout and the max-width CaptureResult over the
   * colored one.
   */
  private boolean initialLayout;

  private Context context;

  private Listener listener;

  private STSignatureCaptureConfig config;

  private String signingText;
  /**
   * Only the context constructor creates this, and exportSignature passes it to the encoder.
   */
  private ScreenInfo signParams;
  private Rect captureBounds;

  private SignatureImageRenderer renderer;
  /**
   * Holds one bitmap for each surface size requested so far, and nothing here ever removes an
   * entry.
   */
  private List<Bitmap> cachedBitmaps;
  /**
   * Only the public constructor creates this, and applyConfigLayout, the path taken when
   * initialLayout is false, is its only reader.
   */
  private ScreenInfo displayHelper;

  /**
   * Only this constructor sets the context, the renderer and initialLayout. The public constructor
   * leaves them null or false, so setSigningText and renderSignatureImage need this one.
   */
  SignatureCaptureDialog(Context context) {
    this.context = context;
    initialLayout = true;
    signParams = new ScreenInfo();
    renderer = new SignatureImageRenderer();
    cachedBitmaps = new ArrayList<>();
  }

  public SignatureCaptureDialog() {
    cachedBitmaps = new ArrayList<>();
    displayHelper = new ScreenInfo();
  }

  /**
   * Adds 0.5 before truncating, so values round half up: 3 dp at a density of 2.625 gives 7.875 +
   * 0.5 = 8.375, which becomes 8 px.
   */
  private int dpToPx(int dp) {
    return (int) ((dp * getResources().getDisplayMetrics().density) + 0.5f);
  }

  /**
   * The first request always allocates a new bitmap, and later requests reuse a cached one only
   * when both width and height match exactly.
   */
  private Bitmap getCaptureBitmap(int surfaceWidth, int surfaceHeight) {
    return hasNoCachedBitmaps()
        ? createAndCacheBitmap(surfaceWidth, surfaceHeight)
        : findOrCreateBitmap(surfaceWidth, surfaceHeight);
  }

  private void cacheBitmap(Bitmap bitmap) {
    cachedBitmaps.add(bitmap);
  }

  /**
   * onSaveInstanceState always writes this flag as true, so a dialog recreated from any saved
   * state dismisses itself at once.
   */
  private void restoreState(@Nullable Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      if (savedInstanceState.getBoolean("wasSignDialogOpened")) {
        this.dismiss();
      }
    }
  }

  private void setDialogSize(Size size) {
    Window window = getDialogWindow();
    if (window == null) {
      return;
    }
    window.setLayout(size.getWidth(), size.getHeight());
  }

  /**
   * A label is added only when the config has display text, and then the config's position must be
   * non-null, because its left and top become margins and its size becomes the label size.
   */
  private void addDisplayText(View view, STSignatureCaptureConfig config) {
    if (config != null && config.getDisplayText() != null) {

      RelativeLayout layout = view.findViewById(R.id.sign_capture);
      TextView displayText = new TextView(view.getContext());

      Rect position = config.getPosition();
      int x = position.left;
      int y = position.top;
      int width = position.width();
      int height = position.height();

      displayText.setText(config.getDisplayText());
      displayText.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getFontSize());
      displayText.setTypeface(config.getFont());
      displayText.setTextColor(config.getTextColor());

      RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width,height);
      lp.setMargins(x, y, 0, 0);

      displayText.setLayoutParams(lp);
      layout.addView(displayText);
    }
  }

  private boolean matchesSize(int width, int height, Bitmap bitmap) {
    return width == bitmap.getWidth() && height == bitmap.getHeight();
  }

  private Bitmap createAndCacheBitmap(int surfaceWidth, int surfaceHeight) {
    Bitmap bitmap = allocateBitmap(surfaceWidth, surfaceHeight);
    cacheBitmap(bitmap);
    return bitmap;
  }

  /**
   * Height is width / 1.3, truncated. On a portrait 1080x1920 screen this gives width 1080 and
   * height 830, then topOffset 415, screenCenter 960 and y = 1920 - 830 - 30 - (960 - 415) = 515.
   * If the orientation is neither landscape nor portrait, width and height stay 0.
   */
  private void applyWindowLayout(Size screenSize) {
    int width = 0;
    int height = 0;

    Window window = getDialogWindow();
    if (window == null) {
      return;
    }
    WindowManager.LayoutParams windowParams = window.getAttributes();
    windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
    windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;

    if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
      // In landscape the screen height, not the width, sets the dialog width.
      width = screenSize.getHeight();
      height = (int) ((double) width / 1.3);
    } else if (getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
      width = screenSize.getWidth();
      height = (int) ((double) width / 1.3);
    }

    int topOffset = height / 2;
    int screenCenter = screenSize.getHeight() / 2;
    windowParams.y = screenSize.getHeight() - height - 30 - (screenCenter - topOffset);

    window.setLayout(width, height);
    window.setAttributes(windowParams);
  }

  private Bitmap findOrCreateBitmap(int surfaceWidth, int surfaceHeight) {
    Bitmap foundBitmap = findCachedBitmap(surfaceWidth, surfaceHeight);
    if (foundBitmap == null) {
      return createAndCacheBitmap(surfaceWidth, surfaceHeight);
    }
    return foundBitmap;
  }

  /**
   * Runs from onCreate, so the full screen theme is applied only if setConfig was called before
   * then.
   */
  private void applyStyle() {
    int themeId = R.style.fullScreenDialogStyle;
    if (!isFullScreen()) {
      themeId = R.style.Theme_AppCompat_Dialog;
    }
    this.setStyle(DialogFragment.STYLE_NORMAL, themeId);
  }

  /**
   * Returns the first bitmap whose size matches, or null when none does.
   */
  private Bitmap findCachedBitmap(int surfaceWidth, int surfaceHeight) {
    Bitmap foundBitmap = null;
    Iterator<Bitmap> bitmapIterator = cachedBitmaps.iterator();
    while (bitmapIterator.hasNext()) {
      Bitmap currBitmap = bitmapIterator.next();
      if (matchesSize(surfaceWidth, surfaceHeight, currBitmap)) {
        foundBitmap = currBitmap;
        break;
      }
    }
    return foundBitmap;
  }

  private boolean isFullScreen() {
    return this.config != null && this.config.isEnableFullScreenCapture();
  }

  /**
   * Takes the bitmap from the Glide bitmap pool in ARGB_8888 format, rather than creating it
   * directly.
   */
  private Bitmap allocateBitmap(int surfaceWidth, int surfaceHeight) {
    return com.glidebitmappool.GlideBitmapPool.getBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);
  }

  private boolean hasNoCachedBitmaps() {
    return cachedBitmaps.isEmpty();
  }

  /**
   * Reads the system display metrics, not those of this dialog's window.
   */
  private Size getScreenSize() {
    DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
    return new Size(displayMetrics.widthPixels, displayMetrics.heightPixels);
  }

  private void updateLayout() {
    if (this.initialLayout) {
      layoutDialog();
    } else {
      applyConfigLayout();
    }
  }

  /**
   * Checks run in priority order: no config, then full screen, then no capture bounds, and only
   * then the explicit bounds.
   */
  private void layoutDialog() {
    if (hasNoConfig()) {
      applyWindowLayout(getScreenSize());
    } else if (this.config.isEnableFullScreenCapture()) {
      setDialogSize(getScreenSize());
    } else if (hasNoCaptureBounds()) {
      applyWindowLayout(getScreenSize());
    } else {
      applyCaptureBounds();
    }
  }

  private boolean hasNoCaptureBounds() {
    return this.captureBounds == null;
  }

  private boolean hasNoConfig() {
    return this.config == null;
  }

  /**
   * Does nothing without a config. Otherwise it sizes the dialog from displayHelper's screen size
   * instead of the system metrics.
   */
  private void applyConfigLayout() {
    if (this.config == null) {
      return;
    }
    if (this.config.isEnableFullScreenCapture()) {
      setDialogSize(displayHelper.getScreenSize());
    } else {
      applyWindowLayout(displayHelper.getScreenSize());
    }
  }

  /**
   * Gravity is set to the top-left corner, so the bounds' left and top act as offsets from that
   * corner.
   */
  private void applyCaptureBounds() {
    Window window = getDialogWindow();
    if (window == null) {
      return;
    }
    WindowManager.LayoutParams windowParams = window.getAttributes();
    window.setGravity(Gravity.START | Gravity.TOP);
    windowParams.width = captureBounds.width();
    windowParams.height = captureBounds.height();
    windowParams.x = captureBounds.left;
    windowParams.y = captureBounds.top;
    window.setAttributes(windowParams);
  }

  private Window getDialogWindow() {
    if (this.getDialog() == null) {
      return null;
    }
    return this.getDialog().getWindow();
  }

  /**
   * The config's color takes precedence, and the view's stroke color is used only when there is no
   * config.
   */
  private int resolveSignatureColor() {
    if (this.config != null) {
      return this.config.getSignatureColor();
    } else {
      return signatureView.getStrokeColor();
    }
  }

  /**
   * The config's width is treated as dp and converted to pixels, while the view's width is already
   * in pixels and is truncated to an int.
   */
  private int resolveLineWidth() {
    if (this.config != null) {
      return dpToPx(this.config.getLineWidth());
    } else {
      return (int) signatureView.getLineWidth();
    }
  }

  /**
   * With no config, biometric capture counts as enabled.
   */
  private boolean isBiometricEnabled() {
    return this.config == null || this.config.isEnableBiometricDataCapturing();
  }

  private int getOrientation() {
    return Resources.getSystem().getConfiguration().orientation;
  }

  /**
   * Has no effect without a config. Otherwise it clears the view's started flag and reapplies the
   * layout.
   */
  void startCapture() {
    if (this.config == null) {
      return;
    }
      this.signatureView.setStarted(false);
      this.updateLayout();
  }

  void setCaptureBounds(Rect captureBounds) {
    this.captureBounds = captureBounds;
  }

  public void setConfig(STSignatureCaptureConfig config) {
    this.config = config;
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  /**
   * Stores the value returned by the license validator rather than the raw text. It needs the
   * context, which only the package constructor sets.
   */
  public void setSigningText(String signingText) {
    this.signingText = LicenseValidator.validateLicense(signingText,
        this.context.getPackageName(),
        LicenseValidator.ApiMode.CAPTURE_API);
  }

  /**
   * Returns null when no samples were captured. Otherwise the stroke width follows the same
   * config-or-view rule used for the result.
   */
  byte[] renderSignatureImage(float x, float y, int surfaceWidth, int surfaceHeight) throws STSignatureCaptureException {
    if (this.result.getSamples().isEmpty()) {
      return null;
    }
    int strokeWidth = resolveLineWidth();
    return renderer.renderImage(x, y, surfaceWidth, surfaceHeight, this.result, strokeWidth, this.signingText);
  }

  /**
   * The encoder receives the inverse of the biometric flag, along with the view's current size
   * rather than the size stored in the result.
   */
  byte[] exportSignature() {
    if (result.getSamples().isEmpty()) {
      return null;
    }
    return SignatureEncoder.encodeSignature(
            result.getSamples(),
            signParams,
            !isBiometricEnabled(),
            new Size(signatureView.getWidth(), signatureView.getHeight()));
  }

  @Override
  public void onClick(View v) {
    // Confirm stores a new result, reports OK and then dismisses, so the listener must be set
    // before the user can press it.
    if (v.getId() == R.id.confirmBtn) {
      if (this.initialLayout) {
        // The initial-layout path records the view's maximum width and no color, whereas the other
        // path records the config-resolved width and color.
        this.result = new CaptureResult(this.signatureView.getSignaturePoints(),
                this.signatureView.getPaintedPoints(),
                new Size(this.signatureView.getWidth(), this.signatureView.getHeight()),
                this.signatureView.getMaxWidth(),
            isBiometricEnabled());
      } else {
        int width = resolveLineWidth();
        int color = resolveSignatureColor();
        this.result = new CaptureResult(this.signatureView.getSignaturePoints(),
            this.signatureView.getPaintedPoints(),
            color,
            width,
            new Size(this.signatureView.getWidth(), this.signatureView.getHeight()),
            isBiometricEnabled());
      }

      this.listener.onResult(ResultCode.OK, result);
      this.dismiss();
    } else if(v.getId() == R.id.cancelBtn) {
      this.listener.onResult(ResultCode.CANCEL, null);
      this.dismiss();
    } else if(v.getId() == R.id.retryBtn) {
      this.listener.onResult(ResultCode.RETRY, null);
      this.signatureView.clear();
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    restoreState(savedInstanceState);
    applyStyle();
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    int layoutID = R.layout.signoapi_capture_dialog;

    if (isFullScreen()) {
      layoutID = R.layout.signoapi_fullscreen_capture_dialog;
    }

    // The full screen layout is chosen only when the config enables it, and its content must also
    // contain the sign_area view and the three button ids.
    View v = inflater.inflate(layoutID, container, false);
    // The fragment instance is kept across configuration changes, so fields such as config and
    // listener survive recreation.
    setRetainInstance(true);

    addDisplayText(v, this.config);

    signatureView = v.findViewById(R.id.sign_area);
    signatureView.setConfig(this.config, this.signingText);
    // Each resize fetches a bitmap sized to the new surface from the cache, and CAPTURE_STARTED is
    // reported only when started is true.
    signatureView.setListener(new STSignatureCaptureView.CaptureListener() {
      @Override
      public void onResize(int surfaceWidth, int surfaceHeight) {
        signatureView.setBitmap(getCaptureBitmap(surfaceWidth, surfaceHeight));
      }

      @Override
      public void onCaptureStarted(boolean started) {
        if(started) {
          listener.onResult(ResultCode.CAPTURE_STARTED, null);
        }
      }
    });

    ImageButton confirm = v.findViewById(R.id.confirmBtn);
    ImageButton cancel = v.findViewById(R.id.cancelBtn);
    ImageButton retry = v.findViewById(R.id.retryBtn);
    confirm.setOnClickListener(this);
    cancel.setOnClickListener(this);
    retry.setOnClickListener(this);

    // Back presses and outside touches cannot close the dialog, so only the buttons end the
    // capture.
    this.setCancelable(false);

    // The window may still be null at this point, in which case the title removal and animation
    // are skipped.
    Window window = getDialogWindow();
    if (window != null) {
      window.requestFeature(Window.FEATURE_NO_TITLE);
      window.setWindowAnimations(R.style.signoapi_DialogAnimation);
    }

    return v;
  }

  @Override
  public void onResume() {
    super.onResume();
    // The layout is reapplied every time the dialog resumes, because window sizing needs a live
    // dialog window.
    this.updateLayout();
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);

    // restoreState reads this flag when the fragment is recreated.
    outState.putBoolean("wasSignDialogOpened", true);
  }
}
