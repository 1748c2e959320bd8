/*
 * Refreshes the activity's overlap views; OverlapRunnable posts it to the UI thread.
 */
package pl.zallatia.camera.ui

internal class OverlapUpdateRunnable(private val _overlapRunnable: OverlapRunnable) : Runnable {
    override fun run() {
        _overlapRunnable.activity.updateOverlapViews()
    }
}
