/*
 * After a photo status changes, refreshes the helper gallery; an error status first recomputes
 * whether the scene can finish and passes the result to the finish dialog if one exists.
 */
package pl.zallatia.camera.ui

import pl.zallatia.camera.util.PhotoStatus

//runnable wywolany po zmianie statusu zdjecia
class PhotoStatusChangedRunnable(private val listener: PhotoChangedListener,
                                 private val photoStatusId: Int) : Runnable {

    override fun run() {
        if (photoStatusId == PhotoStatus.ERROR.statusId) {
            val canFinished = listener.activity.getCanFinishedAndBlock()
            val sceneFinishDialog = listener.activity._sceneFinishDialog
            if (sceneFinishDialog != null) {
                sceneFinishDialog.setCanFinishAndBlock(canFinished)
            }
        }
        listener.activity.updateSceneHelperView()
    }
}
