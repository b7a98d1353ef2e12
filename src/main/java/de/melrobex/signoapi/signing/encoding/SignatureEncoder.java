/*
 * Packs captured pen samples into one binary signature record. PointProcessor first retimes the
 * samples and, on request, rescales and thins them. The samples are then split into strokes at
 * zero-pressure samples. The record is an uncompressed header of little-endian integers describing
 * the screen, timing and counts, followed by a deflate-compressed body with every sample and a
 * per-stroke index table.
 */
package de.melrobex.signoapi.signing.encoding;

import android.util.Size;

import de.melrobex.signoapi.signing.screen.PointProcessor;
import de.melrobex.signoapi.signing.screen.ScreenInfo;
import de.melrobex.signoapi.signing.signcapture.sample.PenSample;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DeflaterOutputStream;

public class SignatureEncoder {

  private static final Logger logger = Logger.getLogger("global");

  /**
   * Body layout: four 4-byte little-endian values per sample (x, y, pressure, time), with the
   * strokes in order. Two 4-byte values per stroke follow. The first is the running sample count
   * up to and including that stroke, or 0 for the last stroke; the second is always 0. For strokes
   * of 3, 5 and 2 samples the table reads 3,0, 8,0, 0,0.
   */
  private static List<byte[]> encodeStrokes(List<List<PenSample>> strokes) {
    List<byte[]> content = new ArrayList<>();
    for (List<PenSample> stroke : strokes) {
      for (PenSample point : stroke) {
        content.add(toBytes4(point.getX()));
        content.add(toBytes4(point.getY()));
        content.add(toBytes4(point.getPressure()));
        content.add(toBytes4(point.getTime()));
      }
    }
    int ind = 0;
    for (List<PenSample> stroke : strokes) {
      // Compares by identity; each stroke is a separate list from groupStrokes, so only the final
      // one matches.
      if (stroke != strokes.get(strokes.size()-1)) ind += stroke.size();
      else ind = 0;
      content.add(toBytes4(ind)); //Do not add stroke size for last
      content.add(toBytes4(0));
    }
    return content;
  }

  /**
   * A zero-pressure sample opens a new stroke, and so does the very first sample whatever its
   * pressure; every other sample joins the latest stroke.
   */
  private static List<List<PenSample>> groupStrokes(PenSample[] points) {
    List<List<PenSample>> strokes = new ArrayList<>(0);
    for (PenSample point : points) {
      List<PenSample> stroke;
      if (strokes.isEmpty() || point.getPressure() == 0) {
        stroke = new ArrayList<>();
        strokes.add(stroke);
      } else {
        stroke = strokes.get(strokes.size()-1);
      }
      stroke.add(point);
    }
    return strokes;
  }

  private static byte[] toBytes4(int coord) {
    return toBytes(coord, 4);
  }

  /**
   * Writes the value little-endian through its hex digits, zero-padded to two per byte. For
   * example, 0x1234 with 4 bytes gives 00001234 and then {0x34, 0x12, 0x00, 0x00}. With 4 bytes,
   * negative ints come out as two's complement because toHexString yields all eight digits.
   */
  private static byte[] toBytes(int coord, int byteCount) {
    byte[] arr = new byte[byteCount];
    int hexCount = 2 * byteCount;
    StringBuilder hex = new StringBuilder(Integer.toHexString(coord));
    while (hex.length() < hexCount) {
      hex.insert(0, '0');
    }
    for (int i = 0; i < byteCount; i++) {
      arr[byteCount-1-i] = (byte) Integer.parseInt(hex.substring(2*i, 2*i+2), 16);
    }
    return arr;
  }

  public static byte[] encodeSignature(List<PenSample> inputSamples, ScreenInfo screenInfo, boolean transformPoints, Size optionalSizeOverride)
  {
      int xdpi = (int)screenInfo.getXdpi();
      int ydpi = (int)screenInfo.getYdpi();
      int screenWidth = screenInfo.getWidth();
      int screenHeight = screenInfo.getHeight();

      // Mutates the caller's list: times inside each stroke are spread evenly, and a lone sample
      // gains a second one.
      PointProcessor.completeStrokes(inputSamples);

      int scanFreq;
      if (!transformPoints) {
          scanFreq = PointProcessor.estimateFrequency(inputSamples);
      } else {
          inputSamples = PointProcessor.normalizeStrokes(inputSamples,
                  optionalSizeOverride != null ? optionalSizeOverride : new Size(screenWidth, screenHeight));
          scanFreq = 50;
      }

      // Milliseconds per sample: 50 Hz gives 20, and an estimated 60 Hz gives 16 after integer
      // division.
      final short timeInterval = (short) (1000 / scanFreq);

      PenSample[] samples = inputSamples.toArray(new PenSample[0]);
      List<List<PenSample>> strokes = groupStrokes(samples);

      List<byte[]> header = new ArrayList<>();
      final short HEADER_SIZE = 22;
      //Magic Number
      header.add(toBytes4(10));
      //Version Number
      header.add(toBytes4(1));
      //Header Size
      header.add(toBytes2(HEADER_SIZE));
      //Resolution
      header.add(toBytes2(512));
      //XDPI
      header.add(toBytes2(xdpi));
      //YDPI
      header.add(toBytes2(ydpi));
      //Screen Width
      header.add(toBytes2(screenWidth));
      //Screen Height
      header.add(toBytes2(screenHeight));
      //Time between measure points
      header.add(toBytes2(timeInterval));
      //Stroke count
      int strokeCount = strokes.size();
      header.add(toBytes2(strokeCount));
      //Segments count
      header.add(toBytes2(samples.length - strokeCount));
      //Maximum Pressure Value
      header.add(toBytes2(1024));

      List<byte[]> signatureContent = encodeStrokes(strokes);

      ByteArrayOutputStream compressedStream = new ByteArrayOutputStream();
      DeflaterOutputStream deflaterStream = new DeflaterOutputStream(compressedStream);
      ByteArrayOutputStream fullStream = new ByteArrayOutputStream();
    try {
      for (byte[] item : signatureContent) {
        deflaterStream.write(item, 0, item.length);
      }
      // Closing finishes the deflate stream, so the last compressed block is in compressedStream
      // before it is read.
      deflaterStream.close();
      for (byte[] item : header) {
        fullStream.write(item, 0, item.length);
      }
      byte[] compressed = compressedStream.toByteArray();
      fullStream.write(compressed, 0, compressed.length);
      fullStream.close();
    } catch (IOException e) {
      logger.log(Level.SEVERE, e.getMessage(), e);
      // On any IOException the caller gets an empty array instead of a partial record.
      return new byte[0];
    }

    return fullStream.toByteArray();
  }

  private static byte[] toBytes2(int coord) {
    return toBytes(coord, 2);
  }
}
