package pl.zallatia.camera.basic.ui

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import pl.zallatia.camera.ICameraSceneView
import pl.zallatia.camera.IZoomListener
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * A [TextureView] that can be adjusted to a specified aspect ratio.
 */
class AutoFitTextureView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : TextureView(context, attrs, defStyle), ICameraSceneView {
    override fun getSurface(width: Int, height: Int): Surface {
        // The buffer size must be set before the Surface is created so that camera frames arrive
        // at the requested size.
        surfaceTexture.setDefaultBufferSize(width, height)
        return Surface(surfaceTexture)
    }

    private var ratioWidth = 0
    private var ratioHeight = 0

    /**
     * Sets the aspect ratio for this view. The size of the view will be measured based on the ratio
     * calculated from the parameters. Note that the actual sizes of parameters don't matter, that
     * is, calling setAspectRatio(2, 3) and setAspectRatio(4, 6) make the same result.
     *
     * @param ratioWidth  Relative horizontal size
     * @param ratioHeight Relative vertical size
     */
    override fun setAspectRatio(ratioWidth:Int, ratioHeight:Int) {
        if (ratioWidth < 0 || ratioHeight < 0) {
            throw IllegalArgumentException("Size cannot be negative.")
        }
        // In portrait the ratio is swapped, so a landscape 4:3 preview ratio becomes 3:4 for
        // layout.
        val orientation = this.resources.configuration.orientation
        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            this.ratioWidth = ratioWidth;
            this.ratioHeight = ratioHeight;
        }
        else {
            this.ratioWidth = ratioHeight;
            this.ratioHeight = ratioWidth;
        }


        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        // A zero in either part of the ratio means no ratio is set, and the view takes the full
        // size it is offered; this also avoids dividing by zero.
        if (0 == ratioWidth || 0 == ratioHeight) {
            setMeasuredDimension(width, height)
        }
        else {
            // Fits the largest box of the ratio inside the offered space. With 1080x1920 and ratio
            // 3:4, 1080 < 1920*3/4 = 1440, so the result is 1080x1440.
            if (width < height * ratioWidth / ratioHeight) {
                setMeasuredDimension(width, width * ratioHeight / ratioWidth)
            }
            else {
                setMeasuredDimension(height * ratioWidth / ratioHeight, height)
            }

        }
    }

    override fun setZoomListener(iZoomListener: IZoomListener) {
        _zoomListener = iZoomListener;
    }

    override fun resetZooming() {
        // A spacing of 0 makes the next two-finger event only record a baseline, so no zoom jump
        // comes from a stale distance.
        _fingerSpacing = 0f
        _zoom = 1f
    }

    override fun onTouchEvent(me: MotionEvent?): Boolean {
        if(_zoomListener == null) {
            return super.onTouchEvent(me)
        }
        try {
            if (me != null && me.pointerCount == 2) {
                val x = me.getX(0) - me.getX(1)
                val y = me.getY(0) - me.getY(1)
                val fingerSpacing = sqrt(x.pow(2f) + y.pow(2f)).toDouble().toFloat()
                // The pixel distance is divided by density, so the same physical pinch gives about
                // the same zoom change on every screen.
                val newFingerSpacing = fingerSpacing / resources.displayMetrics.density

                // zoom only while the same two-finger gesture continues
                if ((_fingerSpacing != 0f) and (me.downTime == _prevDownTime)) {
                    val fingerSpacingDiff = newFingerSpacing - _fingerSpacing
                    // Each unit of scaled spacing adds 0.002, so spreading the fingers by 500
                    // units raises the zoom by 1.0.
                    _zoom += 0.002f * fingerSpacingDiff
                    val zoom = _zoomListener?.onZoom(_zoom)

                    if(zoom != null) {
                        // The listener may return the value it actually applied, such as a clamped
                        // zoom, and that value becomes the base for the next step.
                        _zoom = zoom
                    }
                }

                _fingerSpacing = newFingerSpacing

                if(me.downTime != _prevDownTime) {
                    _prevDownTime = me.downTime
                }

                return true
            } else if (me != null && me.pointerCount == 1) {
                //doNothing
                return true
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // Reached when the event is null, has three or more pointers, or processing threw; none of
        // these is consumed.
        return false
    }

    private var _zoomListener: IZoomListener? = null
    private var _fingerSpacing: Float = 0.0f
    private var _zoom: Float = 1.0f
    private var _prevDownTime: Long = 0L
}
