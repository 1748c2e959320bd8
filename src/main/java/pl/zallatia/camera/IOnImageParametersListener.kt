package pl.zallatia.camera

/**
 * Interface for parametersListener
 */
interface IOnImageParametersListener {
    /**
     * Method to be called when pitch/roll events took place
     * @param pitch rotation about X axis
     * @param roll  rotation about Y axis
     */
    fun pitchRollChanged(pitch: Int, roll: Int)

    /**
     * Method to be called when orientation changes
     * @param rotation new rotation value
     */
    fun onOrientationChanged(rotation: Float)

    /**
     * Method to be called when light changes
     * @param light in lux
     */
    fun lightChanged(light: Int)

    /**
     * Method to be called when the camera device was opened
     */
    fun onCameraOpen()

    /**
     * Method to be called on phone movement
     */
    fun onMovement(accelerationX: Float, accelerationY: Float)

    /**
     * Method to be called when preview texture size has changed
     */
    fun onPreviewSizeChanged()

    /**
     * Method to be called when phone screen should update its view.
     */
    fun onUpdateView()
}
