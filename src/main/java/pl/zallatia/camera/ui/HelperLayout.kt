/*
 * Draws a camera-preview overlay on a plain View: a rule-of-thirds grid, a barcode viewfinder or
 * wrong-orientation tint, square-crop bars, fading direction arrows and a spirit level. Callers
 * push state in through setDeviceRotation, setWrongOrientation, setSceneLayout and
 * setShowSpiritLevel, and each setter calls invalidate(). onDraw then reads that state and picks
 * one branch per frame. Arrows are timed from _beginTime. They are shown for ARROW_SHOW_TIME ms
 * with falling alpha, and only after that window can the spirit level draw. Two ValueAnimators
 * drive the redraws: one keeps frames coming while an arrow fades, the other fades the level's
 * paints and finally hides it.
 */
package pl.zallatia.camera.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import pl.zallatia.camera.CameraProperties
import pl.zallatia.camera.R
import kotlin.math.cos
import kotlin.math.sin

class HelperLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    View(context, attrs, defStyle) {
    private val _gridPaint: Paint = Paint()
    /**
     * Written by onDraw and read by drawAuxiliaryGrid so the grid stays inside the bars. It is 0
     * whenever no bars are drawn.
     */
    var _blackBarSize: Float = 0f
    private val _blackBarPaint: Paint = Paint()

    private val _rollPaint: Paint = Paint()
    private val _pitchInnerPaint: Paint = Paint()

    private val _dottedPaint: Paint = Paint()
    private val _arrowPaint: Paint = Paint()
    private val _trianglePaint: Paint = Paint()
    /**
     * Used as the arrowhead scale: drawArrow makes the head 2 * _triangleSize long and stops
     * straight shafts that far short of the tip.
     */
    private val _triangleSize = resources.getDimension(R.dimen.triangle_size)
    /**
     * How far a diagonal shaft's x is pulled back from the tip so that the shaft meets the
     * arrowhead instead of crossing it.
     */
    private val _triangleDistance = resources.getDimension(R.dimen.triangle_distance)
    /**
     * Half of the measured size, filled in by onMeasure. It is the centre of every spirit-level
     * shape, so it stays 0 until the first measure pass.
     */
    private var _halfWidth: Float = 0f
    private var _halfHeight: Float = 0f
    private val _pitchRadius: Float = resources.getDimension(R.dimen.pitch_radius)

    /**
     * The outer end of each roll line, three pitch radii from the centre. The inner end sits on
     * the pitch circle itself.
     */
    private val _tripleRollRadius: Float = 3 * _pitchRadius
    private val _pitchInnerRadius: Float = resources.getDimension(R.dimen.pitch_inner_radius)
    private val _leftRollPath = Path()
    private val _rightRollPath = Path()
    private val _pitchPath = Path()

    /**
     * Used as the duration of both animators, so the fade and the arrow redraw loop each last 3000
     * ms.
     */
    private var _fadeTime: Long = 3000
    /**
     * Full opacity is restored to the roll and pitch paints whenever the level is shown again,
     * because a fade may have left them partly transparent.
     */
    private val _startAlpha = 0xFF
    private val _strokeWidth: Float = resources.getDimension(R.dimen.spirit_level_stroke_width)

    var showArrow: Boolean = false

    // ARROW_SHOW_TIME - arrow is visible for already specified time (in ms)
    private val ARROW_SHOW_TIME = 2000

    // Scene layout has been set by developer
    private var _isSceneLayoutSet: Boolean = false

    /**
     * Animates an alpha from 0xC4 down to 0. Its listener, added in setShowSpiritLevel, applies
     * that alpha and clears _showSpiritLevel at 0.
     */
    private val _fadeAnimator: ValueAnimator
    /**
     * Its animated value is never read. Its listener only calls invalidate(), so each frame
     * redraws while the arrow alpha drops.
     */
    private val _arrowAnimator: ValueAnimator

    private val _arrowPath: Path
    private val _trianglePath: Path

    /**
     * Gates drawSpiritLevel entirely. It is set true when the level is shown and false once the
     * fade reaches alpha 0.
     */
    private var _showSpiritLevel: Boolean = false

    private var _pitch: Int = 0
    /**
     * Pitch range, in the caller's pitch units, inside which the pitch dot moves linearly up to
     * the pitch circle radius. See the scale in drawSpiritLevel.
     */
    private var _pitchTolerance: Int = 0
    private var _roll: Int = 0

    /**
     * Only its parity is read: for the top-to-down/left-to-right layout, even indices get the
     * diagonal arrow and odd ones get the down arrow.
     */
    var photoIndex: Int = 0

    private var _sceneLayout = CameraProperties.SCENE_LAYOUT_NONE

    /**
     * The latest value passed to setShowSpiritLevel. It picks the warning or ok colours and
     * controls whether the dotted guide lines are drawn.
     */
    private var _showInternal: Boolean = false
    /**
     * Start of the current arrow window, in SystemClock.elapsedRealtime() ms. While it is 0 the
     * elapsed time is the whole uptime, so no arrow shows until checkIfShowArrow sets it.
     */
    var _beginTime: Long = 0

    private var _wrongOrientation: Boolean = false

    private var _deviceRotation: Float = 0f
    // Indicator about device's rotation has changed
    private var _deviceRotationChanged: Boolean = false

    /**
     * Camera properties reference.
     */
    var cameraProperties: CameraProperties? = null

    /**
     * A layout that is only suggested. When no layout has been set it still lets the arrow timer
     * start, and drawArrow then draws the composite down-and-right arrows.
     */
    var suggestedSceneLayout = CameraProperties.SCENE_LAYOUT_NONE

    init {
        _gridPaint.color = Color.rgb(255, 255, 255)
        _gridPaint.alpha = 196

        _blackBarPaint.color = Color.rgb(0, 0, 0)
        _blackBarPaint.alpha = 228

        _rollPaint.color = resources.getColor(R.color.spirit_level_warning, null)
        _rollPaint.style = Paint.Style.STROKE
        _rollPaint.strokeWidth = _strokeWidth
        _rollPaint.isAntiAlias = true
        _rollPaint.alpha = _startAlpha
        _pitchInnerPaint.color = resources.getColor(R.color.spirit_level_warning, null)
        _pitchInnerPaint.style = Paint.Style.FILL
        _pitchInnerPaint.isAntiAlias = true
        _pitchInnerPaint.alpha = _startAlpha

        _dottedPaint.color = Color.rgb(255, 255, 255)
        _dottedPaint.alpha = 128
        _dottedPaint.style = Paint.Style.STROKE
        _dottedPaint.strokeWidth = _strokeWidth
        val interval = resources.getDimension(R.dimen.dotted_path_interval)
        _dottedPaint.pathEffect = DashPathEffect(floatArrayOf(interval, interval), 0f)
        _dottedPaint.isDither = true
        _dottedPaint.isAntiAlias = true

        _arrowPaint.color = resources.getColor(R.color.spirit_level_warning, null)
        _arrowPaint.alpha = 200
        _arrowPaint.style = Paint.Style.STROKE
        _arrowPaint.strokeWidth = resources.getDimension(R.dimen.arrow_stroke_width)
        val arrowPathInterval1 = resources.getDimension(R.dimen.arrow_path_interval_1)
        val arrowPathInterval2 = resources.getDimension(R.dimen.arrow_path_interval_2)
        _arrowPaint.pathEffect = DashPathEffect(floatArrayOf(arrowPathInterval1, arrowPathInterval2), 0f)
        _arrowPaint.isDither = true
        _arrowPaint.isAntiAlias = true

        _trianglePaint.color = resources.getColor(R.color.spirit_level_warning, null)
        _trianglePaint.alpha = 200
        _trianglePaint.style = Paint.Style.FILL_AND_STROKE
        _trianglePaint.isAntiAlias = true

        _fadeAnimator = ValueAnimator.ofInt(0xC4, 0)
        _fadeAnimator.interpolator = LinearInterpolator()
        _fadeAnimator.duration = _fadeTime

        _arrowAnimator = ValueAnimator.ofInt(0xC4, 0)
        _arrowAnimator.interpolator = LinearInterpolator()
        _arrowAnimator.duration = _fadeTime

        _arrowPath = Path()
        _trianglePath = Path()
    }

    /**
     * Stores the rotation in degrees and redraws. Arrow and level geometry compare it against
     * exact right angles, so values such as 45 draw no arrow in most arrow methods.
     */
    fun setDeviceRotation(degree: Float) {
        if (degree != _deviceRotation) {
            // Verify for composite device's position in order to make some compensation
            if (degree == 0f || degree == 90f || degree == 180f
                || degree == 270f
            ) {
                // Only a change to an exact right angle marks the rotation as changed. The next
                // checkIfShowArrow then restarts the arrow window and clears this flag.
                _deviceRotationChanged = true
            }
        }
        this._deviceRotation = degree
        invalidate()
    }

    fun setWrongOrientation(value: Boolean) {
        // Redraws only on a real change, since the tint is chosen entirely inside onDraw.
        if (_wrongOrientation != value) {
            this._wrongOrientation = value
            invalidate()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The centre is taken from the measure spec sizes, not the final layout size. The two
        // agree for EXACTLY specs.
        _halfWidth = View.MeasureSpec.getSize(widthMeasureSpec) / 2f
        _halfHeight = View.MeasureSpec.getSize(heightMeasureSpec) / 2f
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // Barcode mode replaces the whole overlay with the viewfinder drawable, so there is no
        // grid, arrow or level in that mode.
        if (cameraProperties != null && cameraProperties!!.photoMode == CameraProperties.PHOTO_MODE_BARCODE) {
            foreground = resources.getDrawable(R.drawable.viewfinder, null)
        } else {
            // The grid is drawn under everything else, even while the wrong-orientation foreground
            // is set.
            drawAuxiliaryGrid(canvas)
            if (_wrongOrientation) {
                foreground = resources.getDrawable(R.color.wrong_orientation_background, null)
            } else {
                foreground = null
                // This may reset _beginTime here, so the elapsed time below is measured after any
                // restart of the arrow window.
                checkIfShowArrow()
                val executionTime = SystemClock.elapsedRealtime() - _beginTime

                // Arrow and spirit level never share a frame. For the first 2000 ms only the arrow
                // is drawn, and after that only the level, if enabled.
                if (executionTime <= ARROW_SHOW_TIME) {
                    expiryArrow(executionTime)
                    drawArrow(canvas)
                } else if (cameraProperties != null && cameraProperties!!.showSpiritLevel &&
                    executionTime > ARROW_SHOW_TIME
                ) {
                    drawSpiritLevel(canvas)
                }
            }
        }

        // For aspect ratio 2 the overlay covers the longer dimension with two bars of (|height -
        // width|) / 2, leaving a centered square. For example, 1080x1920 gives 420 px bars at the
        // top and bottom. _blackBarSize is stored so that drawAuxiliaryGrid can fit the grid
        // inside the bars, but the grid is drawn earlier in the frame, so it uses the previous
        // frame's value. Other ratios have no bars.
        if (cameraProperties != null && cameraProperties!!.aspectRatio == CameraProperties.ASPECT_RATIO_1X1) {
            // No bars are drawn until the preview size is known, and _blackBarSize then keeps its
            // last value.
            if (cameraProperties != null && cameraProperties!!.previewSize.width > 0) {
                // Example for a 1920x1080 landscape view: |1080 - 1920| / 2 = 420, so 420 px bars
                // are drawn at the left and right and an 1080 px centre square is left.
                _blackBarSize = Math.abs(height - width) / 2f
                if (height > width) {
                    canvas?.drawRect(0f, 0f, width.toFloat(), _blackBarSize, _blackBarPaint)
                    canvas?.drawRect(
                        0f,
                        height.toFloat(),
                        width.toFloat(),
                        height - _blackBarSize,
                        _blackBarPaint
                    )
                } else {
                    canvas?.drawRect(0f, 0f, _blackBarSize, height.toFloat(), _blackBarPaint)
                    canvas?.drawRect(
                        width.toFloat(),
                        0f,
                        width - _blackBarSize,
                        height.toFloat(),
                        _blackBarPaint
                    )
                }
            }
        } else {
            _blackBarSize = 0f
        }
    }

    /**
     * Restarts the arrow window when shouldStartShowArrow allows it. This is called both from
     * onDraw and from setShowSpiritLevel.
     */
    private fun checkIfShowArrow() {
        if (shouldStartShowArrow()) {
            // Stop a running arrow animation
            if (_arrowAnimator.isStarted || _arrowAnimator.isRunning) {
                // Listeners are removed before end() so that ending the animator does not trigger
                // one more invalidate from the old listener.
                _arrowAnimator.removeAllUpdateListeners()
                _arrowAnimator.end()
            }
            _beginTime = SystemClock.elapsedRealtime()
            _deviceRotationChanged = false
            // Full arrow alpha is 200, the same value expiryArrow produces at elapsed time 0.
            _arrowPaint.alpha = 200
            _trianglePaint.alpha = 200
        }
    }

    /**
     * A layout must be set or suggested and showArrow must be on. The window then starts once, on
     * first use (_beginTime still 0), and again after each change to a right-angle rotation.
     */
    private fun shouldStartShowArrow(): Boolean {
        return (_isSceneLayoutSet || suggestedSceneLayout != CameraProperties.SCENE_LAYOUT_NONE) &&
                showArrow && (_beginTime == 0L || _deviceRotationChanged)
    }

    private fun expiryArrow(executionTime: Long) {
        // The alpha falls linearly from 200 at 0 ms to 0 at 2000 ms. For example, 1500 ms elapsed
        // gives (2000 - 1500) / 10 = 50.
        _arrowPaint.alpha = ((ARROW_SHOW_TIME - executionTime) / 10).toInt()
        _trianglePaint.alpha = ((ARROW_SHOW_TIME - executionTime) / 10).toInt()
    }

    private fun drawArrow(canvas: Canvas?) {
        // A layout value not listed here draws nothing. With NONE, the composite arrows are drawn
        // only when a layout has been suggested.
        when (_sceneLayout) {
            CameraProperties.SCENE_LAYOUT_LEFT_TO_RIGHT -> drawArrowToRight(canvas)
            CameraProperties.SCENE_LAYOUT_TOP_TO_DOWN_LEFT_TO_RIGHT -> if (photoIndex % 2 == 0) {
                drawArrowToTopRight(canvas)
            } else {
                drawArrowToDown(canvas)
            }
            CameraProperties.SCENE_LAYOUT_NONE -> if (suggestedSceneLayout != CameraProperties.SCENE_LAYOUT_NONE) {
                drawArrowToDownAndRight(canvas)
            }
        }
    }

    /**
     * Draws a diagonal arrow between the 1/3 and 2/3 points of the view, with its direction chosen
     * by rotation. Any other rotation draws nothing.
     */
    private fun drawArrowToTopRight(canvas: Canvas?) {
        if (_deviceRotation == 0f) {
            drawArrow(
                canvas,
                width * 1 / 3f,
                height * 2 / 3f,
                width * 2 / 3f,
                height * 1 / 3f
            )
        } else if (_deviceRotation == 180f) {
            drawArrow(
                canvas,
                width * 2 / 3f,
                height * 1 / 3f,
                width * 1 / 3f,
                height * 2 / 3f
            )
        } else if (_deviceRotation == 90f) {
            drawArrow(
                canvas,
                width * 1 / 3f,
                height * 1 / 3f,
                width * 2 / 3f,
                height * 2 / 3f
            )
        } else if (_deviceRotation == 270f) {
            drawArrow(
                canvas,
                width * 2 / 3f,
                height * 2 / 3f,
                width * 1 / 3f,
                height * 1 / 3f
            )
        }
    }

    /**
     * Draws a dashed shaft from (from_x, from_y) toward (to_x, to_y) and a filled triangular head
     * whose tip is exactly at the target. The shaft and triangle paths are reused fields, reset on
     * each call.
     */
    private fun drawArrow(canvas: Canvas?, from_x: Float, from_y: Float, to_x: Float, to_y: Float) {
        // Distance from the tip back to the triangle's base corners.
        val size = 2 * _triangleSize
        // The direction from start to tip in screen coordinates, where y grows downward. For
        // example, a right-pointing arrow gives theta = 0.
        val theta = Math.atan2((to_y - from_y).toDouble(), (to_x - from_x).toDouble())
        // The head's opening angle is 2 * _triangleSize treated as degrees and converted to
        // radians. Each side of the head is offset by half of it from the shaft direction.
        val arrow_angle = (2 * _triangleSize * Math.PI / 180.0f).toFloat()
        val angle = theta.toFloat()
        var x = 0f
        var y = 0f
        _arrowPath.reset()

        _trianglePath.reset()
        _trianglePath.fillType = Path.FillType.EVEN_ODD

        _arrowPath.moveTo(from_x, from_y)

        // Axis-aligned arrows stop the shaft 2 * _triangleSize before the tip, on the side the
        // arrow comes from.
        if (from_x == to_x || from_y == to_y) {
            val length = _triangleSize * 2

            if (from_x == to_x) {
                x = to_x
                y = to_y + if (to_y > from_y) -length else length
            } else {
                x = to_x + if (to_x > from_x) -length else length
                y = to_y
            }
        } else {
            x = if (to_x > from_x) to_x - _triangleDistance else to_x + _triangleDistance
            // The denominator simplifies to to_x - from_x, so this is the line's dy/dx. The next
            // line keeps the shortened end point on the original line.
            val slope = (to_y - from_y) / ((1 - from_x / to_x) * to_x)
            y = from_y - slope * from_x + slope * x
        }

        _arrowPath.lineTo(x, y)

        canvas?.drawPath(_arrowPath, _arrowPaint)

        _trianglePath.moveTo(to_x, to_y)
        // Each base corner is the tip moved back by size along the shaft direction, rotated by
        // plus or minus half the head angle.
        _trianglePath.lineTo(
            (to_x - size * cos(angle - arrow_angle / 2.0)).toFloat(),
            (to_y - size * sin(angle - arrow_angle / 2.0)).toFloat()
        )
        _trianglePath.lineTo(
            (to_x - size * cos(angle + arrow_angle / 2.0)).toFloat(),
            (to_y - size * sin(angle + arrow_angle / 2.0)).toFloat()
        )
        _trianglePath.close()

        canvas?.drawPath(_trianglePath, _trianglePaint)
    }

    /**
     * Draws a vertical arrow from 3/10 to 7/10 of the height for rotations 0 and 180, and a
     * horizontal arrow from 3/4 to 1/4 of the width for 90 and 270. For 180 and 270 the direction
     * is reversed.
     */
    private fun drawArrowToDown(canvas: Canvas?) {
        val from_x: Float
        val from_y: Float
        val to_x: Float
        val to_y: Float

        if (_deviceRotation == 0f) {
            from_y = height * 3 / 10f
            to_y = height * 7 / 10f
            from_x = width / 2f
            to_x = from_x
        } else if (_deviceRotation == 180f) {
            from_y = height * 7 / 10f
            to_y = height * 3 / 10f
            from_x = width / 2f
            to_x = from_x
        } else if (_deviceRotation == 90f) {
            from_x = width * 3 / 4f
            to_x = width * 1 / 4f
            from_y = height / 2f
            to_y = from_y
        } else if (_deviceRotation == 270f) {
            from_x = width * 1 / 4f
            to_x = width * 3 / 4f
            from_y = height / 2f
            to_y = from_y
        } else {
            // no arrow for other rotations
            return
        }

        drawArrow(canvas, from_x, from_y, to_x, to_y)
    }

    /**
     * This mirrors drawArrowToDown with the axes swapped: horizontal from 1/4 to 3/4 of the width
     * for rotations 0 and 180, and vertical from 3/10 to 7/10 of the height for 90 and 270.
     */
    private fun drawArrowToRight(canvas: Canvas?) {
        val from_x: Float
        val from_y: Float
        val to_x: Float
        val to_y: Float

        if (_deviceRotation == 0f) {
            from_x = width * 1 / 4f
            to_x = width * 3 / 4f
            from_y = height / 2f
            to_y = from_y
        } else if (_deviceRotation == 180f) {
            from_x = width * 3 / 4f
            to_x = width * 1 / 4f
            from_y = height / 2f
            to_y = from_y
        } else if (_deviceRotation == 90f) {
            from_y = height * 3 / 10f
            to_y = height * 7 / 10f
            from_x = width / 2f
            to_x = from_x
        } else if (_deviceRotation == 270f) {
            from_y = height * 7 / 10f
            to_y = height * 3 / 10f
            from_x = width / 2f
            to_x = from_x
        } else {
            // no arrow for other rotations
            return
        }

        drawArrow(canvas, from_x, from_y, to_x, to_y)
    }

    private fun drawArrowToDownAndRight(canvas: Canvas?) {
        // composite arrows

        // suppose, the length of greater arrows is less then or equal to 1/4 of width or height
        // get the min value from the dimensions, to calculate position
        var goOutShift = Math.min(width / 4f, height / 4f)

        // the direction of arrows depend on _deviceRotation

        val from_y_A: Float
        val to_y_A: Float
        val from_x_B: Float
        val to_x_B: Float

        val shift: Float
        var shiftMultiplier = 1

        // The modulo folds 360 and its multiples into 0. Any angle that is not an exact right
        // angle falls through to the 270 branch.
        if (_deviceRotation % 360 == 0f) {
            from_y_A = height / 2f
            to_y_A = height / 2f + goOutShift

            from_x_B = width / 2f
            to_x_B = width / 2f + goOutShift

            shift = width / 20f // shifts arrow aside from N arrow to avoid intersection
            shiftMultiplier = height
        } else if (_deviceRotation % 360 == 90f) {
            from_y_A = height / 2f
            to_y_A = height / 2f + goOutShift

            from_x_B = width / 2f
            to_x_B = width / 2f - goOutShift

            shift = -width / 20f // shifts arrow aside from N arrow to avoid intersection
            shiftMultiplier = height
        } else if (_deviceRotation % 360 == 180f) {
            from_y_A = height / 2f
            to_y_A = height / 2f - goOutShift

            from_x_B = width / 2f
            to_x_B = width / 2f - goOutShift

            shift = -width / 20f // shifts arrow aside from N arrow to avoid intersection
            shiftMultiplier = -height
        } else {//270 deg
            from_y_A = height / 2f
            to_y_A = height / 2f - goOutShift

            from_x_B = width / 2f
            to_x_B = width / 2f + goOutShift
            shift = width / 20f
            shiftMultiplier = -height
        }
        // Example at rotation 0 on a 1080x1920 view: shift = 54 and shift2 = 96, so the horizontal
        // arrow runs x 594→864 at y 960 and the vertical arrow runs y 1056→1326 at x 540.
        val shift2 = shiftMultiplier / 20f // shifts arrow aside from N arrow to avoid intersection

        drawArrow(canvas, from_x_B + shift, height / 2f, to_x_B + shift, height / 2f) // horizontal arrow
        drawArrow(canvas, width / 2f, from_y_A + shift2, width / 2f, to_y_A + shift2) // vertical arrow

    }

    /**
     * Draws the two vertical and two horizontal thirds lines inside the area left between the
     * black bars. The bar size comes from the previous onDraw.
     */
    private fun drawAuxiliaryGrid(canvas: Canvas?) {
        if (cameraProperties != null && cameraProperties!!.showAuxiliaryGrid) {

            if (height > width) {
                val imageWidth = width.toFloat()

                // Example for 1080x1920 with 420 px bars: the image height is 1080, so the
                // horizontal lines land at y = 780 and y = 1140.
                val imageHeight = height.toFloat() - 2 * _blackBarSize
                // vertical lines
                canvas?.drawLine(
                    imageWidth / 3,
                    _blackBarSize,
                    imageWidth / 3,
                    _blackBarSize + imageHeight - 1,
                    _gridPaint
                )
                canvas?.drawLine(
                    (imageWidth * 2 / 3),
                    _blackBarSize,
                    (imageWidth * 2 / 3),
                    _blackBarSize + imageHeight - 1,
                    _gridPaint
                )

                // horizontal lines
                canvas?.drawLine(
                    0f,
                    _blackBarSize + imageHeight / 3,
                    imageWidth - 1,
                    _blackBarSize + imageHeight / 3,
                    _gridPaint
                )
                canvas?.drawLine(
                    0f,
                    _blackBarSize + imageHeight * 2 / 3,
                    imageWidth - 1,
                    _blackBarSize + imageHeight * 2 / 3,
                    _gridPaint
                )
            } else {
                // Landscape case: the bars are on the left and right, so the vertical lines are
                // offset by _blackBarSize and the horizontal lines span only the image width.
                val imageWidth = width - 2 * _blackBarSize

                val imageHeight = height.toFloat()
                // vertical lines
                canvas?.drawLine(
                    _blackBarSize + imageWidth / 3,
                    0f,
                    _blackBarSize + imageWidth / 3,
                    imageHeight - 1,
                    _gridPaint
                )
                canvas?.drawLine(
                    _blackBarSize + imageWidth * 2 / 3,
                    0f,
                    _blackBarSize + imageWidth * 2 / 3,
                    imageHeight - 1,
                    _gridPaint
                )

                // horizontal lines
                canvas?.drawLine(
                    _blackBarSize,
                    height / 3f,
                    _blackBarSize + imageWidth - 1,
                    height / 3f,
                    _gridPaint
                )
                canvas?.drawLine(
                    _blackBarSize,
                    height * 2 / 3f,
                    _blackBarSize + imageWidth - 1,
                    height * 2 / 3f,
                    _gridPaint
                )
            }
        }
    }

    /**
     * Draws a circle at the view centre with two roll lines along the rotation angle. While
     * _showInternal is set it adds dotted lines at -_roll and a perpendicular horizon line. A
     * filled dot is offset from the centre by the pitch.
     */
    private fun drawSpiritLevel(c: Canvas?) {

        if (_showSpiritLevel) {

            // The roll lines follow the device rotation. At 0 degrees, cos = 1 and sin = 0, so the
            // lines run horizontally left and right of the circle.
            val angleInDegrees = (_deviceRotation % 360).toDouble()

            val angleInRadian = Math.toRadians(angleInDegrees)

            // cos and sin of the current rotation angle
            val cos = cos(angleInRadian).toFloat()
            val sin = sin(angleInRadian).toFloat()

            // display the roll indicator 3 * pitch circle radius
            val maxRollDeltaX = _tripleRollRadius * cos
            val maxRollDeltaY = _tripleRollRadius * sin

            val minRollDeltaX = _pitchRadius * cos
            val minRollDeltaY = _pitchRadius * sin

            // top roll indicator
            c?.drawCircle(_halfWidth, _halfHeight, _pitchRadius, _rollPaint)
            c?.drawLine(
                _halfWidth - maxRollDeltaX,
                _halfHeight - maxRollDeltaY,
                _halfWidth - minRollDeltaX,
                _halfHeight - minRollDeltaY,
                _rollPaint
            )
            c?.drawLine(
                _halfWidth + maxRollDeltaX,
                _halfHeight + maxRollDeltaY,
                _halfWidth + minRollDeltaX,
                _halfHeight + minRollDeltaY,
                _rollPaint
            )

            // left roll indicator
            val pitchAngleInRadian = Math.toRadians(-_roll % 360.0)

            val leftPitchMaxX1 = _halfWidth - cos(pitchAngleInRadian).toFloat() * _tripleRollRadius
            val leftPitchMaxY1 = _halfHeight - sin(pitchAngleInRadian).toFloat() * _tripleRollRadius

            val leftPitchMixX1 = _halfWidth - cos(pitchAngleInRadian).toFloat() * _pitchRadius
            val leftPitchMinY1 = _halfHeight - sin(pitchAngleInRadian).toFloat() * _pitchRadius

            val leftPitchMixX2 = _halfWidth + cos(pitchAngleInRadian).toFloat() * _pitchRadius
            val leftPitchMinY2 = _halfHeight + sin(pitchAngleInRadian).toFloat() * _pitchRadius

            val leftPitchMaxX2 = _halfWidth + cos(pitchAngleInRadian).toFloat() * _tripleRollRadius
            val leftPitchMaxY2 = _halfHeight + sin(pitchAngleInRadian).toFloat() * _tripleRollRadius

            val pitchMoveScale: Float
            // Within tolerance the dot moves at most one pitch radius. Example with radius 30 and
            // tolerance 5: pitch 3 gives scale 6 and an offset of 18. Beyond it, pitch 20 gives 20
            // / 5 = 4 by integer division, so the scale is 30 / (5 + 4) ≈ 3.33 and the offset is ≈
            // 66.7.
            if (Math.abs(_pitch) - _pitchTolerance <= 0) {
                // within tolerance the indicator moves up to the pitch circle radius
                pitchMoveScale = _pitchRadius / _pitchTolerance
            } else {
                // beyond tolerance the scale shrinks with the pitch
                pitchMoveScale = _pitchRadius / (_pitchTolerance + Math.abs(_pitch) / _pitchTolerance)
            }

            if (_showInternal) { // don't show internal lines, when animation (fade away)
                _leftRollPath.reset()
                _rightRollPath.reset()
                _leftRollPath.moveTo(leftPitchMaxX1, leftPitchMaxY1)
                _leftRollPath.lineTo(leftPitchMixX1, leftPitchMinY1)

                _rightRollPath.moveTo(leftPitchMixX2, leftPitchMinY2)
                _rightRollPath.lineTo(leftPitchMaxX2, leftPitchMaxY2)

                c?.drawPath(_leftRollPath, _dottedPaint)
                c?.drawPath(_rightRollPath, _dottedPaint)

                // horizon indicator
                _pitchPath.reset()
                // Swapping the deltas and negating one turns the rotation direction by 90 degrees,
                // so this line crosses the roll lines at a right angle.
                _pitchPath.moveTo(_halfWidth + maxRollDeltaY, _halfHeight - maxRollDeltaX)
                _pitchPath.lineTo(_halfWidth - maxRollDeltaY, _halfHeight + maxRollDeltaX)
                c?.drawPath(_pitchPath, _dottedPaint)
            }

            val pitchUpOrDown = _pitch * pitchMoveScale
            // left roll anchor indicator
            c?.drawLine(leftPitchMixX1, leftPitchMinY1, leftPitchMixX2, leftPitchMinY2, _rollPaint)

            // The dot moves perpendicular to the roll lines. At rotation 0 the offset is (0,
            // -pitchUpOrDown), so a positive pitch moves it up.
            c?.drawCircle(
                _halfWidth - -sin * pitchUpOrDown,
                _halfHeight - pitchUpOrDown * cos,
                _pitchInnerRadius,
                _pitchInnerPaint
            )
        }
    }

    /**
     * Called with each new level reading. During the arrow window it only keeps the redraw
     * animator running. Otherwise a change in value either shows the level at once in warning
     * colours or switches it to ok colours and fades it out. With no change, it redraws only when
     * pitch or roll moved. The readings are stored last, which is still before the scheduled
     * redraw runs.
     */
    fun setShowSpiritLevel(value: Boolean, pitch: Int, roll: Int, pitchTolerance: Int) {
        checkIfShowArrow()
        val executionTime = SystemClock.elapsedRealtime() - _beginTime

        if (executionTime <= ARROW_SHOW_TIME) {
            // The animator is started once per window. Its listener redraws each frame so that
            // onDraw can lower the arrow alpha.
            if (!_arrowAnimator.isStarted && !_arrowAnimator.isRunning) {
                _arrowAnimator.removeAllUpdateListeners()
                _arrowAnimator.addUpdateListener { invalidate() }
                _arrowAnimator.start()
            }
        } else if (_showInternal != value) {
            _showInternal = value

            if (value) {
                _showSpiritLevel = value
                // reset and stop the last animation, because we don't want to see too much animations,
                // reset the old values, then show new ones,
                // don't animate it
                _fadeAnimator.removeAllUpdateListeners()
                // Ending the fade without its listener keeps it from writing a lower alpha over
                // the values restored just below.
                _fadeAnimator.end()

                // rest the values, because they can be modified in lastly animation and cannot represent default values
                _rollPaint.color = resources.getColor(R.color.spirit_level_warning, null)
                _rollPaint.alpha = _startAlpha
                _pitchInnerPaint.color = resources.getColor(R.color.spirit_level_warning, null)
                _pitchInnerPaint.alpha = _startAlpha
            } else if (!_fadeAnimator.isStarted && !_fadeAnimator.isRunning) {// animation is not started and running

                // rest the values, because they can be modified in lastly animation and cannot represent default values
                _rollPaint.color = resources.getColor(R.color.spirit_level_ok, null)
                _rollPaint.alpha = _startAlpha
                _pitchInnerPaint.color = resources.getColor(R.color.spirit_level_ok, null)
                _pitchInnerPaint.alpha = _startAlpha

                // change the color of paint
                _fadeAnimator.addUpdateListener { valueAnimator ->
                    val animatedValue = valueAnimator.animatedValue as Int
                    // If the level has been shown again mid-fade, each tick restores full-alpha
                    // warning colours rather than continuing to fade.
                    if (_showInternal) { // reset it
                        _rollPaint.color = resources.getColor(R.color.spirit_level_warning, null)
                        _rollPaint.alpha = _startAlpha
                        _pitchInnerPaint.color = resources.getColor(R.color.spirit_level_warning, null)
                        _pitchInnerPaint.alpha = _startAlpha
                    } else {
                        _rollPaint.alpha = animatedValue
                        _pitchInnerPaint.alpha = animatedValue
                    }
                    // When the alpha reaches 0 the level is hidden, and drawSpiritLevel stops
                    // drawing until it is shown again.
                    _showSpiritLevel = animatedValue > 0

                    invalidate()
                }

                _fadeAnimator.start()
            }

            invalidate()
        } else if (_pitch != pitch || _roll != roll) {
            invalidate()
        }

        _pitchTolerance = pitchTolerance
        _pitch = pitch
        _roll = roll
    }

    fun setSceneLayout(sceneLayout: Int) {
        // Any layout other than NONE counts as set, which is enough for shouldStartShowArrow to
        // allow an arrow window.
        _isSceneLayoutSet = sceneLayout != CameraProperties.SCENE_LAYOUT_NONE
        _sceneLayout = sceneLayout
    }

    companion object {
        val TAG = "HelperLayout"
    }
}
