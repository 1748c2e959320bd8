/*
 * Checks a captured photo for blur, weak sharpness, bad exposure and failed stitching against
 * earlier photos, and renders the resulting problem list into a TextView. isCorrect takes the
 * central half-size region of the photo as grey levels and copies it into a matrix held in the
 * companion object, shared by every instance. It then runs the sharpness, blur, light and
 * stitching checks on separate threads that report through shared result arrays. It polls those
 * arrays until it can decide, then maps them into PhotoProblems. A clean-up thread frees the
 * matrix only if no later call has taken it since; setupWarnings later turns a PhotoProblems list
 * into coloured text with icons.
 */
package pl.zallatia.camera.util.photoServices

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.util.Log
import android.view.View
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.pow
import pl.zallatia.camera.CameraProperties
import pl.zallatia.camera.R
import pl.zallatia.camera.util.CameraDebug
import pl.zallatia.camera.util.CameraPictureProblem
import pl.zallatia.camera.util.CameraPictureProblemDefinitions
import pl.zallatia.camera.util.CameraTranslations
import pl.zallatia.camera.util.MessageUtils
import pl.zallatia.camera.util.PhotoData
import pl.zallatia.camera.util.PhotoStatus

/**
 * When _stitchingValidator is null the stitching check is skipped in isCorrect, whatever the
 * validation mode asks for.
 */
class PhotoQualityManager(
    private val _resources: Resources,
    private val _cameraProperties: CameraProperties,
    private val _stitchingValidator: IStitchingValidator?
) {

    companion object {
        private const val TAG = "PhotoQualityManager"
        /**
         * Grey levels indexed [x][y], written by isCorrect and read by the isBlurry and
         * isSharpnessCorrect threads; being companion state, it is shared by all instances.
         */
        private var _matrix: Array<IntArray>? = null
        /**
         * Size of the current matrix, compared by sizeIsChanged to decide whether it can be
         * reused.
         */
        private var _lastWidth = 0
        private var _lastHeight = 0
        /** Counts the calls that took the matrix, so that a call's clean-up leaves a later call's. */
        private var _matrixCalls = 0
        /**
         * Bit flags for isCorrect's validationMode, tested with "and", so 3 requests both checks
         * and NONE requests neither.
         */
        const val PICTURE_QUALITY = 1
        const val STITCHING = 2

        const val NONE = 0

        /**
         * STAGE_ values index the finished, ret and values arrays in isCorrect, one slot per
         * check.
         */
        const val STAGE_LIGHT = 2
        private const val STAGE_BLURRY = 0
        private const val STAGE_CORRECT_SHARPNESS = 1
        private const val STAGE_STITCHING = 3

        /**
         * Luma weights summing to 1.0, so a white pixel maps to 255.
         */
        private const val GS_RED = 0.299
        private const val GS_GREEN = 0.587
        private const val GS_BLUE = 0.114

        /**
         * A null warning or any warning not listed falls through to the generic error icon.
         */
        fun getWarningIcon(resources: Resources,qualityWarning: QualityWarning?):Drawable{
           return when(qualityWarning){

                QualityWarning.BLURRY -> resources.getDrawable(R.drawable.ic_blurry, null)
                QualityWarning.LOW_LIGHT ->resources.getDrawable(R.drawable.ic_low_light, null)
                QualityWarning.OVEREXPOSED ->resources.getDrawable(R.drawable.ic_overexposed, null)
                QualityWarning.INCORRECT_EXPOSITION ->resources.getDrawable(R.drawable.ic_incorrect_exposition, null)
                QualityWarning.STITCHING_ERROR ->resources.getDrawable(R.drawable.ic_stitching_error, null)
                else -> resources.getDrawable(R.drawable.ic_other_error, null)
            }

        }

        /**
         * With no problems, or a null list, the view is hidden and emptied; otherwise it shows a
         * header and then each problem's name after a tinted icon.
         */
        fun setupWarnings(photoStatusId:Int, photoProblems: PhotoProblems?, resources: Resources, allWarningsTextView: TextView) {
            CameraDebug.logDebug(TAG, "setupWarnings photoStatusId: $photoStatusId")
            if (photoProblems != null && photoProblems.count() > 0) {
                val ssb = SpannableStringBuilder().apply {
                    append(MessageUtils.getMessage(CameraTranslations.REQUIRED_CONDITIONS))
                        .append('\n')
                        .append(MessageUtils.getMessage(CameraTranslations.REASONS))
                        .append(":")
                }
                // Size for the per-problem icons; the status icon uses the separate master size
                // below.
                val warningIconSizePx = resources.getDimensionPixelSize(R.dimen.warning_icon_size)
                val imageIcon: Drawable
                // Only the ERROR status picks the error icon and colour; every other status id
                // gets the warning pair.
                val warningColor = when {
                    photoStatusId==PhotoStatus.ERROR.statusId ->{
                        imageIcon = resources.getDrawable(R.drawable.ic_error, null)
                        resources.getColor(R.color.error, null)
                    }
                    else ->{
                        imageIcon = resources.getDrawable(R.drawable.ic_warning, null)
                        resources.getColor(R.color.warning, null)
                    }
                }

                allWarningsTextView.visibility = View.VISIBLE
                // setCompoundDrawablesRelative draws with the drawable's existing bounds, so they
                // are set here before it is attached.
                imageIcon.apply {
                    val imageMasterIconPx = resources.getDimensionPixelSize(R.dimen.warning_master_icon_size)
                    setBounds(0, 0, imageMasterIconPx, imageMasterIconPx)
                }
                // reset is called before the cursor loop so the walk starts afresh.
                photoProblems.reset()
                while (photoProblems.hasNext()) {
                    val item: CameraPictureProblem? = photoProblems.next()
                    // Null entries are skipped and add nothing to the text.
                    item?.let {
                        CameraDebug.logDebug(TAG, "warningText: ${it.name}")
                        val warningText = it.name
                        val icon =
                        getWarningIcon(
                            resources,
                            CameraPictureProblemDefinitions.getQualityWarning(it)
                        )

                        // The colour span covers the whole name.
                        SpannableString(warningText).apply {
                            setSpan(
                                ForegroundColorSpan(warningColor),
                                0,
                                warningText.length,
                                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                            )
                        }.let { coloredText ->
                            icon.apply {
                                setBounds(
                                    0,
                                    0,
                                    warningIconSizePx,
                                    warningIconSizePx
                                )
                                // SRC_IN keeps the icon's shape from its alpha and paints it in
                                // the status colour.
                                colorFilter = PorterDuffColorFilter(
                                    warningColor, PorterDuff.Mode.SRC_IN
                                )
                            }
                            // The ImageSpan replaces only the first non-breaking space; the second
                            // one separates the icon from the name without allowing a line break
                            // between them.
                            SpannableString("\u00A0\u00A0").apply {
                                setSpan(ImageSpan(icon), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                            }.let { coloredIcon ->
                                ssb.append("  ").append(coloredIcon).append(coloredText)
                            }
                        }
                    }
                }
                // The status icon sits at the start edge of the view, next to all the text.
                allWarningsTextView.setCompoundDrawablesRelative(imageIcon, null, null, null)
                allWarningsTextView.text = ssb
            } else {
                allWarningsTextView.visibility = View.GONE
                allWarningsTextView.text = null
            }
            // Invalidated in both branches so the change in text or visibility is redrawn.
            allWarningsTextView.invalidate()
        }

        @Synchronized
        private fun initializeMatrix(width: Int, height: Int) {
            _matrixCalls++
            if ((_matrix == null || sizeIsChanged(width, height))) {
                _matrix = Array(width) { IntArray(height) }
                _lastWidth = width
                _lastHeight = height
            }
        }

        @Synchronized
        private fun clearMatrix(matrixCalls: Int) {
            if (_matrixCalls == matrixCalls) _matrix = null
        }

        /**
         * Not locked itself; it is only called from initializeMatrix, which holds the lock.
         */
        private fun sizeIsChanged(width: Int, height: Int): Boolean =
            _lastWidth != width || _lastHeight != height


        /**
         * A negative thresholdBlurOfPicture turns off both the sharpness and the blur check.
         */
        fun shouldCheckThresholdBlurOfPicture(cameraProperties: CameraProperties): Boolean =
            cameraProperties.thresholdBlurOfPicture >= 0
    }
    /**
     * Reference sharpness level: getBlurryThreshold moves the blur ratio by 0.01 per unit the
     * configured threshold differs from it, and convertRatioToPercent rescales ratios onto it.
     */
    private  val SHARPNESS_THRESHOLD = 40

    fun getWarningIcon(qualityWarning: QualityWarning?):Drawable{
        return getWarningIcon(_resources, qualityWarning)
    }
    /**
     * treshold is the base blur ratio, ration the minimum ratio after getBlurryThreshold adjusts
     * it, and shift the sampling step used by isBlurry.
     */
    class Quality {
        var treshold = 0f
        var ration = 0f
        var shift = 0
    }

    /**
     * Returns the problems found; threads fill ret, finished and values, and this method reads
     * them only after its polling loop ends. The matrix may still be in use by running check
     * threads when it returns.
     */
    fun isCorrect(
        bitmap: Bitmap?,
        previousBitmap: Bitmap?,
        oneBeforeLastPhoto: Bitmap?,
        horizontal: Boolean,
        validationMode: Int,
        photoData: PhotoData?
    ): PhotoProblems {
        val photoProblems = PhotoProblems();
        // A null bitmap yields an empty list without running any check.
        if(bitmap == null) {
            return photoProblems
        }
        // ret starts at 0, 1, 0, 0, which means not blurry, sharp enough, light OK and stitchable,
        // so a check that never runs leaves its slot reporting no problem.
        val finished = BooleanArray(4)
        val ret = intArrayOf(0, 1, 0, 0)
        val values = FloatArray(4)
        var threadSharpness: Thread? = null
        var threadBlurry: Thread? = null
        var isCanStitchingThread: Thread? = null
        var threadLight: Thread? = null
        if ((validationMode and PICTURE_QUALITY) == PICTURE_QUALITY) {
            // Half of each dimension: the checks see only a central region this size, taken at
            // full resolution by toGrayscaleMatrix.
            val width = bitmap.width / 2
            val height = bitmap.height / 2
            if (CameraDebug.isDebug()) {
                Log.d(
                    TAG,
                    "Image size=${width}x$height"
                )
                println(String.format("PQM Image size: %s, %s", width, height))
            }
            val t = SystemClock.elapsedRealtime()
            // The grey array is made before the matrix is claimed; the light check uses the array,
            // the sharpness and blur checks use the matrix.
            val grayScale = toGrayscaleMatrix(bitmap, width, height)
            initializeMatrix(width, height)
            var i: Int = 0
            run {
                var y: Int = 0
                while (y < height) {
                    run {
                        var x: Int = 0
                        while (x < width) {
                            // Fills column-major from the row-major pixel array, so pixel i lands
                            // at x = i % width, y = i / width. The low byte of a grey pixel is its
                            // 0..255 grey level.
                            _matrix!![x][y] = grayScale[i] and 0xFF
                            i++
                            x++
                        }
                    }
                    y++
                }
            }
            if (CameraDebug.isDebug()) {
                val timeToGrayscale = (SystemClock.elapsedRealtime() - t).toInt()
                Log.d(TAG, "convert to grayscale time=$timeToGrayscale")
                println("PQM convert to grayscale time=$timeToGrayscale")
            }
            // The matrix is already filled before these two threads start, and both only read it.
            if (shouldCheckThresholdBlurOfPicture(_cameraProperties)) {
                // isSharpnessCorrect writes its measured value into values[0] when it fails.
                threadSharpness = Thread(object : Runnable {
                    override fun run() {
                        ret[STAGE_CORRECT_SHARPNESS] =
                            isSharpnessCorrect(width, height, values)
                        finished[STAGE_CORRECT_SHARPNESS] = true
                        if (CameraDebug.isDebug()) {
                            Log.d(
                                TAG,
                                "isSharpnessCorrect=" + ret[STAGE_CORRECT_SHARPNESS]
                            )
                            Log.d(
                                TAG,
                                "finished[SHARPNESS]=" + finished[STAGE_CORRECT_SHARPNESS]
                            )
                        }
                    }
                })
                threadSharpness.start()
                // isBlurry also writes into values[0] when it flags the picture, the same slot
                // isSharpnessCorrect uses.
                threadBlurry = Thread(object : Runnable {
                    override fun run() {
                        ret[STAGE_BLURRY] = isBlurry(width, height, values)
                        finished[STAGE_BLURRY] = true
                        if (CameraDebug.isDebug()) {
                            Log.d(TAG, "isBlurry=" + ret[STAGE_BLURRY])
                            Log.d(TAG, "finished[BLURRY]=" + finished[STAGE_BLURRY])
                        }
                    }
                })
                threadBlurry.start()
            } else {
                finished[STAGE_CORRECT_SHARPNESS] = true
                finished[STAGE_BLURRY] = true
            }
            // The light check reads the grey array, not the shared matrix.
            threadLight = Thread(object : Runnable {
                override fun run() {
                    ret[STAGE_LIGHT] = isLightOK(grayScale, width, height, values)
                    finished[STAGE_LIGHT] = true
                    if (CameraDebug.isDebug()){
                        Log.d(TAG, "light=" + ret[STAGE_LIGHT])
                        Log.d(TAG, "finished[LIGHT]=" + finished[STAGE_LIGHT])
                    }

                }
            })
            threadLight.start()
        } else {
            // Without PICTURE_QUALITY no matrix is claimed and only stitching can still run.
            finished[STAGE_LIGHT] = true
            finished[STAGE_BLURRY] = true
            finished[STAGE_CORRECT_SHARPNESS] = true
        }
        // Stitching runs only with a validator, the STITCHING bit and a previous photo; otherwise
        // its slot is marked done and stays at 0.
        if (_stitchingValidator != null && (validationMode and STITCHING) == STITCHING && previousBitmap != null) {
            isCanStitchingThread = Thread(object : Runnable {
                override fun run() {
                    ret[STAGE_STITCHING] = canStitch(
                        previousBitmap,
                        bitmap,
                        horizontal,
                        photoData
                    )
                    // When the previous photo passes, a horizontal series with an older photo is
                    // also checked against it, and that second result decides the slot.
                    if (ret[STAGE_STITCHING] == 0) {
                        if (oneBeforeLastPhoto != null && horizontal) ret[STAGE_STITCHING] =
                            canStitch(
                                oneBeforeLastPhoto,
                                bitmap,
                                horizontal,
                                photoData
                            )
                    }
                    finished[STAGE_STITCHING] = true
                }
            })
            isCanStitchingThread.start()
        } else {
            finished[STAGE_STITCHING] = true
        }
        // Always waits for the light check. For the other three it stops early once any of them
        // reports a problem, and otherwise waits until all three finish. Example: blur reports 1
        // while sharpness still runs; the loop ends as soon as light is done.
        while (!finished[STAGE_LIGHT] || ret[STAGE_BLURRY] == 0 && ret[STAGE_CORRECT_SHARPNESS] == 1 && ret[STAGE_STITCHING] == 0 && !(finished[STAGE_BLURRY] && finished[STAGE_CORRECT_SHARPNESS] && finished[STAGE_STITCHING])) {
            if (CameraDebug.isDebug()) Log.d(
                TAG,
                "COMPUTATION isBlurry=" + ret[STAGE_BLURRY] + " isSharpnessCorrect=" + ret[STAGE_CORRECT_SHARPNESS] + " light=" + ret[STAGE_LIGHT] + " canStitch=" + ret[STAGE_STITCHING] + " finished[BLURRY]=" + finished[STAGE_BLURRY] + " finished[SHARPNESS]=" + finished[STAGE_CORRECT_SHARPNESS] + " finished[LIGHT]=" + finished[STAGE_LIGHT] + " finished[STITCHING]=" + finished[STAGE_STITCHING]
            )
            // Polls every 256 ms, so a result is noticed up to that long after its thread writes
            // it.
            SystemClock.sleep(256)
        }
        if (CameraDebug.isDebug()) {
            Log.d(
                TAG,
                "FINISHED isBlurry=" + ret[STAGE_BLURRY] + " isSharpnessCorrect=" + ret[STAGE_CORRECT_SHARPNESS] + " light=" + ret[STAGE_LIGHT] + " canStitch=" + ret[STAGE_STITCHING] + " finished[BLURRY]=" + finished[STAGE_BLURRY] + " finished[SHARPNESS]=" + finished[STAGE_CORRECT_SHARPNESS] + " finished[LIGHT]=" + finished[STAGE_LIGHT] + " finished[STITCHING]=" + finished[STAGE_STITCHING]
            )
            println("PQM FINISHED")
        }
        // interrupt only sets the thread's flag; the check loops shown never test it, so they run
        // on, and threadClear waits for them before freeing the matrix.
        if ((validationMode and PICTURE_QUALITY) == PICTURE_QUALITY && shouldCheckThresholdBlurOfPicture(_cameraProperties)) {
            threadSharpness?.interrupt()
            threadBlurry?.interrupt()
        }
        threadLight?.interrupt()
        isCanStitchingThread?.interrupt()
        // Either a blur result of 1 or a sharpness result of 0 gives one BLURRY warning, with
        // whichever value was last written to values[0].
        if (ret[STAGE_BLURRY] == 1 || ret[STAGE_CORRECT_SHARPNESS] == 0) {
            photoProblems.add(QualityWarning.BLURRY, values[STAGE_BLURRY])
        }
        // The sign of the light result picks the warning: negative is underexposed, positive
        // overexposed. Each is reported only if Histogram says that check is enabled.
        if (ret[STAGE_LIGHT] < 0 && Histogram.shouldCheckThresholdUnderexposureOfPicture(
                _cameraProperties
            )
        ) {
            photoProblems.add(QualityWarning.LOW_LIGHT, values[STAGE_LIGHT])
        } else if (ret[STAGE_LIGHT] > 0 && Histogram.shouldCheckThresholdOverexposedOfPicture(
                _cameraProperties
            )
        ) {
            photoProblems.add(QualityWarning.OVEREXPOSED, values[STAGE_LIGHT])
        }
        // Stitching problems carry no measured value, so 0 is stored.
        if (ret[STAGE_STITCHING] != 0) {
            photoProblems.add(QualityWarning.STITCHING_ERROR,0F)
        }
        // The counter is captured here so clearMatrix can tell whether a later call has taken the
        // matrix by then.
        val matrixCalls = _matrixCalls
        // Runs in the background so isCorrect can return while the sharpness and blur threads may
        // still be reading the matrix.
        val threadClear = Thread(object : Runnable {
            override fun run() {
                if ((validationMode and PICTURE_QUALITY) == PICTURE_QUALITY && shouldCheckThresholdBlurOfPicture(
                        _cameraProperties
                    )
                ) {
                    // The !! rely on the same condition under which both threads were created and
                    // started above.
                    while (threadSharpness!!.isAlive || threadBlurry!!.isAlive) {
                        // czekamy aż wątki się zakończą
                        try {
                            Thread.sleep(100)
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                    }
                }
                // Setting this to null forces the next call to allocate a fresh matrix. It is
                // shared companion state, so it is left to a later call that has taken it since.
                clearMatrix(matrixCalls)
            }
        })
        threadClear.start()
        // Returned while threadClear may still be waiting; the matrix is freed later, if at all.
        return photoProblems
    }

    private fun getGrey(color: Int): Int {
        return (Color.red(color) * GS_RED + Color.green(color) * GS_GREEN + Color.blue(color) * GS_BLUE)
            .toInt()
    }

    private fun canStitch(
        photo1: Bitmap,
        photo2: Bitmap?,
        horizontal: Boolean,
        photoData: PhotoData?
    ): Int {
        // Only reached from isCorrect when _stitchingValidator is non-null, which the !! depends
        // on.
        val jsonResults = _stitchingValidator!!.validateImages(photo1, photo2, horizontal)
        photoData?.diagnosticData = jsonResults.getJSONObject("stitching_validation").toString(2)
        // Reads "valid" from the validator's JSON: 1 means the images can be stitched, which is
        // returned as 0, no problem. The full "stitching_validation" object is stored, indented by
        // 2, as diagnostic data.
        return if (jsonResults.getInt("valid") == 1) 0 else 1
    }

    /**
     * Samples the matrix every shift pixels and averages a local measure against quality.ration;
     * returns 1 for blurry, 0 otherwise.
     */
    private fun isBlurry(width: Int, height: Int, blurValues: FloatArray): Int {
        val quality: Quality = setQuality(width, height)
        val MIN_RATIO = quality.ration
        val step = quality.shift
        val xLimit = width - step
        val yLimit = height - step
        var localSharpness = 0.0
        var count = 0.0
        // Starts at 1 because each sample is compared with its left and upper neighbour.
        var x: Int = 1
        while (x < xLimit) {
            run {
                var y: Int = 1
                while (y < yLimit) {
                    run {
                        val currPixel = _matrix!![x][y]
                        val xPixel = _matrix!![x - 1][y]
                        val yPixel = _matrix!![x][y - 1]
                        val xDiff = currPixel - xPixel
                        val xDiffSquare = abs(xDiff)
                        val yDiff = currPixel - yPixel
                        val yDiffSquare = abs(yDiff)
                        val squareX = xDiff.toDouble().pow(2.0)
                        val squareY = yDiff.toDouble().pow(2.0)
                        val upper = squareX + squareY
                        // The measure equals 4·(dx²+dy²)/(|dx|+|dy|)². Example: dx=10, dy=0 gives
                        // 4·100/100 = 4; dx=dy=10 gives 4·200/400 = 2; a flat pixel has both zero,
                        // so the divider is forced to 1 and the value is 0. Flat areas thus pull
                        // the average down.
                        val lower = xDiffSquare + yDiffSquare
                        var divider = lower / 4.0
                        val nominator = upper / 4
                        if (divider == 0.0) divider = 1.0
                        val current = nominator / (divider * divider)
                        localSharpness += current
                        count++
                    }
                    y+=step
                }
            }
            x+=step
        }
        // With no samples, when a dimension is at most shift+1, count is 0 and the average is NaN.
        // NaN compares false, so the picture is not flagged.
        localSharpness /= count
        // Example: treshold 1.9 and an average of 1.5 store 40·1.5/1.9 ≈ 31.6.
        if (localSharpness < MIN_RATIO) blurValues[0] =
            convertRatioToPercent(quality.treshold, localSharpness.toFloat())
        return if (localSharpness < MIN_RATIO) 1 else 0
    }

    /**
     * Scales a ratio so that a ratio equal to edgeRationForMin maps to SHARPNESS_THRESHOLD.
     */
    private fun convertRatioToPercent(edgeRationForMin: Float, currentRatio: Float): Float {
        return SHARPNESS_THRESHOLD * currentRatio / edgeRationForMin
    }

    /**
     * Histogram.checkLight writes its own measure into levelDevation. isCorrect reads the light
     * value from index STAGE_LIGHT and treats a negative return as too dark and a positive one as
     * too bright.
     */
    private fun isLightOK(grayScale: IntArray, width: Int, height: Int, levelDevation: FloatArray): Int {
        return Histogram.checkLight(grayScale,width,height,_cameraProperties,levelDevation)
    }

    /**
     * Finds the strongest step between neighbouring grey levels and normalises it by the contrast
     * around it. Returns 1 when the result is above the configured threshold; the 9×9 window needs
     * both dimensions to be at least 9.
     */
    internal fun isSharpnessCorrect(width: Int, height: Int, maxEdge: FloatArray): Int {
        var maxEdgeValue = 0.0
        var edgeTmp = 0.0
        var pi = 0
        var pj = 0
        val maxY = 0
        val x1 = 0
        // test gradientu pionowych/poziomych kontrastów
        var x: Int = x1
        // Column pass: largest absolute difference between vertically adjacent pixels. The strict
        // comparison keeps the first position on ties, and (pi, pj) records the lower pixel of the
        // pair.
        while (x < width + x1) {
            run {
                edgeTmp = _matrix!![x][0].toDouble()
                var y: Int = 1
                while (y < height + maxY) {
                    run {
                        val g2 = _matrix!![x][y].toDouble()
                        val dg = abs(g2 - edgeTmp)
                        // calculate contrast, substitution for srednia krawedz
                        if (maxEdgeValue < dg) {
                            pi = x
                            pj = y
                            maxEdgeValue = dg
                        }
                        edgeTmp = g2
                    }
                    y++
                }
            }
            x++
        }
        var y: Int = 0
        // Row pass over the same matrix: it only replaces the column maximum when a horizontal
        // step is strictly larger.
        while (y < height + maxY) {
            run {
                edgeTmp = _matrix!![x1][y].toDouble()
                var x2: Int = x1 + 1
                while (x2 < width + x1) {
                    run {
                        val g2 = _matrix!![x2][y].toDouble()
                        val dg = abs(g2 - edgeTmp)
                        // calculate contrast, substitution for srednia krawedz
                        if (maxEdgeValue < dg) {
                            pi = x2
                            pj = y
                            maxEdgeValue = dg
                        }
                        edgeTmp = g2
                    }
                    x2++
                }
            }
            y++
        }
        // sprawdzanie jasnosci w okolicy maxEdge
        var roundSize = 4
        var yMax = 0
        var yMin = 255
        var i: Int
        // Moves the edge position at least 4 pixels from every border so the window below stays
        // inside the matrix.
        if (pi < roundSize) pi = roundSize
        if (pi > width - 1 - roundSize) pi = width - 1 - roundSize
        if (pj < roundSize) pj = roundSize
        if (pj > height - 1 - roundSize) pj = height - 1 - roundSize
        // Collects the minimum and maximum grey level in the 9×9 window around the edge.
        y = pj - roundSize
        while (y <= pj + roundSize) {
            run {
                i = pi - roundSize
                while (i <= pi + roundSize) {
                    run {
                        edgeTmp = _matrix!![i][y].toDouble()
                        if (edgeTmp > yMax) yMax = edgeTmp.toInt()
                        if (edgeTmp < yMin) yMin = edgeTmp.toInt()
                    }
                    i++
                }
            }
            y++
        }
        // Adding 15 keeps the divisor at least 15, so a flat window never divides by zero.
        yMax += 15
        // Example: an edge of 100 with window levels 50 to 200 gives 100/(215−50)·27000/255 ≈ 64.
        maxEdgeValue = maxEdgeValue / (yMax - yMin) * 27000 / 255
        val sharpness = maxEdgeValue.toInt()
        // Only a failing value is stored; it goes to index 0, the slot the BLURRY warning reports.
        if (sharpness <= getSharpnessThreshold()) maxEdge[0] = sharpness.toFloat()
        return if (sharpness > getSharpnessThreshold()) 1 else 0
    }


    private fun getSharpnessThreshold(): Int {
        return _cameraProperties.thresholdBlurOfPicture
    }

    /**
     * Picks the sampling step from the larger dimension; small images use step 1 and a stricter
     * base of 2.4. Example: a 4000×3000 photo gives a 2000×1500 region, and since 2000 is not
     * above 2000, the step is 2 with base 1.9.
     */
    private fun setQuality(width: Int, height: Int): Quality {
        val maxSize = Math.max(width, height)
        val result = Quality()

        when {
            maxSize > 5000 -> {
                result.shift = 8;result.treshold = 1.9f;result.ration = getBlurryThreshold(result.treshold)
            }
            maxSize > 2000 -> {
                result.shift = 4;result.treshold = 1.9f;result.ration = getBlurryThreshold(result.treshold)
            }
            maxSize > 500 -> {
                result.shift = 2;result.treshold = 1.9f;result.ration = getBlurryThreshold(result.treshold)
            }
            else -> {
                result.shift = 1;result.treshold = 2.4f;result.ration = getBlurryThreshold(result.treshold)
            }
        }
        return result
    }

    /**
     * Moves the base ratio by 0.01 per unit the configured threshold differs from 40. Example: a
     * threshold of 60 turns 1.9 into 2.1, and 20 turns it into 1.7; a negative threshold leaves it
     * unchanged.
     */
    private fun getBlurryThreshold(original: Float): Float {
        return when {
            _cameraProperties.thresholdBlurOfPicture >= 0 ->{
                return when{
                    _cameraProperties.thresholdBlurOfPicture > SHARPNESS_THRESHOLD ->
                        (original+(_cameraProperties.thresholdBlurOfPicture-SHARPNESS_THRESHOLD) * 0.01).toFloat()
                    else ->(original-(SHARPNESS_THRESHOLD-_cameraProperties.thresholdBlurOfPicture) * 0.01).toFloat()
                }
            }
            else ->original
        }
    }

    /**
     * Returns the central region of the photo as ARGB pixels with red, green and blue equal,
     * row-major, width by height.
     */
    private fun toGrayscaleMatrix( bmpOriginal:Bitmap , width:Int , height:Int ):IntArray {
        val pixels = IntArray(width * height)
        if (!bmpOriginal.isRecycled) {
            // The target is twice the half sizes, one pixel smaller than the source when a
            // dimension is odd; the source is drawn unscaled at the origin.
            val bmpGrayscale = Bitmap.createBitmap(
                width * 2,
                height * 2,
                Bitmap.Config.ARGB_8888
            )
            val c = Canvas(bmpGrayscale)
            val paint = Paint()
            val cm = ColorMatrix()
            // Saturation 0 produces gray, so each pixel's red, green and blue are equal.
            cm.setSaturation(0f)
            val f = ColorMatrixColorFilter(cm)
            paint.colorFilter = f
            c.drawBitmap(bmpOriginal, 0f, 0f, paint)
            // Reads from a quarter of the way in on each axis, so the region is centred. Example:
            // for 4000×3000, columns 1000 to 2999 and rows 750 to 2249.
            bmpGrayscale.getPixels(
                pixels,
                0,
                width,
                width / 2,
                height / 2,
                width,
                height
            )
        }
        // For a recycled bitmap the array is returned all zero, so every pixel reads as grey level
        // 0.
        return pixels
    }

}
