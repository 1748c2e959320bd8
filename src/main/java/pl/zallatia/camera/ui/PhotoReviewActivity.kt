package pl.zallatia.camera.ui

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import pl.zallatia.camera.CameraProperties
import pl.zallatia.camera.OnPhotoTaken
import pl.zallatia.camera.R
import pl.zallatia.camera.util.CameraTranslations
import pl.zallatia.camera.util.Constants
import pl.zallatia.camera.util.MessageUtils
import pl.zallatia.camera.util.PhotoHolder
import pl.zallatia.camera.util.PhotoStatus
import pl.zallatia.camera.util.ValidationMode
import pl.zallatia.camera.util.photoServices.PhotoProblems
import pl.zallatia.camera.util.photoServices.PhotoQualityManager

/**
 * Shows the photo just taken: accept adds it to PhotoHolder (RESULT_OK), retake drops it
 * (RESULT_CANCELED). With the problems of a rejected photo it lists them, and in BLOCK validation
 * only retake is offered.
 */
class PhotoReviewActivity : AppCompatActivity() {
    companion object {
        const val TAG = "PhotoReviewActivity"
    }

    private var _photo: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        val cameraProperties = intent.getParcelableExtra<CameraProperties>(Constants.EXTRA_CAMERA_PROPERTIES)!!
        // Null or empty means the photo has no problems and no warnings are shown.
        val photoProblems = intent.getParcelableExtra<PhotoProblems>(Constants.EXTRA_PHOTO_PROBLEMS)
        setTheme(if (cameraProperties.isDarkMode) R.style.DarkCameraTheme else R.style.CameraTheme)
        super.onCreate(savedInstanceState)
        hideSystemUI(false)
        setContentView(R.layout.photo_review_activity)

        val hasProblems = photoProblems != null && !photoProblems.isEmpty()
        PhotoQualityManager.setupWarnings(
            if (hasProblems) PhotoStatus.ERROR.statusId else PhotoStatus.OK.statusId,
            photoProblems, resources, findViewById(R.id.warningsTextView))
        val acceptButton = findViewById<Button>(R.id.acceptButton)
        acceptButton.text = MessageUtils.getMessage(if (hasProblems) CameraTranslations.ACCEPT_ANYWAY else CameraTranslations.ACCEPT)
        acceptButton.visibility =
            if (hasProblems && cameraProperties.validationPhotosMode == ValidationMode.BLOCK.modeId) View.GONE else View.VISIBLE
        // Disabled until the photo arrives, so accept never runs with _photo null.
        acceptButton.isEnabled = false
        acceptButton.setOnClickListener { accept() }
        val retakeButton = findViewById<Button>(R.id.retakeButton)
        retakeButton.text = MessageUtils.getMessage(CameraTranslations.RETAKE)
        // Retake works like Back: the taken photo is cleared and RESULT_CANCELED returned.
        retakeButton.setOnClickListener { onBackPressed() }
        findViewById<Label>(R.id.progressTextView).text = MessageUtils.getMessage(CameraTranslations.PHOTO_ANALYZE_IN_PROGRESS)

        // The photo may still be on its way from the camera; it is shown once it is there.
        PhotoHolder.INSTANCE.setOnPhotoTaken(object : OnPhotoTaken {
            override fun photoTaken(photo: Bitmap) {
                // The callback may come from another thread; views are touched only on the UI
                // thread.
                runOnUiThread {
                    _photo = photo
                    findViewById<ImageView>(R.id.photoView).setImageBitmap(photo)
                    findViewById<Label>(R.id.progressTextView).visibility = View.GONE
                    acceptButton.isEnabled = true
                }
            }
        })
    }

    private fun accept() {
        // Added, like an auto-accepted photo, through the analysis that the validation mode acts
        // on; the camera's listener sends it, and a single photo's result, once it is added or
        // has passed.
        PhotoHolder.INSTANCE.addAndAnalizePhoto(this, _photo!!, PhotoHolder.INSTANCE.getTakenPhotoExifAttributes())
        // Cleared only after its EXIF attributes were read for the added photo.
        PhotoHolder.INSTANCE.clearTakenPhoto()
        setResult(RESULT_OK)
        finish()
    }

    override fun onBackPressed() {
        PhotoHolder.INSTANCE.clearTakenPhoto()
        setResult(RESULT_CANCELED)
        finish()
    }
}
