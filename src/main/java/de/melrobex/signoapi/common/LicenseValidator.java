/*
 * Checks a Base64 license key against a product string and API mode, returning a status string, or
 * an empty string when a step fails. validateLicense has decrypt turn the key into a 58-character
 * record and reads a type code from its first four characters. For one type it also checks an
 * expiry date before getLicenseStatus tests the mode and product fields. All comparison strings
 * and the cipher key are stored as int arrays and decoded through CodeDecoder on every use. The
 * helpers catch their own exceptions and report failure as false or an empty string.
 */
package de.melrobex.signoapi.common;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class LicenseValidator {

        /**
         * CAPTURE_API accepts more mode markers than SIGNO_API; see checkAppMode.
         */
        public enum ApiMode
        {
                CAPTURE_API,
                SIGNO_API
        }

        public static String validateLicense(String licenseKey, String productStr, ApiMode apiMode) {
                    if (licenseKey==null || licenseKey.length()==0)
                    {
                        return "";
                    }

                    final String dK = decrypt(licenseKey);
                    if (dK==null || dK.length()==0)
                    {
                        return "";
                    }

                    // An exact length of 58 keeps every fixed substring read later, up to index
                    // 57, within range.
                    if (dK.length() != 58)
                    {
                        return "";
                    }

                    final String codeByType = dK.substring(0, 4);

                    // Only this type code also requires isNotExpired; any code matching neither
                    // branch ends in an empty result.
                    if (codeByType.equals(CodeDecoder.decodeToString(_cbtt)))
                    {
                        if (isNotExpired(dK))
                        {
                            return getLicenseStatus(dK,productStr,apiMode);
                        }
                        else
                        {
                            return "";
                        }
                    }
                    else if (codeByType.equals(CodeDecoder.decodeToString(_cbtd)))
                    {
                        // This type code skips the expiry check entirely.
                        return getLicenseStatus(dK,productStr,apiMode);
                    }

                    return "";
        }

        private static String getLicenseStatus(String decrLic, String productStr, ApiMode apiMode) {
            // Both the mode and the product must match to yield the decoded _lis; failing either
            // yields the decoded _cbtd text, not an empty string.
            return checkAppMode(decrLic, apiMode) && isRightProductStr(productStr, decrLic) ?
                                            CodeDecoder.decodeToString(_lis) : CodeDecoder.decodeToString(_cbtd);
        }

        private static boolean checkAppMode(String decryptedLicense, ApiMode mode)
        {
                String sub;
            try {
                // Characters 14 to 30 hold the mode part; SIGNO_API needs the decoded _sma marker,
                // while CAPTURE_API accepts _sma or _cma, so a SIGNO_API key also passes for
                // CAPTURE_API.
                sub = decryptedLicense.substring(14, 31);
                if (mode == ApiMode.SIGNO_API)
                {
                    if (sub.contains(CodeDecoder.decodeToString(_sma))) return true;
                } else if (mode == ApiMode.CAPTURE_API)
                {
                    if ((sub.contains(CodeDecoder.decodeToString(_sma))) || (sub.contains(CodeDecoder.decodeToString(_cma)))) return true;
                }
            } catch (Exception ignored) {
            }
            return false;
        }

        // The product string must end with the (trimmed) product part of the license.
        private static boolean isRightProductStr(String productName, String decryptedLicense)
        {
            try {
                // Characters 32 to 56 form a 25-character product field; trim removes padding at
                // both ends.
                String withPaddings = decryptedLicense.substring(32, 57);

                String lic = withPaddings.trim();

                String strippedDate;
                // The trimmed field must equal the same number of trailing characters of
                // productName; for a 10-character field, the last 10 are compared. A shorter or
                // null productName throws inside the try and yields false.
                if (lic.length() == 25)
                {
                    strippedDate = productName.substring(productName.length() - 25, productName.length());
                    return lic.equals(strippedDate);
                }
                else if (lic.length() > 25)
                {
                    return false;
                }
                else
                {
                    strippedDate = productName.substring(productName.length() - lic.length(), productName.length());
                    return lic.equals(strippedDate);
                }
            } catch (Exception ignored) {
        }
        return false;
      }

        private static String decrypt(String licenseKey)
        {
                        try {

                            // The Blowfish key takes two steps: CodeDecoder yields Base64 text
                            // whose decoded UTF-8 bytes form key1.
                            String licDecode64 = CodeDecoder.decodeToString(_KMa);

                            byte[] decodedBytes = Base64.decode(licDecode64, Base64.NO_WRAP);

                            String key1 = new String(decodedBytes, StandardCharsets.UTF_8);

                            // Malformed Base64 raises IllegalArgumentException, which the catch
                            // below turns into an empty result.
                            byte[] key = Base64.decode(licenseKey, Base64.NO_WRAP);

                            // Word order is flipped before decryption and flipped back afterwards;
                            // a length that is not a multiple of 8 throws InvalidBlockException
                            // here.
                            decryptFlip(key);

                            // getBytes() without an argument encodes key1 with the platform
                            // default charset.
                            SecretKeySpec skeySpec = new SecretKeySpec(key1.getBytes(), "Blowfish");

                            // ECB with NoPadding decrypts each 8-byte block on its own and leaves
                            // any fill bytes in the output.
                            final Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");

                            cipher.init(Cipher.DECRYPT_MODE, skeySpec);

                            byte[] ende = cipher.doFinal(key);

                            decryptFlip(ende);

                            String s = new String(ende, StandardCharsets.UTF_8);

                            // Each NUL and the rest of its line are dropped, so trailing NUL fill
                            // does not count toward the 58-character check.
                            return s.replaceAll("\0.*","");

                        } catch (InvalidBlockException | IllegalArgumentException | NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
                            return "";
                        }
        }

        /**
         * Reverses each 4-byte word in place; for example bytes 1, 2, 3, 4 become 4, 3, 2, 1.
         */
        private static void decryptFlip(byte[] array) throws InvalidBlockException {
                if (isValid(array))
                {
                        // reverse the byte order of each 4-byte word
                        for(int i=0; i<array.length; i+=4)
                        {
                            byte b1 = array[i];
                            array[i] = array[i+3];
                            array[i+3] = b1;
                            b1 = array[i+1];
                            array[i+1] = array[i+2];
                            array[i+2] = b1;
            }
        }
        else throw new InvalidBlockException("");
    }

    private static boolean isValid(byte[] array) {
        // A multiple of 8 is also a multiple of 4, so array[i+3] in decryptFlip stays in range.
        return array.length % 8 == 0;
    }

    private static boolean isNotExpired(String dK) {
        try
        {
            // Characters 5 to 12 are parsed as ddMMyyyy in the default locale; SimpleDateFormat is
            // lenient by default, so out-of-range day or month values roll over instead of
            // failing.
            String subString = dK.substring(5, 13);
            SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy", Locale.getDefault());
            Date expirationDate = dateFormat.parse(subString);
            Date currentDate = new Date();

            // The parsed date is midnight at the start of that day in the default time zone, so
            // the key counts as expired from the moment its expiry day begins.
            if(currentDate.after(expirationDate))
            {
                return false;  // expired
            }
            return true;
        }
        catch(Exception ignored)
        {
        }
        // A date that cannot be parsed counts as expired.
        return false;
    }

    /**
     * Encoded Base64 key text for decrypt; the arrays below hold the mode markers _sma and _cma,
     * the type codes _cbtt and _cbtd, and the status _lis.
     */
    private static final int[] _KMa = new int[] {54983502, 54816208, 24102684, 6071100, 9310005, 30443654, 54206226, 32601784, 9569097, 37848462, 56797146, 46183688, 10087281, 52658078, 24102684, 6071100, 9828189, 45253270, 24102684, 6071100, 25398144, 43095140, 37858995, 12545490, 9569097, 37848462, 40190823, 18722586, 41745375, 2685258, 54465318, 40006592, 9569097, 37848462, 39154455, 49569530, 25398144, 43095140, 53169858, 2982552, 54983502, 54816208, 25139052, 35690332, 9050913, 23038846, 54465318, 40006592, 9569097, 37848462, 25139052, 35690332, 9310005, 30443654, 39154455, 49569530, 54983502, 54816208, 24102684, 6071100, 25398144, 43095140, 7755453, 46480982, 24879960, 28285524, 25139052, 35690332, 10087281, 52658078, 9050913, 23038846, 54983502, 54816208, 39154455, 49569530, 9050913, 23038846, 8791821, 15634038, 24879960, 28285524, 11382741, 29215942, 24361776, 13475908};

    private static final int[] _sma = new int[] {23843592, 59132468, 11641833, 36620750, 41227191, 48341818, 11900925, 44025558, 57056238, 53588496, 26434512, 12248196, 41227191, 48341818, 55242594, 1754840, 26434512, 12248196, 56538054, 38778880, 11641833, 36620750, 57056238, 53588496, 23843592, 59132468, 39931731, 11317778, 24361776, 13475908};

    private static final int[] _cma = new int[] {38636271, 34759914, 23843592, 59132468, 11641833, 36620750, 41227191, 48341818, 11900925, 44025558, 57056238, 53588496, 26434512, 12248196, 41227191, 48341818, 54206226, 32601784, 25916328, 57904756, 42004467, 10090066, 42263559, 17494874, 27211788, 34462620, 23843592, 59132468, 39931731, 11317778, 24361776, 13475908, 8532729, 8229230};

    private static final int[] _cbtt = new int[] {38636271, 34759914, 24102684, 6071100, 10087281, 52658078, 8532729, 8229230};

    private static final int[] _cbtd = new int[] {38636271, 34759914, 9050913, 23038846, 39672639, 3912970, 8532729, 8229230};

    private static final int[] _lis = new int[] {38636271, 34759914, 54983502, 54816208, 54724410, 47411400, 22548132, 22108428, 39672639, 3912970, 24361776, 13475908, 54206226, 32601784, 24102684, 6071100, 9569097, 37848462, 55242594, 1754840, 24102684, 6071100, 22548132, 22108428, 54983502, 54816208, 54724410, 47411400, 8532729, 8229230};

}
