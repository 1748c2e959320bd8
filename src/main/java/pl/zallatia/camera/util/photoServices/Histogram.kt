/*
 * Classifies a picture's exposure by counting pixels whose luminance falls below, above or between
 * two thresholds from CameraProperties. The Bitmap overload copies pixels, from the whole image or
 * a centred half-size window, and hands them to the array overload. That overload returns -1, 1 or
 * 0 and can also write a percentage into a caller's array. Two helpers report whether each
 * threshold lies in the 0–255 luminance range.
 */
package pl.zallatia.camera.util.photoServices

import android.graphics.Bitmap
import android.graphics.Color

import pl.zallatia.camera.CameraProperties

class Histogram {
    companion object {

        fun checkLight(bitmap: Bitmap, onlyInTheMiddle: Boolean, cameraProperties: CameraProperties): Int {
            // In middle mode the window is half of each side, and the offsets below centre it: a
            // 400x300 bitmap reads 200x150 pixels starting at (100, 75).
            val width = if (onlyInTheMiddle) bitmap.width / 2 else bitmap.width
            val height = if (onlyInTheMiddle) bitmap.height / 2 else bitmap.height

            val pixels = IntArray(width * height)
            val startX = if (onlyInTheMiddle) width / 2 else 0
            val startY = if (onlyInTheMiddle) height / 2 else 0

            // The stride equals the window width, so the copied rows sit back to back in the
            // array.
            bitmap.getPixels(pixels, 0, width, startX, startY, width, height)
            return checkLight(pixels, width, height, cameraProperties, null)
        }

        // Returns -1 when underexposed, 1 when overexposed, 0 otherwise.
        fun checkLight(pixels: IntArray, width: Int, height: Int, cameraProperties: CameraProperties, values: FloatArray?): Int {
            val imageSize = width * height
            val area1: Int
            val area3: Int

            val thresholdUnderexposureOfPicture: Int = cameraProperties.thresholdUnderexposureOfPicture
            val thresholdOverexposedOfPicture: Int = cameraProperties.thresholdOverexposedOfPicture

            var blacks = 0
            var mids = 0
            var lights = 0

            for (i in 0 until imageSize) {
                // Standard luma weights keep the result in the same 0–255 range as the thresholds.
                val luminance = 0.299 * Color.red(pixels[i]) + 0.587 * Color.green(pixels[i]) + 0.114 * Color.blue(pixels[i])
                if (luminance < thresholdUnderexposureOfPicture) {
                    blacks++
                } else if (luminance > thresholdOverexposedOfPicture) {
                    lights++
                } else {
                    mids++
                }
            }

            // The dark margin passes a third of the image only when blacks clearly dominate: with
            // 1000 pixels and 700 blacks it is 700 - 300 = 400, which is above 333, so the result
            // is -1.
            area1 = blacks - (mids + lights)
            area3 = lights - (mids + blacks)

            // When an array is given it needs at least three entries; index 2 receives the winning
            // margin as a percentage (40 for the example above). It is left untouched when the
            // exposure is normal.
            values?.let {
                if (area1 > imageSize / 3) {
                    values[2] = ((area1).toFloat() / imageSize.toFloat()) * 100
                } else if (area3 > imageSize / 3) {
                    values[2] = ((area3).toFloat() / imageSize.toFloat()) * 100
                }
            }

            // An empty image gives zero for both margins, so the result is 0.
            return when {
                area1 > imageSize / 3 -> -1
                area3 > imageSize / 3 -> 1
                else -> 0
            }
        }

        fun shouldCheckThresholdUnderexposureOfPicture(cameraProperties: CameraProperties): Boolean {
            // True only when the threshold lies within the luminance range that the check compares
            // against.
            return cameraProperties.thresholdUnderexposureOfPicture >= 0 && cameraProperties.thresholdUnderexposureOfPicture <= 255
        }

        fun shouldCheckThresholdOverexposedOfPicture(cameraProperties: CameraProperties): Boolean {
            return cameraProperties.thresholdOverexposedOfPicture >= 0 && cameraProperties.thresholdOverexposedOfPicture <= 255
        }
    }
}
