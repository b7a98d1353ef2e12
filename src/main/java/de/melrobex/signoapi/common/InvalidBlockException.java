/*
 * Checked exception decryptFlip throws when an array length is not a multiple of 8.
 */
package de.melrobex.signoapi.common;

class InvalidBlockException extends Exception {
  InvalidBlockException(String exeptionText) {
    super(exeptionText);
  }
}
