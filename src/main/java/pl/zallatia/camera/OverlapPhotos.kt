/*
 * Keeps up to four overlap strips, one per edge, cut from earlier photos so they can be shown
 * beside the camera preview. setOverlapPhoto scales the given photo to the preview size for the
 * device orientation, cuts the strip on the edge that borders the new shot, rotates it by the
 * device orientation and stores it under an edge index moved by that same rotation.
 * getOverlapPhoto reads by plain edge index, and clear empties all four slots. Preview size,
 * overlap sizes and orientation are fixed at construction.
 */
package pl.zallatia.camera

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.util.Size

import pl.zallatia.camera.util.CameraDebug
import pl.zallatia.camera.util.PhotoHolder

class OverlapPhotos(
        private val verticalOverlapSize: Int,
        private val horizontalOverlapSize: Int,
        private val previewSize: Size,
        private val deviceOrientation: Int
) {
    /**
     * Keys are edge indexes 0 to 3; a null value or a missing key both mean no strip for that
     * edge.
     */
    private val photos = HashMap<Int, BitmapDrawable?>(4)

    /**
     * The values are consecutive modulo 4, which calculateSide depends on to turn an edge by
     * quarter turns.
     */
    enum class OVERLAP_SIDE(val side: Int) {
        TOP(0),
        START(1),
        BOTTOM(2),
        END(3);
    }

    fun setOverlapPhoto(resources: Resources, overlapSide: OVERLAP_SIDE, photo: Bitmap?) {
        if (CameraDebug.isDebug()) {
            Log.d(TAG, "setOverlapPhoto overlapSide= ${overlapSide.name}")
        }

        // A null photo also goes through here and leaves null in the computed slot, clearing it.
        photos[calculateSide(overlapSide, deviceOrientation)] = cropPhoto(resources, overlapSide, photo)
    }

    private fun calculateSide(side: OVERLAP_SIDE, deviceOrientation: Int): Int {
        // Each 90 degrees of orientation moves the slot back one edge; for example, START (1) at
        // 90 gives (1 - 1 + 4) % 4 = 0, and TOP (0) at 270 gives (0 - 3 + 4) % 4 = 1.
        return (side.side - deviceOrientation / 90 + 4) % 4
    }

    fun getOverlapPhoto(overlapSide: OVERLAP_SIDE): BitmapDrawable? {
        if (CameraDebug.isDebug()) {
            Log.d(TAG, "getOverlapPhoto overlapSide= ${overlapSide.name}")
        }

        // No rotation is applied on read, so callers ask for the edge as it appears on screen.
        return photos[overlapSide.side]
    }

    fun clear() {
        if (CameraDebug.isDebug()) {
            Log.d(TAG, "clear")
        }

        clearSide(OVERLAP_SIDE.TOP)
        clearSide(OVERLAP_SIDE.START)
        clearSide(OVERLAP_SIDE.BOTTOM)
        clearSide(OVERLAP_SIDE.END)
    }

    private fun clearSide(overlapSide: OVERLAP_SIDE) {
        if (CameraDebug.isDebug()) {
            Log.d(PhotoHolder.TAG, "clearSide overlapSide= ${overlapSide.name}")
        }

        photos[overlapSide.side] = null
    }

    private fun cropPhoto(resources: Resources, overlapSide: OVERLAP_SIDE, photo: Bitmap?): BitmapDrawable? {
        if (CameraDebug.isDebug()) {
            Log.d(PhotoHolder.TAG, "cropPhoto overlapSide= ${overlapSide.name}")
        }

        if (photo != null) {
            val previewWidth = previewWidthInDeviceOrientation()
            val previewHeight = previewHeightInDeviceOrientation()
            val horizontalOverlap = horizontalOverlapSizeInDeviceOrientation()
            val verticalOverlap = verticalOverlapSizeInDeviceOrientation()

            // Scaling first puts the crop offsets below in preview pixels; an overlap larger than
            // the scaled width or height makes createBitmap throw.
            val tempPhoto = Bitmap.createScaledBitmap(photo, previewWidth, previewHeight, false)

            var x = 0
            var y = 0
            var width = 0
            var height = 0
            // Each strip comes from the opposite edge of the earlier photo; for example, TOP on a
            // 1080 by 1920 photo with a vertical overlap of 200 takes rows 1720 to 1919.
            when (overlapSide) {
                OVERLAP_SIDE.TOP -> {
                    x = 0
                    y = tempPhoto.height - verticalOverlap
                    width = tempPhoto.width
                    height = verticalOverlap
                }
                OVERLAP_SIDE.START -> {
                    x = tempPhoto.width - horizontalOverlap
                    y = 0
                    width = horizontalOverlap
                    height = tempPhoto.height
                }
                OVERLAP_SIDE.BOTTOM -> {
                    x = 0
                    y = 0
                    width = tempPhoto.width
                    height = verticalOverlap
                }
                OVERLAP_SIDE.END -> {
                    x = 0
                    y = 0
                    width = horizontalOverlap
                    height = tempPhoto.height
                }
            }
            val matrix = Matrix()
            matrix.postRotate(deviceOrientation.toFloat())
            return BitmapDrawable(resources, Bitmap.createBitmap(tempPhoto, x, y, width, height, matrix, false))
        }

        return null
    }

    private fun verticalOverlapSizeInDeviceOrientation(): Int {
        return if (isDeviceOrientationVertical()) {
            // At 0 or 180 degrees the two overlap sizes swap roles; at other angles each keeps its
            // own.
            horizontalOverlapSize
        } else {
            verticalOverlapSize
        }
    }

    private fun horizontalOverlapSizeInDeviceOrientation(): Int {
        return if (isDeviceOrientationVertical()) {
            verticalOverlapSize
        } else {
            horizontalOverlapSize
        }
    }

    private fun previewHeightInDeviceOrientation(): Int {
        return if (isDeviceOrientationVertical()) {
            previewSize.height
        } else {
            previewSize.width
        }
    }

    private fun previewWidthInDeviceOrientation(): Int {
        return if (isDeviceOrientationVertical()) {
            previewSize.width
        } else {
            previewSize.height
        }
    }

    private fun isDeviceOrientationVertical(): Boolean {
        // Only 0 and 180 count as vertical; every other value, such as 90 or 270, is handled as
        // horizontal.
        return deviceOrientation == 0 || deviceOrientation == 180
    }

    companion object {
        val TAG: String = "OverlapPhotos"
    }
}
