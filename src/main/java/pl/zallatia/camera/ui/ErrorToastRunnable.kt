/*
 * Syncs the error toast with the shared photo holder's error state and message, then asks the
 * activity to refresh the shutter button.
 */
package pl.zallatia.camera.ui

import android.view.View
import android.widget.TextView

import pl.zallatia.camera.R
import pl.zallatia.camera.util.PhotoHolder

// runnable wyswietlajacy lub ukrywajacy komunikat bledu
class ErrorToastRunnable(private val listener: PhotoChangedListener) : Runnable {

    override fun run() {
        val errorToast = listener.activity.findViewById<TextView>(R.id.errorToast)
        // An index of -1 means no photo has a stitching error, so the toast is hidden; any other
        // index shows it.
        errorToast.visibility = if (PhotoHolder.INSTANCE.getStitchingErrorPhotoIndex() == -1) View.GONE else View.VISIBLE
        errorToast.text = PhotoHolder.INSTANCE.getFirstErrorMessage()
        listener.activity.updateShutterButton()
    }
}
