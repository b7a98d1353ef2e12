/*
 * Checks that validateLicense returns an empty string, meaning no licence, for every malformed key
 * in CAPTURE_API mode.
 */
package de.melrobex.signoapi.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseValidatorTest {

  @Test
  public void malformedKeysGiveNoLicence() {
    // none, empty, not Base64, not whole 8-byte blocks, and blocks that decrypt to no licence
    String[] keys = {null, "", "not base64!", "QUJDREVG", "QUJDREVGR0hJSktMTU5PUA=="};
    for (String key : keys) {
      // The key doubles as the assertion message, so a failure names the key that got through.
      assertEquals(key, "", LicenseValidator.validateLicense(
          key, "net.beldelix.farmaserveis", LicenseValidator.ApiMode.CAPTURE_API));
    }
  }
}
