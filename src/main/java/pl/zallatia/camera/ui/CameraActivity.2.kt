package pl.zallatia.camera.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.os.Parcelable
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import pl.zallatia.camera.CameraProperties
import pl.zallatia.camera.ICameraActivity
import pl.zallatia.camera.ICameraFragment
import pl.zallatia.camera.PermissionHandler
import pl.zallatia.camera.R
import pl.zallatia.camera.util.CameraDebug
import pl.zallatia.camera.util.Constants
import pl.zallatia.camera.util.MessageUtils
import pl.zallatia.camera.util.PhotoHolder

/**
 * This activity hosts the camera fragment and routes camera, storage and location permission
 * requests and results through one PermissionHandler.
 */
class CameraActivity : AppCompatActivity(), ICameraActivity, ActivityCompat.OnRequestPermissionsResultCallback {

    private var _permissionHandler: PermissionHandler? = null
    private var _permissionsRequested = false

    fun hasPermisions(requestPermissions: Boolean): Boolean {
        val permissionsNeeded = ArrayList<String>()

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            permissionsNeeded.add(Manifest.permission.CAMERA)

        // The request is made at most once per activity instance because the flag is never
        // cleared. Later calls only report the current grant state. The return value is false
        // right after a request, since the answer comes back later through
        // onRequestPermissionsResult.
        if (requestPermissions && !permissionsNeeded.isEmpty() && !_permissionsRequested ) {
            _permissionsRequested = true
            getPermissionHanlder().requestPermissions(
                permissionsNeeded.toTypedArray(),
                Constants.REQUEST_CAMERA_PERMISSION
            )
        }
        return permissionsNeeded.isEmpty()
    }

    override fun requestStoragePermission() {
        getPermissionHanlder().requestStoragePermission()
    }

    override fun requestLocationPermission() {
        getPermissionHanlder().requestLocationPermission()
    }

    override fun retryOpenCamera() {
        CameraDebug.logDebug("CameraActivity", "retryOpenCamera")

        // The fragment in this container must implement ICameraFragment, or the cast throws.
        val cameraFragmentId = R.id.previewContainer
        val fragment = supportFragmentManager.findFragmentById(cameraFragmentId)

        (fragment as ICameraFragment).openCamera()
    }

    override fun initLocation() {
        showToast(this, MessageUtils.getMessage(29,"LOCATION_PERMISSION_GRANTED"))
        PhotoHolder.INSTANCE.onLocationPermissionGranted(this)
    }

    override fun locationPermissionDenied() {
        showToast(this, MessageUtils.getMessage(30, "LOCATION_PERMISSION_DENIED"))
        PhotoHolder.INSTANCE.onLocationPermissionDenied(this)
    }

    override fun cameraPermissionDenied() {
        showToast(this, MessageUtils.getMessage(32, "CAMERA_PERMISSION_DENIED"))
    }

    override fun storagePermissionDenied() {
        showToast(this, MessageUtils.getMessage(33, "STORAGE_PERMISSION_DENIED"))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        CameraDebug.logDebug("CameraActivity","onSaveInstanceState START")
        outState.putParcelable(Constants.EXTRA_CAMERA_PROPERTIES, cameraProperties)

        CameraDebug.logDebug("CameraActivity","onSaveInstanceState END")
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        CameraDebug.logDebug("CameraActivity","onRestoreInstanceState START")
        // This expects a value that onSaveInstanceState stored under this key. The cast fails if
        // the key is absent.
        cameraProperties = savedInstanceState.getParcelable<Parcelable>(Constants.EXTRA_CAMERA_PROPERTIES) as CameraProperties
        CameraDebug.logDebug("CameraActivity","onRestoreInstanceState END")
    }

    /**
     * The handler is created lazily on first use and then reused for every request and result.
     */
    private fun getPermissionHanlder(): PermissionHandler {
        if (_permissionHandler == null)
            _permissionHandler = PermissionHandler(this)

        return _permissionHandler!!
    }

    override fun requestCameraPermission(){
        getPermissionHanlder().requestCameraPermission()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        CameraDebug.logDebug("CameraActivity", "onRequestPermissionsResult requestCode= $requestCode")

        permissions.forEach {
            p -> CameraDebug.logDebug("CameraActivity", "permission= $p")
        }

        // Only this activity's own permission request codes go to the handler. Results with any
        // other code are logged and ignored.
        if (requestCode == Constants.REQUEST_CAMERA_PERMISSION
            || requestCode == Constants.REQUEST_LOCATION_PERMISSION
            || requestCode == Constants.REQUEST_STORAGE_PERMISSION
        )
            getPermissionHanlder().onRequestPermissionsResult(permissions, grantResults)

    }

    private fun setShutterDrawable(timerEnabled: Boolean) {
    val drawableRes = if (timerEnabled) R.drawable.ic_timer_stop else R.drawable.ic_shutter

    // Each drawable is mutated so its tint does not carry over to other users of the same
    // resource. Two separate instances are needed so the two states can have different tints.
    val normal = resources.getDrawable(drawableRes, null).mutate()
    val pressed = resources.getDrawable(drawableRes, null).mutate()

    normal.setTint(resources.getColor(R.color.shutter_normal, null))
    pressed.setTint(resources.getColor(R.color.shutter_pressed, null))

    val states = StateListDrawable()
    // A StateListDrawable uses the first state set that matches. A negative attribute means that
    // state is absent, so this entry covers the unpressed button and the next one covers the
    // pressed button.
    states.addState(IntArray(1) { -android.R.attr.state_pressed }, normal)
    states.addState(IntArray(1) { android.R.attr.state_pressed }, pressed)

    // The background is made transparent so only the tinted image shows, with no default button
    // background behind it.
    findViewById<ImageButton>(R.id.shutterButton).setBackground(ColorDrawable(Color.TRANSPARENT))
    findViewById<ImageButton>(R.id.shutterButton).setImageDrawable(states)
}

}
