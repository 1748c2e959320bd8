/*
 * Adapts a Sceneform ArFragment to ICameraSceneView. The surface is taken from the fragment's
 * ArSceneView holder, while bitmap capture, zoom, aspect-ratio and transform requests are not
 * acted on.
 */
package pl.zallatia.camera.basic.ui

import android.graphics.Bitmap
import android.graphics.Matrix
import android.view.Surface
import com.google.ar.sceneform.ux.ArFragment
import pl.zallatia.camera.ICameraSceneView
import pl.zallatia.camera.IZoomListener

class ArCameraSceneView(private val arFragment: ArFragment) : ICameraSceneView {
    /**
     * The requested width and height are ignored, so the holder's surface keeps whatever size the
     * ArSceneView gives it.
     */
    override fun getSurface(width: Int, height: Int): Surface {
        return arFragment.arSceneView.holder.surface
    }

    override fun getBitmap(width: Int, height: Int): Bitmap? {
        return null
    }

    override fun resetZooming() {
        //no implementation needed
    }

    override fun setAspectRatio(ratioWidth: Int, ratioHeight: Int) {
        //no implementation needed
    }

    override fun setTransform(matrix: Matrix) {
        //no implementation needed
    }

    override fun setZoomListener(iZoomListener: IZoomListener) {
        //no implementation needed
    }
}
