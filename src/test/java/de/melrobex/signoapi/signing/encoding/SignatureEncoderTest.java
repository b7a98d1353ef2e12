/*
 * Checks the bytes encodeSignature produces: a 28-byte little-endian header, then a zlib-deflated
 * body of 16 bytes per sample and 8 per stroke. The first test encodes raw samples against a given
 * size. The second asks for transformed output with no size, which falls back to the screen and a
 * 20 ms interval.
 */
package de.melrobex.signoapi.signing.encoding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Size;

import de.melrobex.signoapi.signing.screen.ScreenInfo;
import de.melrobex.signoapi.signing.signcapture.sample.PenSample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.InflaterInputStream;

@RunWith(RobolectricTestRunner.class)
public class SignatureEncoderTest {

  @Test
  public void writesLittleEndianHeaderStrokeTableAndABodyThatInflatesBackToTheSamples() throws Exception {
    // Three strokes of 5, 3 and 4 samples, 4 ms apart on one clock. Each starts with pressure 0,
    // and x counts up from 0x1234, whose two distinct bytes expose the byte order.
    List<PenSample> samples = new ArrayList<>();
    int time = 0;
    for (int length : new int[] {5, 3, 4}) {
      for (int i = 0; i < length; i++) {
        samples.add(new PenSample((short) (0x1234 + i), (short) i, (short) (i == 0 ? 0 : 700), time));
        time += 4;
      }
    }

    byte[] data = SignatureEncoder.encodeSignature(samples, new ScreenInfo(), false, new Size(640, 480));

    // The header opens with the int 10, the int 1, the short 22 and the short 512, each with its
    // low byte first.
    assertArrayEquals(new byte[] {10, 0, 0, 0, 1, 0, 0, 0, 22, 0, 0, 2}, Arrays.copyOf(data, 12));
    ByteBuffer header = ByteBuffer.wrap(data, 20, 8).order(ByteOrder.LITTLE_ENDIAN);
    // The 5-sample stroke spans 16 ms: 250 Hz snaps to 240, an interval of 4 ms.
    assertEquals(4, header.getShort());
    // Then 3 strokes, 9 segments (12 samples less one per stroke) and 1024.
    assertEquals(3, header.getShort());
    assertEquals(9, header.getShort());
    assertEquals(1024, header.getShort());

    byte[] body = new InflaterInputStream(
        new java.io.ByteArrayInputStream(data, 28, data.length - 28)).readAllBytes();
    // Twelve samples of four ints each, then a two-int entry per stroke.
    assertEquals(12 * 16 + 3 * 8, body.length);
    assertArrayEquals(new byte[] {0x34, 0x12, 0, 0}, Arrays.copyOf(body, 4));
    ByteBuffer values = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
    for (PenSample sample : samples) {
      assertEquals(sample.getX(), values.getInt());
      assertEquals(sample.getY(), values.getInt());
      assertEquals(sample.getPressure(), values.getInt());
      assertEquals(sample.getTime(), values.getInt());
    }
    // Each stroke entry holds the index where the following stroke starts, 5 and then 8, with 0
    // for the last, and then a 0.
    for (int offset : new int[] {5, 8, 0}) {
      assertEquals(offset, values.getInt());
      assertEquals(0, values.getInt());
    }
  }

  @Test
  public void transformingWithoutASizeScalesTheScreenTo640AndCounts50Hz() throws Exception {
    List<PenSample> samples = new ArrayList<>();
    for (int i = 0; i < 5; i++) {
      samples.add(new PenSample((short) 300, (short) 200, (short) (i == 0 ? 0 : 700), 20 * i));
    }

    // With transform on and no size, x is divided by the screen's longer side over 640, so 300
    // becomes 150 on a 1280-pixel screen.
    byte[] data = SignatureEncoder.encodeSignature(samples, new ScreenInfo(), true, null);

    assertEquals(20, ByteBuffer.wrap(data, 20, 2).order(ByteOrder.LITTLE_ENDIAN).getShort());
    DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
    float scale = Math.max(metrics.widthPixels, metrics.heightPixels) / 640f;
    byte[] body = new InflaterInputStream(
        new java.io.ByteArrayInputStream(data, 28, data.length - 28)).readAllBytes();
    assertEquals((int) (300 / scale), ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).getInt());
  }
}
