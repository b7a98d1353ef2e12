/*
 * Checked exception of the capture API; it carries a message only, with no cause attached.
 */
package de.melrobex.signoapi.common;

/** Thrown when a signature capture cannot be created or its image cannot be rendered. */
public class STSignatureCaptureException extends Exception {
  public STSignatureCaptureException(String message) {
    super(message);
  }
}
