/*
 * Provides helpers that camera screens use to end an activity with a result, set up fullscreen
 * windows, show feedback and read screen facts. Results leave in two ways: setResult then finish
 * for the calling activity, and local broadcasts under the pl.zallatia.camera action strings for
 * receivers in the same process, where the CAMERA_ACTION extra carries a CameraService code. Both
 * finish helpers post their work through runOnUiThread, so they can be called from a worker
 * thread. The two hideSystemUI variants build the same flags and end with complyWithCutout on the
 * window they changed.
 */
package pl.zallatia.camera.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.File
import kotlin.math.pow
import kotlin.math.sqrt
import pl.zallatia.camera.CameraService
import pl.zallatia.camera.util.CameraDebug
import pl.zallatia.camera.util.Constants

/**
 * The cutout attribute exists only from API 28. NEVER keeps the window out of the cutout area, so
 * fullscreen content is not drawn behind it. On older versions this call does nothing.
 */
fun complyWithCutout(window: Window) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        window.attributes.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER
    }
}

/**
 * Nothing is shown here. The text goes out as a local broadcast, and a receiver registered with
 * LocalBroadcastManager for the TOAST_RECEIVER action must display it.
 */
fun showToast(activity: Activity, text: String) = sendToastBroadcast(activity, text)

private fun sendToastBroadcast(activity: Activity, text: String) {
    LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent().apply {
        action = "pl.zallatia.camera.intent.action.TOAST_RECEIVER"
        addCategory(Intent.CATEGORY_DEFAULT)
        putExtra("CAMERA_ACTION", CameraService.ACTION_SHOW_TOAST)
        putExtra("CAMERA_TOAST_MSG", text)
    })
}

/**
 * A non-null resultValue must be a String and resultFormat an Int, because both are cast directly.
 * A null resultValue gives RESULT_CODE_NOT_FOUND with no data. setResult runs before finish so
 * that the caller receives it.
 */
fun FragmentActivity.finishWithBarcodeResult(resultValue: Any?, resultFormat: Any?) {
    runOnUiThread {
        Intent().apply {
            if (resultValue != null) {
                putExtra(Constants.EXTRA_BARCODE_RESULT, resultValue as String)
                putExtra(Constants.EXTRA_BARCODE_FORMAT, resultFormat as Int)
                setResult(Constants.RESULT_CODE_FOUND, this)
            } else
                setResult(Constants.RESULT_CODE_NOT_FOUND)
            finish()
        }
    }
}

/**
 * On success the caller gets a file Uri of the File as the result data; otherwise it gets
 * RESULT_CANCELED. In both cases ACTION_FINISH_AND_BLOCK is broadcast to local APP_RECEIVER
 * listeners before the activity finishes.
 */
fun FragmentActivity.finishWithImageResult(resultValue: Any?) {
    runOnUiThread {
        Intent().apply {
            if (resultValue != null) {
                data = Uri.fromFile(resultValue as File)
                setResult(Activity.RESULT_OK, this)
            } else {
                setResult(Activity.RESULT_CANCELED)
            }
            LocalBroadcastManager.getInstance(this@finishWithImageResult).sendBroadcast(
                Intent().apply {
                    action = "pl.zallatia.camera.intent.action.APP_RECEIVER"
                    addCategory(Intent.CATEGORY_DEFAULT)
                    putExtra("CAMERA_ACTION", CameraService.ACTION_FINISH_AND_BLOCK)
                }
            )
            finish()
        }
    }
}

/**
 * The outcome arrives in the activity's onRequestPermissionsResult with the same requestCode.
 */
fun FragmentActivity.requestPermission(permissions: Array<String>, requestCode: Int) {
    // requestPermissions is given the whole array once, so a single request asks for them all.
    ActivityCompat.requestPermissions(
        this, permissions, requestCode
    )
}

/**
 * Resolves a content Uri to a file path in two queries. The first row of the Uri's own query gives
 * an id, taken from the _ID column or from column 0 if that column is absent. That id is then
 * looked up among external images to read the DATA column. An id such as "image:42" is cut after
 * its last colon to "42". A null Uri returns null, and if either query finds no row, the Uri's
 * encoded path is returned instead.
 */
fun FragmentActivity.getPath(uri: Uri?): String? {
    if (uri == null)
        return null
    var path: String? = null
    val cursor: Cursor? = contentResolver.query(uri, null, null, null, null)
    if (cursor != null) {
        if (cursor.moveToFirst()) {
            val idx: Int = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID)
            var id: String?
            id = if (idx > -1)
                cursor.getString(idx)
            else
                cursor.getString(0)
            id?.let {
                if (it.contains(":")) {
                    id = it.substring(it.lastIndexOf(":") + 1)
                }
            }

            // The first cursor is closed before the second query opens, so only one cursor is held
            // at a time. The else branch below closes it when it has no rows.
            cursor.close()

            val cursor2: Cursor? = contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Images.Media._ID + " = ? ", arrayOf(id), null
            )

            cursor2?.let {
                if (it.moveToFirst()) {
                    path =
                        cursor2.getString(cursor2.getColumnIndex(MediaStore.Images.Media.DATA))
                }
                cursor2.close()
            }
        } else {
            cursor.close()
        }
    }
    if (path == null) {
        path = uri.encodedPath
    }
    return path
}

/**
 * With showNavBar false, the navigation bar is hidden as well (HIDE_NAVIGATION and
 * LAYOUT_HIDE_NAVIGATION); otherwise only the status bar hides. IMMERSIVE_STICKY lets a swipe
 * reveal the bars briefly before they hide again.
 */
fun FragmentActivity.hideSystemUI(showNavBar: Boolean) {
    val uiOptions = if (!showNavBar) {
        (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LOW_PROFILE)
    } else {
        (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LOW_PROFILE)
    }
    // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen decorations.
    window.setFlags(
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
    )
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    window.decorView.apply {
        // Set the content to appear under the system bars so that the
        // content doesn't resize when the system bars hide and show.
        systemUiVisibility = uiOptions
    }

    complyWithCutout(window)
}

/**
 * Applies the same flags as the FragmentActivity version, but to the dialog's window. The dialog
 * and its window must already exist or the !! operators throw, so call this only once the dialog
 * has been created.
 */
fun DialogFragment.hideSystemUI(showNavBar: Boolean) {
    val uiOptions = if (!showNavBar) {
        (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LOW_PROFILE)
    } else {
        (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LOW_PROFILE)
    }
    dialog!!.window!!.setFlags(
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
    )
    dialog!!.window!!.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    dialog!!.window!!.decorView.apply {
        // Set the content to appear under the system bars so that the
        // content doesn't resize when the system bars hide and show.
        systemUiVisibility = uiOptions
    }

    complyWithCutout(dialog!!.window!!)
}

/**
 * Only builds the Intent; the caller must send it. No state of the receiving activity is read, and
 * jsonResults may be null.
 */
fun FragmentActivity.getBroadcastClose(
    closeAction: Int,
    sceneId: Int,
    jsonResults: String?
): Intent {
    val closeCamera = Intent()
    closeCamera.action = "pl.zallatia.camera.intent.action.APP_RECEIVER"
    closeCamera.addCategory(Intent.CATEGORY_DEFAULT)
    closeCamera.putExtra("SCENE_ID", sceneId)
    closeCamera.putExtra("CAMERA_ACTION", closeAction)
    closeCamera.putExtra("JSON_RESULTS", jsonResults)
    return closeCamera
}

/**
 * Builds a horizontal row with an indeterminate spinner and a text label inside a non-cancelable
 * dialog, then shows it at once and returns it. Because back presses and outside taps cannot close
 * it, the caller must keep the returned dialog and dismiss it.
 */
fun showProgressDialog(context: Context, text: String?): AlertDialog? {
    if (CameraDebug.isDebug())
        Log.d(PhotoReviewActivity.TAG, "showProgressDialog text= $text")

    // setPadding takes pixels, so this is 30 px at every screen density.
    val llPadding = 30
    val ll = LinearLayout(context)
    ll.orientation = LinearLayout.HORIZONTAL
    ll.setPadding(llPadding, llPadding, llPadding, llPadding)
    ll.gravity = Gravity.CENTER
    var llParam = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    )
    llParam.gravity = Gravity.CENTER
    ll.layoutParams = llParam

    // The progress bar shares the layout parameters of its container
    val progressBar = ProgressBar(context)
    progressBar.isIndeterminate = true
    // The right padding spaces the spinner away from the text.
    progressBar.setPadding(0, 0, llPadding, 0)
    progressBar.layoutParams = llParam

    // A fresh params object is needed so that the label's settings do not also change the
    // spinner's.
    llParam = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    )
    llParam.gravity = Gravity.CENTER
    val message = Label(context)
    message.text = text
    message.layoutParams = llParam

    ll.addView(progressBar)
    ll.addView(message)

    val builder = AlertDialog.Builder(context)
    builder.setCancelable(false)
    builder.setView(ll)

    val dialog = builder.create()
    dialog.show()
    return dialog
}

/**
 * Derives the physical diagonal from pixels divided by dpi on each axis. For example, 1080×1920 at
 * 420 dpi gives 2.57 and 4.57 inches, a diagonal of about 5.25, so the result is false. A diagonal
 * of 7 inches or more counts as a tablet.
 */
fun FragmentActivity.isTablet(): Boolean {
    val dm = resources.displayMetrics
    // Screen diagonal in inches
    val dx = (dm.widthPixels / dm.xdpi).toDouble()
    val dy = (dm.heightPixels / dm.ydpi).toDouble()
    val screenInches = sqrt(dx.pow(2.0) + dy.pow(2.0))
    return screenInches >= 7.0
}
