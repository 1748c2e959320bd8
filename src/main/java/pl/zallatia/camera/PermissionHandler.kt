/*
 * Asks the user for camera, storage and location runtime permissions through the hosting activity
 * and turns the platform's grant results into ICameraActivity callbacks. Each specific request
 * method returns early when the permission is already granted, so no callback fires on that path,
 * and otherwise delegates to requestPermission. When the activity forwards results, the public
 * onRequestPermissionsResult matches each permission name to a request code and runs the private
 * overload, which fires the denial or location callbacks. Afterwards it either retries opening the
 * camera or finishes the activity, but only if camera or storage was among the results.
 */
package pl.zallatia.camera

import android.Manifest
import android.annotation.TargetApi
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import pl.zallatia.camera.util.CameraDebug
import pl.zallatia.camera.util.Constants

class PermissionHandler(private val cameraActivity : ICameraActivity){
    /**
     * The cast throws ClassCastException at construction unless the ICameraActivity implementation
     * is also a FragmentActivity, which is needed for permission checks, requests and finish().
     */
    private val _activity : FragmentActivity = cameraActivity as FragmentActivity

    private fun requestPermission(permissions: Array<String>, requestCode: Int, debugInfo: String){
        // Below Android 6.0 permissions are granted at install time, so no dialog is requested and
        // no result callback will follow.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }

        CameraDebug.logDebug(TAG, "requestPermission(permissions: Array<String>, requestCode: Int, debugInfo: String) requestCode= $requestCode")
        for (permission in permissions) {
            CameraDebug.logDebug(TAG, "permission= $permission")
        }
        CameraDebug.logDebug(TAG,debugInfo)
        // The answer arrives asynchronously through the activity's result callback, which is
        // expected to forward it to onRequestPermissionsResult here.
        ActivityCompat.requestPermissions(_activity, permissions, requestCode)
    }

    @TargetApi(Build.VERSION_CODES.M)
    internal fun requestCameraPermission() {
        CameraDebug.logDebug(TAG, "requestCameraPermission")
        if (ActivityCompat.checkSelfPermission(
                _activity,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED) return
        requestPermission(arrayOf(Manifest.permission.CAMERA), Constants.REQUEST_CAMERA_PERMISSION, "requesting camera permission")
    }

    @TargetApi(Build.VERSION_CODES.M)
    internal fun requestStoragePermission() {
        CameraDebug.logDebug(TAG, "requestStoragePermission")
        if (ActivityCompat.checkSelfPermission(
                _activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) return
        requestPermission(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), Constants.REQUEST_STORAGE_PERMISSION, "requesting storage permission")
    }

    @TargetApi(Build.VERSION_CODES.M)
    internal fun requestLocationPermission() {
        CameraDebug.logDebug(TAG, "requestLocationPermission")
        // Only fine location is checked; when it is granted, coarse location is not requested
        // either, even though both are requested together otherwise.
        if (ActivityCompat.checkSelfPermission(_activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return
        }
        requestPermission(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ), Constants.REQUEST_LOCATION_PERMISSION, "requesting loacation permissions"
        )
    }

    @TargetApi(Build.VERSION_CODES.M)
    internal fun requestPermissions(permissions: Array<String>, requestCode: Int){
        CameraDebug.logDebug(TAG, "requestPermissions(permissions: Array<String>, requestCode: Int) requestCode= $requestCode")

        for (permission in permissions) {
            CameraDebug.logDebug(TAG,"permission=$permission")
        }
        requestPermission(permissions, requestCode,"requesting permissions")
    }

    @TargetApi(Build.VERSION_CODES.M)
    fun onRequestPermissionsResult(permissions: Array<String>, grantResults: IntArray) {
        CameraDebug.logDebug(TAG, "onRequestPermissionsResult")
        var cameraPermissionsRequested = false
        var cameraPermissionsGranted = true
        var index = 0
        for (permission in permissions) {
            when(permission){
               Manifest.permission.CAMERA -> {
                    cameraPermissionsGranted = cameraPermissionsGranted && onRequestPermissionsResult(
                        Constants.REQUEST_CAMERA_PERMISSION,
                        intArrayOf(grantResults[index])
                    )
                    cameraPermissionsRequested = true
                }
                Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                    cameraPermissionsGranted = cameraPermissionsGranted && onRequestPermissionsResult(
                        Constants.REQUEST_STORAGE_PERMISSION,
                        intArrayOf(grantResults[index])
                    )
                    cameraPermissionsRequested = true
                }
                Manifest.permission.ACCESS_FINE_LOCATION -> {
                    // The location result is reported but never changes the camera flags.
                    // ACCESS_COARSE_LOCATION matches no branch and is skipped.
                    onRequestPermissionsResult(
                        Constants.REQUEST_LOCATION_PERMISSION,
                        intArrayOf(grantResults[index])
                    )
                }
            }
            // The index advances for every permission, including unmatched ones, so it stays
            // aligned with grantResults.
            index++
        }
        if (cameraPermissionsRequested){
            if (cameraPermissionsGranted){
                cameraActivity.retryOpenCamera()
            }
            else{
                _activity.finish()
            }
        }
    }

    /**
     * Returns true only for one of the three known request codes when the first result is
     * PERMISSION_GRANTED. An empty result array counts as denied. A denial fires the matching
     * ICameraActivity callback, and a granted location also calls initLocation.
     */
    private fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray): Boolean {
        CameraDebug.logDebug(TAG, "onRequestPermissionsResult: requestCode $requestCode")
        if (requestCode == Constants.REQUEST_CAMERA_PERMISSION) {
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                CameraDebug.logDebug(TAG, "camera permission denied")
                cameraActivity.cameraPermissionDenied()
                return false
            }
            else CameraDebug.logDebug(TAG, "camera permission granted")
        }
        else if (requestCode == Constants.REQUEST_STORAGE_PERMISSION) {
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                CameraDebug.logDebug(TAG, "storage permission denied")
                cameraActivity.storagePermissionDenied()
                return false
            }
            else CameraDebug.logDebug(TAG, "storage permission granted")
        }
        else if (requestCode == Constants.REQUEST_LOCATION_PERMISSION) {
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                CameraDebug.logDebug(TAG, "location permission denied")
                CameraDebug.logDebug(TAG, "location permission not available, so switch location off")
                cameraActivity.locationPermissionDenied()
                return false
            }
            else{
                CameraDebug.logDebug(TAG, "location permission granted")
                cameraActivity.initLocation()
            }
        }
        else{
            // The public method passes only the three known constants, so this branch is reached
            // only from other callers.
            CameraDebug.logDebug(TAG, "unknown requestCode $requestCode")
            return false
        }
        return true
    }

    companion object {
        private const val TAG = "PermissionHandler"
    }
}
