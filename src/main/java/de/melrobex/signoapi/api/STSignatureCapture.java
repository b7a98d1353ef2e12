package de.melrobex.signoapi.api;

import android.graphics.Rect;

import de.melrobex.signoapi.common.STSignatureCaptureException;

/** Holds methods for reaching the captured signature or the configurated Image */
public interface STSignatureCapture {

  /**
   * Returns the captured signature data.
   *
   * @return Signature data as byte array.
   */
  public byte[] getSignData();

  /**
   * Returns a scaled signature image as byte[] with pen-widths as needed.
   *
   * @param scaleFactorX Signature image rescaling factor in x direction
   * @param scaleFactorY Signature image rescaling factor in y direction
   * @param penWidth Signature pen-width
   * @param printPenWidth Printing pen-width
   * @return Signature image as byte[]
   * @throws STSignatureCaptureException
   */
  public byte[] getSignautureImage(
          final float scaleFactorX,
          final float scaleFactorY,
          final int penWidth,
          final int printPenWidth)
          throws STSignatureCaptureException;

  /** Resizes the SignatureCaptureDialog windows. */
  public void resizeCaptureDialog();

  /**
   * Configures the signature capture view's properties.
   *
   * @param viewSubSize Sub-area rectangle of the capture view
   * @param config Configuration, see {@link STSignatureCaptureConfig}
   */
  public void configureDialog(final Rect viewSubSize, final STSignatureCaptureConfig config);

  /**
   * Sets the needed license key.
   *
   * @param key License key
   */
  public void setLicenseKey(final String key);

  /**
   * Sets {@link STSignatureCaptureNotifier} with implemented methods for signature capture
   * confirmation or cancellation.
   *
   * @param notifier Implemented {@link STSignatureCaptureNotifier}
   */
  public void setSignatureCaptureNotifier(final STSignatureCaptureNotifier notifier);

  /** Starts the signature capturing functionality. */
  public void startSignatureCapture();
}
