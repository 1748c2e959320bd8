/*
 * Applies a posted photo status id to the last-photo thumbnail, and does nothing when the
 * activity's current layout has no such view.
 */
package pl.zallatia.camera.ui

import pl.zallatia.camera.R
import pl.zallatia.camera.ui.gallery.CameraImageView

//ustawia status zdjecia na miniaturze ostatniego zdjecia
class AnyPhotoStatusChangedRunnable(private val listener: PhotoChangedListener, private val photoStatusId: Int) : Runnable {

    override fun run() {
        val lastPhotoView = listener.activity.findViewById<CameraImageView>(R.id.lastPhotoView)
        if (lastPhotoView != null) {
            lastPhotoView.setPhotoStatusId(photoStatusId)
        }
    }
}
