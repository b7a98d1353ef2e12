/*
 * Static entry point that hands out and releases the STSignatureCapture object. Both methods only
 * delegate to SignatureCaptureImpl, so callers get capture objects through this class rather than
 * constructing the implementation. Calling releaseSignatureCapture after use lets
 * SignatureCaptureImpl drop its instance.
 */
package de.melrobex.signoapi.api;

import android.content.Context;

import de.melrobex.signoapi.common.STSignatureCaptureException;
import de.melrobex.signoapi.signing.signcapture.SignatureCaptureImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Holds methods to create and delete an instance of {@link de.melrobex.signoapi.api.STSignatureCapture} */
public class STSignatureCaptureCreator {

  private static final Logger LOGGER = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);

  /** Prevents instantiation. */
  private STSignatureCaptureCreator() {
    // Throws even when called from inside the class, so no instance can ever exist.
    throw new IllegalStateException("Utility class");
  }

  /**
   * Creates the signature capture instance.
   *
   * @param ctx (current activity context)
   * @return STSignatureCapture instance.
   * @throws STSignatureCaptureException on any occurred errors
   */
  public static STSignatureCapture createSignatureCapture(Context ctx) throws STSignatureCaptureException {
    // Any STSignatureCaptureException from getInstance reaches the caller unchanged.
    return SignatureCaptureImpl.getInstance(ctx);
  }

  /** Releases the instance used by <code>STSignatureCapture</code>. */
  public static void releaseSignatureCapture() {
    // The release is logged at FINER before it happens, on the global logger.
    LOGGER.log(Level.FINER, "STSignatureCapture instance released.");
    SignatureCaptureImpl.releaseInstance();
  }
}
