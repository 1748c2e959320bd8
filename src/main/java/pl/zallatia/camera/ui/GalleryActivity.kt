/*
 * Shows PhotoHolder's shared photos in a large view, with a one-row strip of thumbnails that
 * selects which photo is shown. _index follows the photo on show: taps in the strip and showPhoto
 * set it, and delete and retake act on it. Retake and finish only set flags on
 * PhotoHolder.INSTANCE (retake with currentIndex, or finishFromGallery) and then finish. The
 * camera properties from the intent extra decide the theme and which buttons appear.
 */
package pl.zallatia.camera.ui

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import pl.zallatia.camera.CameraProperties
import pl.zallatia.camera.R
import pl.zallatia.camera.ui.gallery.CameraGalleryView
import pl.zallatia.camera.ui.gallery.GalleryAdapter
import pl.zallatia.camera.util.CameraTranslations
import pl.zallatia.camera.util.Constants
import pl.zallatia.camera.util.MessageUtils
import pl.zallatia.camera.util.PhotoHolder
import pl.zallatia.camera.util.SceneStatus

/**
 * The photos of PhotoHolder: a tapped thumbnail is shown large and can be deleted (when
 * canDeletePhoto allows) or retaken; finish (scene mode) asks the camera to close as well.
 */
class GalleryActivity : AppCompatActivity() {
    private lateinit var _galleryView: CameraGalleryView
    private var _index = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // The extra is required, and onCreate throws without it; the theme is set before
        // super.onCreate so the inflated views use it.
        val cameraProperties = intent.getParcelableExtra<CameraProperties>(Constants.EXTRA_CAMERA_PROPERTIES)!!
        setTheme(if (cameraProperties.isDarkMode) R.style.DarkCameraTheme else R.style.CameraTheme)
        super.onCreate(savedInstanceState)
        hideSystemUI(false)
        setContentView(R.layout.gallery_activity)
        // Opening the gallery ends a retake that was under way.
        PhotoHolder.INSTANCE.retake = false
        PhotoHolder.INSTANCE.currentIndex = null

        _galleryView = findViewById(R.id.galleryView)
        _galleryView.onPhotoClicked = object : CameraGalleryView.OnPhotoClickedListener {
            override fun onClicked(index: Int, photo: Bitmap?) {
                _index = index
                findViewById<ImageView>(R.id.photoView).setImageBitmap(photo)
            }
        }
        _galleryView.setMaxRows(1)
        _galleryView.setGalleryAdapter(GalleryAdapter())
        // Opens on the last photo; for example, with three photos it opens index 2.
        showPhoto(PhotoHolder.INSTANCE.photosCount() - 1)

        // A scene under review or rejected can only be looked at.
        val canChange = cameraProperties.sceneStatus != SceneStatus.REVIEW.statusId && cameraProperties.sceneStatus != SceneStatus.REJECTED.statusId
        val deleteButton = findViewById<Button>(R.id.deleteButton)
        // Delete needs both a changeable scene and a non-zero canDeletePhoto, while retake below
        // needs only a changeable scene.
        deleteButton.visibility = if (canChange && cameraProperties.canDeletePhoto != 0) View.VISIBLE else View.GONE
        deleteButton.setOnClickListener { deletePhoto() }
        val retakeButton = findViewById<Button>(R.id.retakeButton)
        retakeButton.text = MessageUtils.getMessage(CameraTranslations.RETAKE)
        retakeButton.visibility = if (canChange) View.VISIBLE else View.GONE
        retakeButton.setOnClickListener {
            // Retake leaves the shown photo's index and the retake flag on PhotoHolder, setting
            // the same two values that onCreate cleared.
            PhotoHolder.INSTANCE.currentIndex = _index
            PhotoHolder.INSTANCE.retake = true
            finish()
        }
        val backButton = findViewById<Button>(R.id.backButton)
        backButton.text = MessageUtils.getMessage(CameraTranslations.BACK)
        backButton.setOnClickListener { finish() }
        val finishButton = findViewById<Button>(R.id.finishButton)
        finishButton.text = MessageUtils.getMessage(CameraTranslations.FINISH)
        finishButton.visibility = if (cameraProperties.photoMode == CameraProperties.PHOTO_MODE_SCENE) View.VISIBLE else View.GONE
        finishButton.setOnClickListener {
            PhotoHolder.INSTANCE.finishFromGallery = true
            finish()
        }
    }

    /**
     * Keeps _index, the strip's selection and the large view on the same photo.
     */
    private fun showPhoto(index: Int) {
        _index = index
        _galleryView.setCurrentIndex(index, true)
        findViewById<ImageView>(R.id.photoView).setImageBitmap(_galleryView.getPhoto(index))
    }

    /**
     * Removes the photo through the adapter and then reads the count from PhotoHolder; at zero the
     * gallery closes. Otherwise the index is clamped to the new last one: deleting index 2 with 2
     * photos left shows index 1, and deleting index 0 shows index 0 again.
     */
    private fun deletePhoto() {
        _galleryView.getGalleryAdapter().removePhoto(_index)
        if (PhotoHolder.INSTANCE.photosCount() == 0) {
            finish()
        } else {
            _galleryView.refreshGallery()
            showPhoto(minOf(_index, PhotoHolder.INSTANCE.photosCount() - 1))
        }
    }
}
