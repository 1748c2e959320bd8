package pl.zallatia.camera.util

import android.util.Size

/**
 * Orders sizes by their area (as Long, so large sizes don't overflow); ascending when true,
 * descending when false.
 */
class CompareSizesByArea(private val ascending: Boolean) : Comparator<Size> {
    override fun compare(lhs: Size, rhs: Size): Int {
        // 4000x3000 (12,000,000) sorts after 3840x2160 (8,294,400) when ascending.
        val order = java.lang.Long.signum(lhs.width.toLong() * lhs.height - rhs.width.toLong() * rhs.height)
        return if (ascending) order else -order
    }
}
