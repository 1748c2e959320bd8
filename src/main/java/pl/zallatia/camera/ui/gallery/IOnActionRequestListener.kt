/*
 * Declares host actions a gallery can request: geolocation permission, outer-dialog hooks,
 * progress display and finishing.
 */
package pl.zallatia.camera.ui.gallery

interface IOnActionRequestListener {
    fun getPermissionForGeolocation()
    fun onBeforeShowOuterDialog()
    fun onAfterCloseOuterDialog()
    fun waitForSignalOnFinishAndBlock(wait: Boolean)
    fun finishAndRejectByIrService()
    fun finishActivity()
    fun hideProgress()
    fun showProgress(message: String?)
}
