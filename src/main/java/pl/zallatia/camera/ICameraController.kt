package pl.zallatia.camera

import android.os.Handler
import android.util.Size

/**
 * Interface for [CameraController]
 */
interface ICameraController {

    /**
     * Getter and setter for OnImageParametersListener
     */
    var onImageParametersListener: IOnImageParametersListener?

    /**
     * Getter and setter for AfterPictureTakenListener
     */
    var afterPictureTakenListener: AfterPictureTakenListener?

    /**
     * Method to check if camera is available and open it
     */
    fun openCamera(previewSize: Size,
                   requestPermission: Boolean,
                   handler: Handler
    ): Boolean

    /**
     * Method to close camera if it is opened
     */
    fun closeCamera()

    /**
     * Method to check if camera is open
     */
    fun isCameraOpen(): Boolean

    /**
     * Method used to open standard or night camera
     */
    fun switchCamera()

    /**
     * Method used to change camera flash mode
     */
    fun changeFlashMode()

    /**
     * Method used to take picture
     */
    fun takePicture(orientation: Int)

    /**
     * Method used to play taking picture sound
     */
    fun playShutterSound()

    /**
     * Method to get the number of cameras
     * @return cameras count
     */
    fun camerasCount(): Int

    /**
     * Method used to release resources when the controller is destroyed
     */
    fun onDestroy()

    /**
     * Method used to call after preview size changed
     */
    fun onPreviewSizeChanged(width: Int,
                             height: Int)
}
