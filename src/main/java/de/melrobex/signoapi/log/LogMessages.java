/*
 * Static helper that builds message text by joining a component name and a message with a colon
 * and a space.
 */
package de.melrobex.signoapi.log;

/** Builds the component's log and exception messages. */
public class LogMessages {

  private LogMessages() {
  }

  /**
   * Prefixes the message with the component that reports it, e.g. "STSignatureCapture: Context is
   * null".
   */
  public static String format(String component, String message) {
    return component + ": " + message;
  }
}
