/*
 * Rebuilds strings from int arrays by undoing four mixing rounds on each pair of ints.
 */
package de.melrobex.signoapi.common;

public class CodeDecoder {

  /**
   * Four affine steps modulo 60466176; for y below the modulus, y*13 plus the offset still fits in
   * an int.
   */
  private static int cs(int x) {
    int y = (x+36511)%60466176;
    for (int i=0; i<4; i++) y=(1361423303+y*13)%60466176;
    return y;
  };

  // Decodes one character from each pair of encoded ints.
  public static String decodeToString (int[] data) {
  StringBuilder strBuilder = new StringBuilder(data.length/2);
  // The loop consumes two ints per pass, so an odd-length array reads past the end and throws
  // ArrayIndexOutOfBoundsException.
  for (int i=0; i<data.length; i++) {
    int v1 = data[i++];
    int v2 = data[i];
    for (int j=0; j<4; j++) {
      v2 = (v2-cs(v1))%60466176;
      v1 = (v1-cs(v2))%60466176;
    }
    // Negative remainders are first shifted into range; the combined value is cast to char,
    // keeping its low 16 bits.
    strBuilder.append((char)((v1+60466176)%60466176*60466176+(v2+60466176)%60466176));
  }
  return strBuilder.toString();
}

}
