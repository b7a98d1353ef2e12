/*
 * Prepares raw touch samples for encoding, treating every zero-pressure sample as the start of a
 * stroke. completeStrokes rewrites the times inside each stroke in place. estimateFrequency
 * guesses the sampling rate from one long-enough stroke. normalizeStrokes builds a new list scaled
 * into a 640-unit box and thinned to about one sample per 20 ms.
 */
package de.melrobex.signoapi.signing.screen;

import android.util.Size;

import de.melrobex.signoapi.signing.signcapture.sample.PenSample;

import java.util.ArrayList;
import java.util.List;

public class PointProcessor {

	/**
	 * Samples ahead of the first zero-pressure sample are dropped. Output times are a running
	 * sequence number over the whole signature, not milliseconds. Every kept non-start sample gets
	 * pressure 1024.
	 */
	public static List<PenSample> normalizeStrokes(List<PenSample> points, Size sizeOverride) {
		List<PenSample> result = new ArrayList<>();

		if (points == null || points.isEmpty()) {
			return result;
		}

		List<Integer> strokeStarts = new ArrayList<>();
		for (int i = 0; i < points.size(); i++) {
			if (points.get(i).getPressure() == 0) {
				strokeStarts.add(i);
			}
		}

		int time = 0;
		for (int i = 0; i < strokeStarts.size(); i++) {
			int strokeStart = strokeStarts.get(i);
			PenSample p = points.get(strokeStart);

			PenSample scaledPoint = scalePoint(p, sizeOverride);
			scaledPoint.setTime(time++);
			result.add(scaledPoint);

			int next = i == strokeStarts.size() - 1 ? points.size() : strokeStarts.get(i + 1);

			int target = 1;
			for (int j = strokeStart+1; j < next; j++) {
				PenSample np = points.get(j);
				// A sample is kept when its time since the stroke start reaches the next 20 ms
				// mark, and target rises by one per kept sample. With times 0, 5, 12, 21, 30, 41,
				// the samples at 21 and 41 are kept.
				if (np.getTime() - p.getTime() >= target * 20.0F) {
					target++;

					scaledPoint = scalePoint(np, sizeOverride);
					scaledPoint.setTime(time++);
					scaledPoint.setPressure((short)1024);
					result.add(scaledPoint);
				}
			}
		}

		return result;
	}

	private static PenSample scalePoint(PenSample p, Size sizeOverride) {
		PenSample scaledPoint = new PenSample();
		float viewWidth = sizeOverride.getWidth();
		float viewHeight = sizeOverride.getHeight();
		// Divides by the larger of the two ratios so the longer side maps to 640. A 1280x800 size
		// gives ratios 2 and 1.25, so x 1000 becomes 500.
		float scale = viewWidth / 640;
		float vscale = viewHeight / 640;
		if (scale <= vscale) scale = vscale;
		scaledPoint.setX((short) ((p.getX()) / scale));
		scaledPoint.setY((short) ((p.getY()) / scale));
		scaledPoint.setTime(p.getTime());
		scaledPoint.setPressure(p.getPressure());
		return scaledPoint;
	}

	public static void completeStrokes(List<PenSample> points) {
		// A single sample becomes a two-sample stroke by appending a copy at pressure 1024.
		if (points.size() == 1) {
			PenSample s = points.get(0);
			points.add(new PenSample(s.getX(), s.getY(), (short)1024, s.getTime()));
		}
		List<Integer> strokeStarts = findStrokeStarts(points);
		for (int i = 0; i < strokeStarts.size(); i++) {
			int anchorStart = strokeStarts.get(i);
			int anchorEnd = (i == strokeStarts.size() - 1 ? points.size() : strokeStarts.get(i+1)) - 1;
			interpolateTimes(points, anchorStart, anchorEnd);
		}
	}

	private static void interpolateTimes(List<PenSample> points, int anchorStart, int anchorEnd) {
		int anchorTimeStart = points.get(anchorStart).getTime();
		int anchorTimeEnd = points.get(anchorEnd).getTime();
		// Spreads the stroke's time span evenly, carrying the fraction between integer steps. From
		// 0 to 10 over 4 steps the interval is 2.5, and the times become 2, 5, 7, 10. A one-sample
		// stroke divides 0 by 0, but the loop then does not run.
		float interval = ((float) anchorTimeEnd - anchorTimeStart) / (anchorEnd - anchorStart);
		float fracTime = 0;
		for (int i = anchorStart + 1; i <= anchorEnd; i++) {
			int prevTime = points.get(i - 1).getTime();
			fracTime = (float) (fracTime + interval - Math.floor(interval));
			int curInterval;
			double floorInterval = Math.floor(interval);
			if (fracTime >= 1) {
				fracTime -= 1;
				curInterval = (int) floorInterval + 1;
			} else {
				curInterval = (int) floorInterval;
			}
			int curTime = prevTime + curInterval;
			points.get(i).setTime(curTime);
		}
	}

	/**
	 * Uses the first stroke with at least 20 samples, then tries 15, 10 and 5; if no stroke
	 * qualifies it returns 60.
	 */
	public static int estimateFrequency(List<PenSample> points) {
		List<Integer> strokeStarts = findStrokeStarts(points);
		int length = 20;
		boolean foundStroke = false;
		int estimatedFrequency = 60;
		while (!foundStroke && length != 0) {
			for (int i = 0; i < strokeStarts.size(); i++) {
				int from = strokeStarts.get(i);
				int to = i == strokeStarts.size() - 1 ? points.size() : strokeStarts.get(i+1);
				if (to - from >= length) {
					estimatedFrequency = computeFrequency(points, from, to-1);
					foundStroke = true;
					break;
				}
			}
			length -= 5;
		}
		return estimatedFrequency;
	}

	private static int computeFrequency(List<PenSample> points, int start, int end) {
		int t1 = points.get(start).getTime();
		int t2 = points.get(end).getTime();
		float diff = (float) t2 - t1;
		diff /= 1000f;		//ms -> s
		int nPoints = end - start;
		// Intervals per second. Readings within 10 of 60, 120 or 240 snap to them, so 19 intervals
		// over 0.3 s give 63 and then 60.
		int approxFreq = (int) (nPoints / diff);
		int actFreq;
		if (approxFreq >= 50 && approxFreq <= 70) {
			actFreq = 60;
		} else if (approxFreq >= 110 && approxFreq <= 130) {
			actFreq = 120;
		} else if (approxFreq >= 230 && approxFreq <= 250) {
			actFreq = 240;
		} else {
			actFreq = (int) ((int) (approxFreq * 0.1) / 0.1);	//Round down to a multiple of 10
		}
		return actFreq;
	}

	private static List<Integer> findStrokeStarts(List<PenSample> points) {
		List<Integer> strokeStarts = new ArrayList<>();
		for(int i = 0; i < points.size(); i++) {
			if (points.get(i).getPressure() == 0) {
				strokeStarts.add(i);
			}
		}
		return strokeStarts;
	}

}
