/*
 * Implements ICameraController for an ICameraActivity and an AutoFitTextureView preview, keeping
 * both as private constructor properties. Callers attach the picture-taken and image-parameter
 * callbacks through the two mutable listener properties after construction.
 */
package pl.zallatia.camera.basic

import android.os.Handler
import android.util.Size
import pl.zallatia.camera.AfterPictureTakenListener
import pl.zallatia.camera.ICameraActivity
import pl.zallatia.camera.ICameraController
import pl.zallatia.camera.IOnImageParametersListener
import pl.zallatia.camera.basic.ui.AutoFitTextureView

class CameraController1(private val activity: ICameraActivity, private val previewTextureView: AutoFitTextureView) : ICameraController {
    /**
     * This is a public var that starts null, so any code reading it must handle the unset case;
     * the same holds for the image-parameters listener below.
     */
    override var afterPictureTakenListener: AfterPictureTakenListener? = null
    override var onImageParametersListener: IOnImageParametersListener? = null

    override fun playShutterSound() {
        TODO("not implemented")
    }

    override fun openCamera(
        previewSize: Size,
        requestPermission: Boolean,
        handler: Handler
    ): Boolean {
        TODO("not implemented")
    }

    override fun closeCamera() {
        TODO("not implemented")
    }

    override fun switchCamera() {
        TODO("not implemented")
    }

    override fun changeFlashMode() {
        TODO("not implemented")
    }

    override fun isCameraOpen(): Boolean {
        TODO("not implemented")
    }

    override fun camerasCount(): Int {
        TODO("not implemented")
    }

    override fun takePicture(orientation: Int) {
        TODO("not implemented")
    }

    override fun onPreviewSizeChanged(width: Int, height: Int) {
        TODO("not implemented")
    }

    override fun onDestroy() {
        TODO("not implemented")
    }

}
