package pl.zallatia.camera

import android.net.Uri

/**
 * Interface for [CameraFragment]
 */
interface ICameraFragment {

    /**
     * Getter and setter for AfterPictureTakenListener
     */
    var afterPictureTakenListener: AfterPictureTakenListener

    /**
     * Method to get the preview [TextureView]
     */
    fun getPreviewTextureView(): ICameraSceneView

    /**
     * Method to open camera
     */
    fun openCamera()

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
     * Method to get the number of cameras
     * @return cameras count
     */
    fun cameraCount(): Int

    /**
     * Method used to set preview size changed listener
     */
    fun setOnImageParametersListener(onImageParametersListener : IOnImageParametersListener)

    /**
     * Method used to set image thumbnail from photo file path
     * @param path path of photo for which thumbnail should be created
     */
    fun setImageFilePath(path: String?)

    /**
     * Method used to call after picture taken listener
     */
    fun onPictureTaken(uri: Uri)
}
