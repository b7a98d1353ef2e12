/*
 * Collects a handwritten signature on an Android view and draws it live into a bitmap the caller
 * supplies. onTouchEvent filters input by tool type and pointer count, then feeds two parallel
 * paths. startStroke, extendStroke and endStroke draw smoothed, variable-width quadratic curves
 * onto the bitmap and log every painted dot in paintedPoints. recordTouchDown,
 * recordHistoricalMove and recordExitPoint log raw samples in signaturePoints. setBitmap and
 * setListener must come before layout or drawing, because initialize, resetBitmap and onLayout use
 * the bitmap and listener without null checks.
 */
package de.melrobex.signoapi.signing.signcapture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import de.melrobex.signoapi.R;
import de.melrobex.signoapi.api.STSignatureCaptureConfig;
import de.melrobex.signoapi.signing.screen.WatermarkPainter;
import de.melrobex.signoapi.signing.signcapture.sample.PenPoint;
import de.melrobex.signoapi.signing.signcapture.sample.PenSample;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class STSignatureCaptureView extends View {
    private static final Logger logger = Logger.getLogger("global");
    /**
     * Base stroke width, converted from dp to pixels in the constructor and replaced by the
     * config's line width in pixels during initialize.
     */
    private float lineWidth = 5;
    private Bitmap bitmap;
    private Canvas canvas;
    private CaptureListener listener;
    private Paint paint;
    /**
     * Largest width passed through drawCurveSegment; it starts far below any real width, so the
     * first drawn dot sets it.
     */
    private float maxWidth = -Integer.MAX_VALUE;
    /**
     * While this is false, onDraw runs initialize; initialize and clear both set it to true.
     */
    boolean initialized = false;
    /**
     * Raw input samples in view pixels, with coordinates and pressure truncated to short and event
     * time to int.
     */
    private ArrayList<PenSample> signaturePoints = new ArrayList<>();
    /**
     * Every dot drawn by drawCurveSegment, with its interpolated width stored as the third value.
     */
    private List<PenPoint> paintedPoints = new ArrayList<>();
    /**
     * Set on touch down and by setStarted; while true, a layout change neither reports a resize
     * nor reinitializes the bitmap, so a signature in progress survives.
     */
    private boolean started = false;
    /**
     * Multiplier from MotionEvent pressure to the integer pressure used in samples and widths; a
     * pressure of 0.5 becomes 512.
     */
    private float pressureScale = 1024;
    private STSignatureCaptureConfig config;
    private String fileName = "";
    /**
     * Whether the listener has been told of the first touch since the last initialize or clear.
     */
    private boolean captureStarted;


    public STSignatureCaptureView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        setWillNotDraw(false);
        strokeColor = Color.BLUE;
        lineWidth = dpToPx((int) lineWidth);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ContextCompat.getColor(context, R.color.signoapi_blau));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(dpToPx((int) lineWidth));

        captureStarted = false;
    }

    /**
     * Finger strokes thin out linearly with speed: lineWidth 10 at speed 3 gives 7. Larger speeds
     * can give widths below 1, which drawCurveSegment paints 1 pixel wide.
     */
    private float computeWidth(final float speed) {
        return lineWidth - 1f * speed;
    }

    /**
     * Stylus strokes scale the speed-based width by pressure relative to pressureScale: lineWidth
     * 10, speed 3 and pressure 512 give 7 * 512 / 1024 = 3.5.
     */
    private float computePressureWidth(final float speed, final int pressure) {
        return (lineWidth - 1f * speed) * pressure / pressureScale;
    }

    private float selectWidth(final float speed, final int pressure, final boolean isFinger) {
        return isFinger ? computeWidth(speed) : computePressureWidth(speed, pressure);
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 5 dp at density 2.75 is 13.75,
     * which gives 14.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) ((dp * displayMetrics.density) + 0.5f);
    }

    /**
     * DST_IN with a color whose RGB is zero and whose alpha is the given value keeps each pixel's
     * color and multiplies its alpha by alpha/255, so 0 makes the bitmap fully transparent. An
     * immutable bitmap is copied first, so callers must use the returned bitmap.
     */
    private Bitmap applyAlpha(final Bitmap bitmap, final int alpha) {
        Bitmap resultBitmap = bitmap;
        if (!resultBitmap.isMutable()) {
            resultBitmap = resultBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawColor((alpha & 0xff) << 24, PorterDuff.Mode.DST_IN);
        return resultBitmap;
    }

    /**
     * Curve segments start and end at such midpoints, so adjacent segments meet at a shared point.
     */
    private PenPoint midPoint(final PenPoint p1, final PenPoint p2) {
        return new PenPoint((p1.getX() + p2.getX()) / 2.0f, (p1.getY() + p2.getY()) / 2.0f,
                (p1.getTime() + p2.getTime()) / 2);
    }

    /**
     * Sets all three tracked points to the down position, so the first segment from extendStroke
     * starts exactly at the touch point. Velocity and width start at zero, so the stroke grows
     * from nothing.
     */
    private void startStroke(final float x, final float y) {
        previousPoint = null;
        olderPoint = null;
        latestPoint = null;
        velocity = 0;
        strokeWidth = 0;
        // No width equals NaN, so the stroke's first end always draws its closing segment.
        lastWidth = Float.NaN;
        // Tells recordHistoricalMove not to insert midpoints linking back to the previous stroke's
        // last sample.
        newStroke = true;
        latestPoint = new PenPoint(x, y, System.currentTimeMillis());
        previousPoint = latestPoint;
        olderPoint = previousPoint;
        postInvalidate();
    }

    /**
     * Draws a quadratic curve from the midpoint of olderPoint and previousPoint to the midpoint of
     * previousPoint and latestPoint, with previousPoint as the control point.
     */
    private void addStrokeSegment(final float startWidth, final float endWidth, final float speed) {
        final PenPoint startPoint = midPoint(previousPoint, olderPoint);
        final PenPoint endPoint = midPoint(latestPoint, previousPoint);
        drawCurveSegment(startPoint, previousPoint, endPoint, startWidth, endWidth, speed);
    }

    private void extendStroke(final float x, final float y, final int pressure, final boolean isFinger) {
        // previousPoint is null before the first touch down and after clear, so moves at those
        // times draw nothing.
        if (previousPoint == null) {
            return;
        }
        olderPoint = previousPoint;
        previousPoint = latestPoint;
        latestPoint = new PenPoint(x, y, System.currentTimeMillis());
        // When speedTo returns -1, the previous velocity is kept.
        final float testVelocity = latestPoint.speedTo(previousPoint);
        final float newVelocity = testVelocity == -1 ? velocity : testVelocity;
        // Exponential smoothing gives the new reading a 20% weight: velocity 2 and a new reading
        // of 7 give 0.2 * 7 + 0.8 * 2 = 3.
        final float speed = 0.2f * newVelocity + 0.8f * velocity;
        final float width = selectWidth(speed, pressure, isFinger);
        // The segment tapers from the previous width to the new one, so width changes spread along
        // the curve instead of jumping.
        addStrokeSegment(strokeWidth, width, speed);
        velocity = speed;
        strokeWidth = width;
        postInvalidate();
    }

    private void drawCurveSegment(final PenPoint startPoint, final PenPoint controlPoint,
                                  final PenPoint endPoint, final float startWidth, final float endWidth,
                                  final float speed) {
        // Drawing waits until initialize or clear has created the canvas.
        if (canvas == null) {
            return;
        }

        // Parameter step along the curve. Speeds between 1.6 and 15 get a smaller step and more
        // dots: speed 5 gives 0.006, about 167 dots. Other speeds use 0.01, about 100 dots.
        final float delta = speed > 1.6f && speed < 15 ? 0.0085f - speed * 0.0005f : 0.01f;

        for (float currentTime = 0f; currentTime < 1.0f; currentTime += delta) {
            // De Casteljau evaluation of the quadratic Bezier: interpolate along both legs, then
            // between those two results.
            final float ax = lerp(startPoint.getX(), controlPoint.getX(), currentTime);
            final float ay = lerp(startPoint.getY(), controlPoint.getY(), currentTime);
            final float bx = lerp(controlPoint.getX(), endPoint.getX(), currentTime);
            final float by = lerp(controlPoint.getY(), endPoint.getY(), currentTime);
            final float x = lerp(ax, bx, currentTime);
            final float y = lerp(ay, by, currentTime);
            final float width = lerp(startWidth, endWidth, currentTime);
            // The paint is never narrower than 1 pixel, while the recorded point and maxWidth keep
            // the unclamped width.
            paint.setStrokeWidth(width < 1 ? 1 : width);
            paintedPoints.add(new PenPoint(x, y, width));
            if (width > maxWidth) {
                maxWidth = width;
            }

            canvas.drawPoint(x, y, paint);
        }
    }

    private float lerp(final float a, final float b, final float c) {
        return a + (b - a) * c;
    }

    /**
     * Advances the tracked points to the lift position, so the closing segment ends halfway
     * between the last move and the lift point.
     */
    private void endStroke(final float x, final float y) {
        if (previousPoint == null) {
            return;
        }
        olderPoint = previousPoint;
        previousPoint = latestPoint;
        latestPoint = new PenPoint(x, y, System.currentTimeMillis());
        // A closing segment that tapers to width 0 is drawn at the stroke's first end, then only if
        // width, offset or velocity changed since the last one. An identical repeat draws nothing.
        if (lastWidth != strokeWidth || offset != 0 || lastVelocity != velocity) {
            addStrokeSegment(strokeWidth, 0.0f, velocity);
            lastWidth = strokeWidth;
            lastVelocity = velocity;
            offset = 0;
            postInvalidate();
        }
    }

    /**
     * Without a config, every input is accepted. Otherwise stylus input is refused when pencil
     * signing is off, and finger input when touch signing is off; other tool types always pass.
     */
    private boolean isRejectedInput(final MotionEvent motionEvent) {
        if (config == null) {
            return false;
        }
        if (!config.isEnablePencilSignature()) {
            if (isStylusTouch(motionEvent)) {
                return true;
            }
        }
        if (!config.isEnableTouchSignature()) {
            return isFingerTouch(motionEvent);
        }
        return false;
    }

    /**
     * Judges by the tool of the event's highest-index pointer.
     */
    private boolean isFingerTouch(final MotionEvent motionEvent) {
        return motionEvent.getToolType(motionEvent.getPointerCount() - 1) ==
                MotionEvent.TOOL_TYPE_FINGER;
    }

    private boolean isStylusTouch(final MotionEvent motionEvent) {
        return motionEvent.getToolType(motionEvent.getPointerCount() - 1) ==
                MotionEvent.TOOL_TYPE_STYLUS;
    }

    /**
     * Records the down sample with pressure 0 and leaves lastX, lastY and lastPressure as they
     * were.
     */
    private void recordTouchDown(final MotionEvent event) {
        started = true;

        int pressure = 0;

        signaturePoints.add(new PenSample
                ((short) event.getX(),
                        (short) event.getY(),
                        (short) pressure, (int) event.getEventTime()));
    }

    /**
     * Reference sample for recordHistoricalMove; if either lastX or lastY is zero there is no
     * reference, the state at construction and after recordExitPoint.
     */
    float lastX = 0f, lastY = 0f, lastPressure = 0f;

    /**
     * Appends each batched historical position of a move, then the current one, with pressure
     * scaled by pressureScale and every sample stamped with the event's time. Samples on the same
     * whole pixel as the reference or with zero pressure are skipped. When the reference also had
     * pressure, a midpoint is added first: reference (10, 20) and current (14, 25) add (12, 22) by
     * integer division.
     */
    private void recordHistoricalMove(final MotionEvent event) {
        for (int i = 0; i < event.getHistorySize(); i++) {
            int pressure = (int) (event.getHistoricalPressure(i) * pressureScale);

            // With no reference, this sample is not recorded and only becomes the reference for
            // the next one.
            if (lastX != 0f && lastY != 0f) {
                Point lastpoint = new Point((int) lastX, (int) lastY);
                Point curpoint = new Point((int) event.getHistoricalX(i), (int) event.getHistoricalY(i));

                if (!lastpoint.equals(curpoint)) { // ignore stationary points
                    if (pressure != 0) {
                        if (lastPressure != 0 && !newStroke) {
                            // add a midpoint between the previous and the current point
                            Point midpoint = new Point();
                            midpoint.set((lastpoint.x + curpoint.x) / 2, (lastpoint.y + curpoint.y) / 2);
                            signaturePoints.add(new PenSample((short) midpoint.x, (short) midpoint.y, (short) pressure, (int) event.getEventTime()));
                        }

                        signaturePoints.add(new PenSample((short) event.getHistoricalX(i), (short) event.getHistoricalY(i), (short) pressure, (int) event.getEventTime()));
                    }
                }
            }

            // Update values for next calculation
            lastX = event.getHistoricalX(i);
            lastY = event.getHistoricalY(i);
            // Skipped samples still become the reference, so a zero-pressure sample suppresses the
            // next midpoint.
            lastPressure = pressure;
        }

        // Handle final point
        if (lastX != 0f && lastY != 0f) {
            int pressure = (int) (event.getPressure() * pressureScale);
            Point lastpoint = new Point((int) lastX, (int) lastY);
            Point curpoint = new Point((int) event.getX(), (int) event.getY());

            if (!lastpoint.equals(curpoint)) {
                if (pressure != 0) {
                    // Without history, the last values on a stroke's first move still date from
                    // before this stroke, so no midpoint is added either.
                    if (lastPressure != 0 && !(newStroke && event.getHistorySize() == 0)) {
                        // add a midpoint between the previous and the current point
                        Point midpoint = new Point();
                        midpoint.set((lastpoint.x + curpoint.x) / 2, (lastpoint.y + curpoint.y) / 2);
                        signaturePoints.add(new PenSample((short) midpoint.x, (short) midpoint.y, (short) pressure, (int) event.getEventTime()));
                    }

                    // Add current point
                    signaturePoints.add(new PenSample((short) event.getX(), (short) event.getY(), (short) pressure, (int) event.getEventTime()));
                }
            }
        }
        // Cleared only after the whole batch, so every midpoint in a stroke's first move event is
        // suppressed.
        newStroke = false;

        // The current position becomes the reference for the next move event even if it was
        // skipped above.
        lastX = event.getX();
        lastY = event.getY();
        lastPressure = (int) (event.getPressure() * pressureScale);
    }

    /**
     * Set by startStroke and cleared after the first recorded move; while it is set, no midpoint
     * to the reference is inserted.
     */
    private boolean newStroke = false;

    /**
     * Runs once when a move leaves the view: records the exit position and clears the reference,
     * so the next recorded move does not link back across the gap.
     */
    private void recordExitPoint(final MotionEvent event) {
        lastX = 0f;
        lastY = 0f;
        lastPressure = 0f;
        int pressure = (int) (event.getPressure() * pressureScale);

        signaturePoints.add(new PenSample
                ((short) event.getX(),
                        (short) event.getY(),
                        (short) pressure, (int) event.getEventTime()));
    }

    /**
     * resetBitmap must run before applyConfig because it creates the canvas, so the bitmap from
     * setBitmap has to exist by then.
     */
    private void initialize() {
        signaturePoints.clear();
        paintedPoints.clear();
        captureStarted = false;

        logger.log(Level.FINER, "Called init() with {0},{1} ", new Object[]{getWidth(), getHeight()});

        resetBitmap();
        applyConfig();

        initialized = true;
        invalidate();
    }

    /**
     * Erasing to white and then applying alpha 0 leaves every pixel transparent, so only the
     * watermark is painted on the fresh canvas.
     */
    private void resetBitmap() {
        bitmap.eraseColor(Color.WHITE);
        bitmap = applyAlpha(bitmap, 0x00);

        canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);
        WatermarkPainter.drawWatermark(fileName, bitmap);
    }

    /**
     * The config's line width is in dp and is converted here; without a config, the current color
     * and width stay.
     */
    private void applyConfig() {
        if (config != null) {
            strokeColor = config.getSignatureColor();
            lineWidth = dpToPx(config.getLineWidth());
        }
        paint.setColor(strokeColor);
        WatermarkPainter.drawWatermark(fileName, bitmap);
    }


    /**
     * Discards points and drawing and resets stroke state, but keeps the color and line width;
     * unlike initialize, it does not reapply the config.
     */
    void clear() {
        signaturePoints.clear();
        paintedPoints.clear();
        previousPoint = null;
        olderPoint = null;
        latestPoint = null;
        velocity = 0;
        strokeWidth = 0;
        captureStarted = false;

        resetBitmap();
        started = false;
        // Prevents the next onDraw from running initialize again.
        initialized = true;
        invalidate();
        postInvalidate();
    }

    /**
     * Must be set before the first layout or draw. resetBitmap may replace this field with a
     * mutable copy, and later drawing goes to that copy.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Takes effect at the next initialize, which runs on a layout change before capture starts or
     * at the first draw.
     */
    void setConfig(final STSignatureCaptureConfig config, String fileName) {
        this.config = config;
        this.fileName = fileName;
    }

    public void setListener(final CaptureListener listener) {
        this.listener = listener;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    /**
     * Returns the live list, so later input and clear change what callers hold.
     */
    List<PenSample> getSignaturePoints() {
        return signaturePoints;
    }

    public List<PenPoint> getPaintedPoints() {
        return paintedPoints;
    }

    public float getMaxWidth() {
        return maxWidth;
    }

    float getLineWidth() {
        return lineWidth;
    }

    /**
     * Blue until applyConfig replaces it with the config's signature color.
     */
    private int strokeColor;

    public int getStrokeColor() {
        return strokeColor;
    }

    /**
     * The view's frame in parent coordinates, read at each touch down and used to test whether
     * moves stay inside.
     */
    private Rect viewBounds;

    private PenPoint previousPoint;
    private PenPoint olderPoint;
    private PenPoint latestPoint;
    private float velocity;
    private float strokeWidth;
    private boolean outOfBounds;

    /**
     * Width and velocity at the last closing segment drawn by endStroke, compared there to skip
     * identical repeats.
     */
    float lastWidth, offset, lastVelocity;

    @Override
    protected void onDraw(final Canvas canvas) {
        if (!initialized) {
            initialize();
        }

        // The bitmap holds every stroke drawn so far, so drawing only copies it onto the view.
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // A size change resets the drawing only before capture starts. The listener is called
        // without a null check, so it must be set before the first layout.
        if (!started && changed) {
            listener.onResize(getWidth(), getHeight());
            initialize();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent motionEvent) {
        // Returning false leaves rejected events unconsumed.
        if (isRejectedInput(motionEvent)) {
            return false;
        }
        if (motionEvent.getPointerCount() > 1) {
            return false;
        }
        switch (motionEvent.getAction()) {
            // Other actions, such as cancel, are consumed without any effect.
            default:
                return true;
            case MotionEvent.ACTION_UP:
                // Lifting ends the drawn stroke with a tapered segment; no raw sample is recorded
                // for the lift.
                endStroke(motionEvent.getX(), motionEvent.getY());
                return true;
            case MotionEvent.ACTION_DOWN:
                outOfBounds = false;
                // The listener hears of the first touch only once per initialize or clear.
                if (!captureStarted) {
                    captureStarted = true;
                    listener.onCaptureStarted(captureStarted);
                }
                // The frame is in parent coordinates, so below, move positions are shifted by
                // getLeft and getTop before the test.
                viewBounds = new Rect(getLeft(), getTop(), getRight(), getBottom());
                break;
            case MotionEvent.ACTION_MOVE:

                if (!viewBounds.contains(getLeft() + (int) motionEvent.getX(), getTop() + (int) motionEvent.getY())) {
                    // Only the first move outside ends the stroke and records an exit sample;
                    // later moves outside are consumed silently.
                    if (!outOfBounds) {
                        outOfBounds = true;
                        endStroke(motionEvent.getX(), motionEvent.getY());
                        recordExitPoint(motionEvent);
                    }
                    return true;
                }
                // Re-entering falls through to startStroke below, which begins a new stroke as if
                // the pen had touched down.
                if (outOfBounds) {
                    outOfBounds = false;
                    break;
                }
                final int pressure = (int) (motionEvent.getPressure() * pressureScale);
                // Drawing uses only the current position, while recordHistoricalMove also stores
                // the batched positions between events.
                extendStroke(motionEvent.getX(), motionEvent.getY(), pressure, isFingerTouch(motionEvent));
                recordHistoricalMove(motionEvent);
                return true;
        }
        // Reached by a touch down or by re-entry after leaving the view; both start a fresh stroke
        // and record a pressure-0 sample.
        startStroke(motionEvent.getX(), motionEvent.getY());
        recordTouchDown(motionEvent);
        return true;
    }

    /**
     * Callbacks for a size change before capture starts and for the first touch after a reset.
     */
    public interface CaptureListener {
        void onResize(int width, int height);

        void onCaptureStarted(boolean captureStarted);
    }

}
