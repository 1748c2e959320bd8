package pl.zallatia.camera

import android.hardware.camera2.CameraAccessException

/**
 * Interface for [CameraSceneView] to be processed on [CameraFragment]
 */
interface IZoomListener {
    /**
     * Method is called when zooms take place
     */
    @Throws(CameraAccessException::class)
    fun onZoom(zoom: Float): Float
}
