package pl.zallatia.camera.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.util.Size
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object ImageTools {
    /**
     * The largest size of the given aspect ratio (long side / short side) that fits the bound; a
     * bound of -1 leaves that side open. With no size of that ratio every size is considered; with
     * none inside the bound the smallest one is returned, so the caller scales it down.
     */
    fun getLargestSize(sizes: List<Size>, ratio: Float, bound: Size): Size {
        // Compared long side over short with 0.01 tolerance, so 1920x1080 and 1080x1920 both match
        // 16/9 (1.778).
        val ofRatio = sizes.filter { abs(max(it.width, it.height).toFloat() / min(it.width, it.height) - ratio) < 0.01f }
            .ifEmpty { sizes }
        val inBound = ofRatio.filter {
            (bound.width == -1 || it.width <= bound.width) && (bound.height == -1 || it.height <= bound.height)
        }
        // maxWith and minWith throw on an empty list, so sizes must not be empty.
        return if (inBound.isNotEmpty()) inBound.maxWith(CompareSizesByArea(true))
        else ofRatio.minWith(CompareSizesByArea(true))
    }

    /**
     * Decodes the file, subsampled by a power of two while both sides stay at least the requested
     * size; null sizes decode it whole. Null when the file is missing or can't be decoded.
     */
    fun decodeBitmapFromFile(path: String?, reqWidth: Int?, reqHeight: Int?): Bitmap? {
        if (path == null || !File(path).exists()) return null
        val options = BitmapFactory.Options()
        if (reqWidth != null && reqHeight != null) {
            options.inJustDecodeBounds = true
            // Only the dimensions are read here; no pixels are decoded.
            BitmapFactory.decodeFile(path, options)
            var sampleSize = 1
            // For 4000x3000 and a request of 1000x750: 2000≥1000 gives 2, 1000≥1000 gives 4, 500
            // stops; 4 decodes 1000x750.
            while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
                sampleSize *= 2
            }
            options.inJustDecodeBounds = false
            options.inSampleSize = sampleSize
        }
        return BitmapFactory.decodeFile(path, options)
    }

    /**
     * A thumbnail of the given size cut from the middle of the picture.
     */
    fun createThumbnail(bitmap: Bitmap, width: Int, height: Int): Bitmap =
        ThumbnailUtils.extractThumbnail(bitmap, width, height)
}
