package pl.zallatia.camera

import android.graphics.Bitmap
import android.graphics.Matrix
import android.view.Surface

/**
 * Interface for [CameraSceneView]
 */
interface ICameraSceneView {
    /**
     * Method used to set aspect ratio of preview [TextureView].
     * Can be used from main thread.
     *
     * @param ratioWidth Relative horizontal size
     * @param ratioHeight Relative vertical size
     */
    fun setAspectRatio(ratioWidth: Int, ratioHeight: Int)

    /**
     * Getter for [Surface]
     * @param width of texture
     * @param height of texture
     * @return [Surface]
     */
    fun getSurface(width: Int, height: Int): Surface

    /**
     * Setter for [IZoomListener]
     * @param iZoomListener [IZoomListener]
     */
    fun setZoomListener(iZoomListener: IZoomListener)

    /**
     * Method to reset zooming.
     */
    fun resetZooming()

    /**
     * Getter for the [Bitmap] of current frame
     * @param width of needed bitmap
     * @param height of needed bitmap
     * @return [Bitmap]
     */
    fun getBitmap(width: Int, height: Int): Bitmap?

    /**
     * Method used to set transform for preview
     * @param matrix for transforming preview
     */
    fun setTransform(matrix: Matrix)
}
