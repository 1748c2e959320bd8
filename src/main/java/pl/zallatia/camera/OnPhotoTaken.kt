package pl.zallatia.camera

import android.graphics.Bitmap

/**
 * Callback receiving the captured frame as a decoded bitmap.
 */
interface OnPhotoTaken {

    /**
     * Method that is calls after photo was taken for saving and handling photo taken event.
     * @param photo created from byte array taken from camera preview
     */
    fun photoTaken(photo: Bitmap)
}
