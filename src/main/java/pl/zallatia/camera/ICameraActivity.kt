package pl.zallatia.camera

/**
 * Interface for [CameraActivity]
 */
interface ICameraActivity {

    /**
     * Getter and setter for camera properties
     */
    var cameraProperties: CameraProperties

    /**
     * Method used to request camera permission
     */
    fun requestCameraPermission()

    /**
     * Method used in case user denied [Manifest.permission.CAMERA] permission
     */
    fun cameraPermissionDenied()

    /**
     * Method used to request storage permission
     */
    fun requestStoragePermission()

    /**
     * Method used in case user denied [Manifest.permission.WRITE_EXTERNAL_STORAGE] permission
     */
    fun storagePermissionDenied()

    /**
     * Method used to retry open camera
     */
    fun retryOpenCamera()

    /**
     * Method to initialize location
     */
    fun initLocation()

    /**
     * Method to request location permission
     */
    fun requestLocationPermission()

    /**
     * Method used in case user denied Location permission
     */
    fun locationPermissionDenied()
}
