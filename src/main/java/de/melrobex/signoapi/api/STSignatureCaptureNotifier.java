package de.melrobex.signoapi.api;

// @formatter:off
/**
 * Interface for those who want to get notified when operation is finished.<br>
 * <br>
 * implement methods specified in this interface to get informed of <br>
 * capturingConfirmed(int)
 * and capturingCancelled()
 */
// @formatter:on
public interface STSignatureCaptureNotifier {

  /**
   * Called when a finished with confirmed signature successfully.
   *
   * @param returnCode confirmation return code
   *
   */
  public void capturingConfirmed(final int returnCode);

  /**
   * Called when a signature capturing is cancelled.
   */
  public void capturingCancelled();

}
