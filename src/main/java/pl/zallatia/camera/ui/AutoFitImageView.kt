/*
 * Keeps an ImageView at a set aspect ratio. setAspectRatio stores the ratio, swapping width and
 * height outside landscape, and requests a new layout. onMeasure then shrinks one side of the
 * offered space so the ratio fits. A ratio with a zero side leaves the offered size unchanged.
 */
package pl.zallatia.camera.ui

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

class AutoFitImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : ImageView(context, attrs, defStyle) {

    private var ratioWidth = 0
    private var ratioHeight = 0

    fun setAspectRatio(width: Int, height: Int) {
        if (width < 0 || height < 0) {
            throw IllegalArgumentException("Size cannot be negative.")
        }
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ratioWidth = width
            ratioHeight = height
        } else {
            ratioWidth = height
            ratioHeight = width
        }
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width: Int = View.MeasureSpec.getSize(widthMeasureSpec)
        val height: Int = View.MeasureSpec.getSize(heightMeasureSpec)
        if (ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(width, height)
        } else {
            // The math is integer. A 4:3 ratio in a 1000×1000 space gives 1000 < 1333, so the view
            // becomes 1000×750.
            if (width < height * ratioWidth / ratioHeight) {
                setMeasuredDimension(width, width * ratioHeight / ratioWidth)
            } else {
                setMeasuredDimension(height * ratioWidth / ratioHeight, height)
            }
        }
    }
}
