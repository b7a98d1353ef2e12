/*
 * Checks PointProcessor's static steps on hand-built samples, where pressure 0 marks a stroke
 * start. normalizeStrokes thins and rescales the samples, completeStrokes fills in lone starts and
 * equal times, and estimateFrequency turns sample spacing into a snapped rate.
 */
package de.melrobex.signoapi.signing.screen;

import static org.junit.Assert.assertEquals;

import android.util.Size;

import de.melrobex.signoapi.signing.signcapture.sample.PenSample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PointProcessorTest {

  /**
   * Every sample sits at y 10, so only x, pressure and time vary.
   */
  private static PenSample sample(int x, int pressure, int time) {
    return new PenSample((short) x, (short) 10, (short) pressure, time);
  }

  /** One stroke of n samples, the first with pressure 0, step ms apart. */
  private static List<PenSample> stroke(int n, int step) {
    List<PenSample> samples = new ArrayList<>();
    for (int i = 0; i < n; i++) {
      samples.add(sample(i, i == 0 ? 0 : 500, i * step));
    }
    return samples;
  }

  @Test
  public void normalizeStrokesKeepsStartsAndOnePointPer20MillisecondsScaledTo640() {
    List<PenSample> points = new ArrayList<>();
    // A pressed sample comes before any start, then a stroke at x 1000 from 100 to 142 ms, then a
    // lone start at x 640.
    points.add(sample(7, 300, 90));
    for (int time : new int[] {100, 110, 121, 135, 142}) {
      points.add(sample(1000, time == 100 ? 0 : 500, time));
    }
    points.add(sample(640, 0, 300));

    // A 1280x720 size gives a scale of 2, so x 1000 becomes 500 and y 10 becomes 5. The 42 ms
    // stroke leaves three points, one per 20 ms, and the lone start makes four; the leading sample
    // is left out. Times become the indices 0 to 3, and pressed points read 1024.
    List<PenSample> result = PointProcessor.normalizeStrokes(points, new Size(1280, 720));

    assertEquals(4, result.size());
    int[] pressures = {0, 1024, 1024, 0};
    for (int i = 0; i < result.size(); i++) {
      assertEquals(i, result.get(i).getTime());
      assertEquals(pressures[i], result.get(i).getPressure());
    }
    assertEquals(500, result.get(0).getX());
    assertEquals(5, result.get(0).getY());
    assertEquals(320, result.get(3).getX());
  }

  @Test
  public void completeStrokesDoublesALoneSampleAndSpreadsTimesWithTheFractionCarried() {
    List<PenSample> lone = new ArrayList<>();
    lone.add(sample(3, 0, 40));
    // A start with no follower gets a pressed copy at the same time.
    PointProcessor.completeStrokes(lone);
    assertEquals(2, lone.size());
    assertEquals(1024, lone.get(1).getPressure());
    assertEquals(40, lone.get(1).getTime());

    // Five samples sit at 0 ms except the last at 10. Spreading 10 ms over four gaps of 2.5 gives
    // 0, 2, 5, 7 and 10, because the half lost to each truncation is carried into the next. The
    // following stroke already has distinct times and keeps them.
    List<PenSample> points = stroke(5, 0);
    points.get(4).setTime(10);
    points.add(sample(9, 0, 70));
    points.add(sample(9, 500, 71));
    PointProcessor.completeStrokes(points);
    int[] times = {0, 2, 5, 7, 10, 70, 71};
    for (int i = 0; i < times.length; i++) {
      assertEquals(times[i], points.get(i).getTime());
    }
  }

  @Test
  public void estimateFrequencySnapsRoundsDownAndFallsBackTo60() {
    // 19 intervals of 8 ms: 125 Hz snaps to 120.
    assertEquals(120, PointProcessor.estimateFrequency(stroke(20, 8)));
    // 19 intervals of 12 ms: 83 Hz rounds down to 80.
    assertEquals(80, PointProcessor.estimateFrequency(stroke(20, 12)));
    // Only a stroke of 5 samples: 4 intervals of 4 ms give 250 Hz, which snaps to 240.
    List<PenSample> points = stroke(3, 4);
    points.addAll(stroke(5, 4));
    assertEquals(240, PointProcessor.estimateFrequency(points));
    // A lone stroke of four samples is too short to count, so the rate falls back to 60.
    assertEquals(60, PointProcessor.estimateFrequency(stroke(4, 4)));
  }
}
