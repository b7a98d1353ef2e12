/*
 * Turns captured pen points into a PNG sized for a target area. renderImage pads a bounding box
 * around the points and scales it so the image fills at least the target width and height. It
 * allocates an ARGB_8888 bitmap after a heap check, draws each point as a dot shifted to the box
 * origin, adds the watermark and compresses the result. Dot widths and padding scale by the ratio
 * of target pixels to a reference size, not by the image scale.
 */
package de.melrobex.signoapi.signing.signcapture;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Pair;

import de.melrobex.signoapi.common.ColorValidator;
import de.melrobex.signoapi.common.STSignatureCaptureException;
import de.melrobex.signoapi.signing.screen.WatermarkPainter;
import de.melrobex.signoapi.signing.signcapture.sample.PenPoint;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SignatureImageRenderer {
    private List<Bitmap> bitmaps;

    SignatureImageRenderer() {
        bitmaps = new ArrayList<>();
    }

    /**
     * Takes the larger ratio so the box covers both target sides: a 300x100 target for a 150x100
     * box gives max(2, 1) = 2 and a 300x200 bitmap.
     */
    private float computeScale(final int targetWidth, final int targetHeight, final Rect bounds) {
        float scaleX = (float) targetWidth / bounds.width();
        float scaleY = (float) targetHeight / bounds.height();
        return scaleX <= scaleY ? scaleY : scaleX;
    }

    private int dpToPx(final int dp) {
        // Uses the system display metrics, not those of any particular view.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Scales the line width by sizePx / referenceSize: width 10 with 300 px and a reference of 600
     * gives 5.
     */
    private int computePadding(final int sizePx, final float lineWidth, final int referenceSize) {
        return (int) (lineWidth * ratio(referenceSize, sizePx));
    }

    /**
     * Truncates the scaled size. A zero dimension, or an estimate above the heap limit, throws
     * STSignatureCaptureException instead of allocating.
     */
    private Bitmap createBitmap(final int width, final int height, final float scale) throws STSignatureCaptureException {
        int scaledWidth = (int) (width * scale);
        int scaledHeight = (int) (height * scale);
        if (scaledWidth <= 0 || scaledHeight <= 0) {
            throw new STSignatureCaptureException("width and height must be > 0.");
        }
        if (!fitsInMemory(scaledWidth, scaledHeight)) {
            throw new STSignatureCaptureException("Too large bitmap size.");
        }
        return Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
    }

    // bounding box of all points, widened by the padding
    private Rect computeBounds(final int padding, final List<PenPoint> points) {
        // An empty list throws from get(0), so callers must pass at least one point.
        int minX = (int) points.get(0).getX();
        int minY = (int) points.get(0).getY();
        int maxX = (int) points.get(0).getX();
        int maxY = (int) points.get(0).getY();
        for (int index = 1; index < points.size(); index++) {
            if (points.get(index).getX() > maxX) {
                maxX = (int) points.get(index).getX();
            }
            if (points.get(index).getY() > maxY) {
                maxY = (int) points.get(index).getY();
            }
            if (points.get(index).getX() < minX) {
                minX = (int) points.get(index).getX();
            }
            if (points.get(index).getY() < minY) {
                minY = (int) points.get(index).getY();
            }
        }
        // Left and top are clamped at 0, so a point at x 3 with padding 5 starts the box at 0 and
        // loses padding on that side.
        int left = subtractClamped(minX, padding);
        int top = subtractClamped(minY, padding);
        // A max equal to the padded min moves one pixel: one point at (50, 40) with padding 0
        // gives Rect(50, 40, 51, 41). With padding 5 the same point gives Rect(45, 35, 55, 45).
        int right = ensureDistinct(maxX, left);
        int bottom = ensureDistinct(maxY, top);
        return new Rect(left, top, right + padding, bottom + padding);
    }

    private Pair<Integer, Integer> getOrigin(final Rect bounds) {
        return Pair.create(bounds.left, bounds.top);
    }

    private void drawSignature(final int color, final List<PenPoint> points, final Bitmap bitmap, final float scale,
                               final Pair<Integer, Integer> origin, final int sizePx, final int referenceSize) {
        // Widths use sizePx / referenceSize, the same ratio that sized the padding.
        drawPoints(bitmap, points, color, ratio(referenceSize, sizePx), scale, origin);
    }

    private static void drawPoints(final Bitmap bitmap, final List<PenPoint> points, final int color,
                                   final float widthScale, final float scale, final Pair<Integer, Integer> origin) {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColor(validColor(color));
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (PenPoint point : points) {
            // The stored value becomes the dot width and is multiplied only by widthScale, so a
            // larger image scale spreads dots apart without thickening them.
            paint.setStrokeWidth(point.getPressure() * widthScale);
            canvas.drawPoint((point.getX() - origin.first) * scale,
                    (point.getY() - origin.second) * scale, paint);
        }
    }

    // ARGB_8888 size in KB, doubled, against the maximum heap in KB
    private boolean fitsInMemory(final int width, final int height) {
        // For 1000 x 500: 2,000,000 bytes become 1953 KB by integer division, doubled to 3906 KB
        // and compared with the maximum heap.
        return (long) width * height * 4 / 1024 * 2L <= (int) (Runtime.getRuntime().maxMemory() / 1024L);
    }

    private byte[] toPng(final Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Colors that ColorValidator rejects fall back to blue.
     */
    private static int validColor(final int color) {
        if (ColorValidator.isValidColor(color)) {
            return color;
        }
        return Color.BLUE;
    }

    private int ensureDistinct(final int value, final int other) {
        return value == other ? value + 1 : value;
    }

    private int subtractClamped(final int value, final int amount) {
        int result = value - amount;
        return result < 0 ? 0 : result;
    }

    private float ratio(final int denominator, final int numerator) {
        return (float) numerator / denominator;
    }

    byte[] renderImage(final float width, final float height, final int color, final int sizeDp,
                       final CaptureResult result, final int referenceSize, final String fileName)
            throws STSignatureCaptureException {
        // The order is fixed: padding needs sizePx, origin and scale need the padded bounds, and
        // the bitmap size needs the scale.
        int sizePx = dpToPx(sizeDp);
        Rect bounds = computeBounds(computePadding(sizePx, result.getLineWidth(), referenceSize), result.getPenPoints());
        Pair<Integer, Integer> origin = getOrigin(bounds);
        float scale = computeScale((int) width, (int) height, bounds);
        Bitmap bitmap = createBitmap(bounds.width(), bounds.height(), scale);
        drawSignature(color, result.getPenPoints(), bitmap, scale, origin, sizePx, referenceSize);
        // The watermark is painted over the finished strokes.
        WatermarkPainter.drawWatermark(fileName, bitmap);
        return toPng(bitmap);
    }
}
