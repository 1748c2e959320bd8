/*
 * Draws the scanning overlay: a horizontal bar that is red while scanning and green after
 * setOk(true), plus dots for candidate points fed in through addPossibleResultPoint. Points are
 * kept in two generations. Each draw hands the current list over as the "last" list and starts a
 * new one, so a point appears at full strength, then at half strength, then disappears. While the
 * view is enabled, each draw schedules another one 80 ms later, which keeps the animation running.
 * setCameraManager must be called before the view is drawn while enabled, because point mapping
 * reads the camera's framing rectangle.
 */
package pl.braralix.mobiledirect.controls.barcodescanner.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

import pl.braralix.mobiledirect.controls.barcodescanner.camera.CameraManager;

/**
 * Custom view finder.
 */
public final class ViewfinderView extends View {

    private static final long ANIMATION_DELAY = 80L;
    private static final int CURRENT_POINT_OPACITY = 0xA0;
    /**
     * Once the queue grows past this, it is cut back to half this size, keeping only the newest
     * points.
     */
    private static final int MAX_RESULT_POINTS = 20;
    /**
     * Radius of dots from the current generation; dots from the previous generation use half of
     * it.
     */
    private static final int POINT_SIZE = 6;
    private static final int Padding = 15;

    private CameraManager _cameraManager;
    /**
     * Selects the bar colour in drawLine: green when true, red otherwise.
     */
    private boolean _isOk;
    private final int foundedColor;
    private final int laserColor;
    private final int resultPointColor;
    /**
     * Reused on every draw to receive the canvas clip bounds, which avoids allocating a new Rect
     * each frame.
     */
    protected Rect _bounds;
    private final Paint paint;
    private List<ResultPoint> possibleResultPoints;
    private List<ResultPoint> lastPossibleResultPoints;

    // This constructor is used when the class is built from an XML resource.
    public ViewfinderView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        _bounds = new Rect();

        foundedColor = Color.rgb(0, 255, 0);
        laserColor = Color.rgb(255, 0, 0);

        // Initialize these once for performance rather than calling them every time in onDraw().
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        resultPointColor = Color.argb(0xC0, 0, 0xFF, 0);

        possibleResultPoints = new ArrayList<>(5);
        lastPossibleResultPoints = null;
    }

    public void addPossibleResultPoint(final ResultPoint point) {
        final List<ResultPoint> points = possibleResultPoints;
        synchronized (points) {
            points.add(point);
            final int size = points.size();
            // With 21 points, the first 21 - 10 = 11 are removed, leaving the 10 most recent.
            if (size > MAX_RESULT_POINTS) {
                // trim it
                points.subList(0, size - MAX_RESULT_POINTS / 2).clear();
            }
        }
    }

    /**
     * Only marks the view dirty; the actual drawing happens later in onDraw on the UI thread.
     */
    public void drawViewfinder() {
        invalidate();
    }

    @Override
    public void onDraw(final Canvas canvas) {
        // The clip bounds serve as the drawing area for both the bar and the points.
        canvas.getClipBounds(_bounds);

        drawLine(canvas, _bounds, _isOk);
        drawPossiblePoints(canvas, _bounds, isEnabled());
    }

    public void setCameraManager(final CameraManager cameraManager) {
        this._cameraManager = cameraManager;
    }

    public void setOk(final boolean isOk) {
        this._isOk = isOk;
    }

    private void drawLine(final Canvas canvas, final Rect bounds, final boolean okColor) {

        final int color = okColor ? foundedColor : laserColor;
        paint.setColor(color);


        // Draw a "laser scanner" line through the center to show decoding is active
        final int middle = bounds.height() / 2 + bounds.top;

        // The bar runs 3 pixels tall, from middle - 1 to middle + 2, and is inset by Padding on
        // both sides. Bounds with top 0 and height 400 give a bar from y 199 to 202.
        canvas.drawRect(bounds.left + Padding, middle - 1, bounds.right - Padding, middle + 2, paint);
    }

    private void drawPossiblePoints(final Canvas canvas, final Rect bounds, final boolean isEnabled) {
        if (isEnabled) {
            final Rect frame = _cameraManager.getFramingRectInPreview();
            if (frame != null) {

                // The scale converts preview-frame coordinates into view coordinates. A view 600
                // wide over a frame 300 wide gives scaleX 2, so a point at x 50 is drawn at
                // bounds.left + 100.
                final float scaleX = bounds.width() / (float) frame.width();
                final float scaleY = bounds.height() / (float) frame.height();

                final List<ResultPoint> currentPossible = possibleResultPoints;
                final List<ResultPoint> currentLast = lastPossibleResultPoints;
                final int frameLeft = bounds.left;
                final int frameTop = bounds.top;
                // If no new points arrived since the last draw, the previous generation is
                // dropped, so old dots fade out after one extra frame.
                if (currentPossible.isEmpty()) {
                    lastPossibleResultPoints = null;
                } else {
                    // New points go into a fresh list from here on, and the list just drawn
                    // becomes the faint generation for the next frame.
                    possibleResultPoints = new ArrayList<>(5);
                    lastPossibleResultPoints = currentPossible;
                    paint.setColor(resultPointColor);
                    paint.setAlpha(CURRENT_POINT_OPACITY);
                    synchronized (currentPossible) {
                        for (final ResultPoint point : currentPossible) {
                            canvas.drawCircle(
                                    frameLeft + (int) (point.getX() * scaleX),
                                    frameTop + (int) (point.getY() * scaleY),
                                    POINT_SIZE, paint);
                        }
                    }
                }
                if (currentLast != null) {
                    paint.setColor(resultPointColor);
                    // The previous generation is drawn at half of CURRENT_POINT_OPACITY and with
                    // half the radius.
                    paint.setAlpha(CURRENT_POINT_OPACITY / 2);
                    synchronized (currentLast) {
                        final float radius = POINT_SIZE / 2.0f;
                        for (final ResultPoint point : currentLast) {
                            canvas.drawCircle(frameLeft + (int) (point.getX() * scaleX),
                                    frameTop + (int) (point.getY() * scaleY),
                                    radius, paint);
                        }
                    }
                }
            }

            // Request another update at the animation interval.
            final int x1 = bounds.left - POINT_SIZE;
            final int y1 = bounds.top - POINT_SIZE;
            final int x2 = bounds.right + POINT_SIZE;
            final int y2 = bounds.bottom + POINT_SIZE;
            // The redraw region extends POINT_SIZE beyond the bounds on every side. Because
            // scheduling happens only while enabled, disabling the view ends the redraw loop.
            postInvalidateDelayed(ANIMATION_DELAY, x1, y1, x2, y2);
        }
    }
}
