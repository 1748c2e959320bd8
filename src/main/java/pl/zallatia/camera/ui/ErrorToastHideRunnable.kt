/*
 * Hides the error toast view, then asks the activity to refresh the shutter button to match.
 */
package pl.zallatia.camera.ui

import android.view.View
import android.widget.TextView

import pl.zallatia.camera.R

//runnable, ktory ukrywa toast
class ErrorToastHideRunnable(private val listener: PhotoChangedListener) : Runnable {

    override fun run() {
        val errorToast = listener.activity.findViewById<TextView>(R.id.errorToast)
        errorToast.visibility = View.GONE
        listener.activity.updateShutterButton()
    }
}
