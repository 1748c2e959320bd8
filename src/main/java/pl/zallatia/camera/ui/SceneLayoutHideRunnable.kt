/*
 * Hides the scene layout button in the listener's activity, removing it from the layout rather
 * than only making it invisible.
 */
package pl.zallatia.camera.ui

import android.view.View
import android.widget.Button

import pl.zallatia.camera.R

class SceneLayoutHideRunnable(private val listener: PhotoChangedListener) : Runnable {

    override fun run() {
        val sceneLayoutView = listener.activity.findViewById<Button>(R.id.sceneLayoutView)
        sceneLayoutView.visibility = View.GONE
    }
}
