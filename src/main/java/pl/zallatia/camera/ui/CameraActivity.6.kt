package pl.zallatia.camera.ui

import android.content.Intent
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import pl.zallatia.camera.CameraProperties
import pl.zallatia.camera.ICameraActivity
import pl.zallatia.camera.ICameraFragment
import pl.zallatia.camera.R
import pl.zallatia.camera.basic.ui.AutoHidingSeekBar
import pl.zallatia.camera.ui.gallery.CameraGalleryView
import pl.zallatia.camera.ui.gallery.CameraImageView
import pl.zallatia.camera.util.CameraDebug
import pl.zallatia.camera.util.Constants
import pl.zallatia.camera.util.MessageUtils
import pl.zallatia.camera.util.PhotoHolder
import pl.zallatia.camera.util.PhotoStatus
import pl.zallatia.camera.util.SceneStatus

// This file is an excerpt of the CameraActivity class. It holds the scene finish flow,
// the overlap seek bar setup, and the updates of the scene helper and the buttons.
// Members used here but declared in other parts of the class:
//   private val _seekBarChangeListener = object : SeekBar.OnSeekBarChangeListener
//   val cameraProperties: CameraProperties
//   internal fun sendAddPhotoBroadcast(index: Int)
//   fun finish()
public class CameraActivity : AppCompatActivity(),
    ActivityCompat.OnRequestPermissionsResultCallback,
    ICameraActivity {

  private var _settingDrawerOpen = false

  private var _waitForSignalOnFinishAndBlock: Boolean = false
  internal var _showFinishDialog = false
  internal var _sceneFinishDialog: SceneFinishDialog? = null
  internal var _suggestedSceneLayout = -1
  internal var _sceneLayoutSelected = true

  private var seekBar: AutoHidingSeekBar? = null
  private var _finishProgress: AlertDialog? = null
  internal var _lastPhotoIndexToProcess = Constants.NO_PICTURE_TO_PROCESS

  private fun showSeekBar(prevLayout: View) {
    if (seekBar == null) {
      seekBar = AutoHidingSeekBar(this)
    } else {
      findViewById<ConstraintLayout>(R.id.mainLayout).removeView(seekBar)
      seekBar = AutoHidingSeekBar(this)
    }
    seekBar!!.visibility = View.VISIBLE
    val params = ConstraintLayout.LayoutParams(resources.getDimensionPixelSize(R.dimen.overlap_seek_bar_width), resources.getDimensionPixelSize(R.dimen.overlap_size))
    when (prevLayout.id) {
      R.id.overlapStart, R.id.overlapEnd -> seekBar!!.rotation = 270F
    }
    params.leftToLeft = prevLayout.id
    params.rightToRight = prevLayout.id
    params.topToTop = prevLayout.id
    params.bottomToBottom = prevLayout.id
    findViewById<ConstraintLayout>(R.id.mainLayout).addView(seekBar, params)
    seekBar!!.progress = (cameraProperties.overlapAlpha * 100F).toInt()
    seekBar!!.setOnSeekBarChangeListener(_seekBarChangeListener)
    seekBar!!.requestLayout()
  }

  /**
   * Completes the scene with close action 101. In mode 2 with scene variant 2 and multi-picture
   * mode 2, the first call sends close action 110 and marks stitching as started, then hands over
   * to sceneFinish. Later calls re-post themselves every 250 ms behind a progress dialog until a
   * stitching error photo index is set.
   */
  private fun sceneFinishAndBlock(): Unit {
    if (cameraProperties.photoMode == 2 &&
            cameraProperties.sceneVariant == 2 &&
            cameraProperties.sceneTypeMultiPictureMode == 2) {
      // NO_PICTURE_TO_PROCESS means stitching has not been started yet, so the 110 broadcast goes
      // out once per finish. Setting STITCHING_IN_PROGRESS first keeps a repeated call from
      // sending it again.
      if (_lastPhotoIndexToProcess == Constants.NO_PICTURE_TO_PROCESS) {
          _finishProgress?.dismiss()
          _finishProgress = null
          _lastPhotoIndexToProcess = Constants.STITCHING_IN_PROGRESS
          // close action that starts stitching the scene images
          val closeAction = 110
          val intent = getBroadcastClose(this, closeAction, PhotoHolder.INSTANCE.sceneId, null)
          intent.putExtra("RETAKE", false)
          LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
          CameraDebug.logDebug("CameraActivity", "sceneFinish closeAction: $closeAction")
          sceneFinish(101, _waitForSignalOnFinishAndBlock, null)
        } else {
        // A stitching error index other than -1 ends the polling. The progress dialog is dismissed
        // and nothing is re-posted, so the activity stays open.
        if (cameraProperties.sceneTypeMultiPictureMode == 2 &&
                PhotoHolder.INSTANCE.stitchingErrorPhotoIndex != -1) {
            _finishProgress?.dismiss()
            _finishProgress = null
          } else {
          if (_finishProgress == null) {
            _finishProgress = showProgressDialog(this, MessageUtils.getMessage(38))
          }
          // The retry runs on the main thread through a new Handler. Nothing cancels it, so it
          // keeps firing every 250 ms until one of the exit branches is taken.
          Handler().postDelayed({
            this@CameraActivity.sceneFinishAndBlock()
          }, 250)
        }
      }
    } else {
        sceneFinish(101, _waitForSignalOnFinishAndBlock, null)
    }
  }

  private fun sceneCompleteLater() {
    sceneFinish(102, false, null)
  }

  private fun sceneQuitAndReject() {
    sceneFinish(103, false, null)
  }

  private fun sceneQuitAndRejectByIrService() {
    sceneFinish(108, false, null)
  }

  private fun sceneOnCancel() {
    _showFinishDialog = false
    hideSystemUI(this, false)
  }

  /**
   * Closes the camera and, once no queued photo is left, broadcasts the close action and finishes
   * the activity. With photos still queued it re-schedules itself every 250 ms with the same
   * arguments until the queue drains or a stitching error is recorded.
   */
  internal fun sceneFinish(closeAction: Int, waitForSignalOnFinishAndBlock: Boolean, jsonResults: String?): Unit {
    _showFinishDialog = false
    // The cast is not nullable, so this throws if the preview container holds no ICameraFragment.
    val cameraFragment = supportFragmentManager.findFragmentById(R.id.previewContainer) as ICameraFragment
    if (cameraFragment.isCameraOpen()) {
      cameraFragment.closeCamera()
    }

    val noPictures: Boolean = !PhotoHolder.INSTANCE.hasPhotosInQueue()
    val ir = (cameraProperties.photoMode == 2 && cameraProperties.sceneVariant == 2)
    // 103 and 108 reject the scene, so pending pictures are not awaited
    if ((noPictures && (!ir || _lastPhotoIndexToProcess == Constants.NO_PICTURE_TO_PROCESS)) || closeAction == 103 || closeAction == 108) {
      _finishProgress?.dismiss()
      _finishProgress = null
      CameraDebug.logDebug("CameraActivity", "no pictures")
      // The layout and the per-photo broadcasts are sent only when no layout has been chosen yet.
      // They are also skipped for 102 when fewer than two photos exist.
      if (!(closeAction == 102 && PhotoHolder.INSTANCE.photosCount() < 2) && !_sceneLayoutSelected) {
        if (closeAction == 101) {
          // For 101, a single photo forces layout 0. Otherwise the suggested layout is used, which
          // can still be -1 if none was suggested.
          if (PhotoHolder.INSTANCE.photosCount() == 1)
            cameraProperties.sceneLayout = 0
          else
            cameraProperties.sceneLayout = _suggestedSceneLayout
        }
        sendSceneLayoutBroadcast()
        val photosCount = PhotoHolder.INSTANCE.photosCount()
        // Starts at 1, so index 0 is never re-broadcast here. With photosCount 3 this sends
        // indices 1 and 2, and with 0 or 1 photos the range is empty.
        for (i in 1..(photosCount - 1)) {
          CameraDebug.logDebug("CameraActivity", "sceneFinish index: $i")
          sendAddPhotoBroadcast(i)
        }
      }
      val intent = getBroadcastClose(this, closeAction, PhotoHolder.INSTANCE.sceneId, jsonResults)
      intent.putExtra("RETAKE", PhotoHolder.INSTANCE.retake)
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
      CameraDebug.logDebug("CameraActivity", "sceneFinish closeAction: ${closeAction}")
      // When the caller waits for a signal, the close broadcast is sent but the activity stays
      // open and the retake state is kept.
      if (!waitForSignalOnFinishAndBlock) {
        if (cameraProperties.sceneVariant == 1) {
          PhotoHolder.INSTANCE.retake = false
          PhotoHolder.INSTANCE.currentIndex = null
        }
        finish()
      }
    } else {
      CameraDebug.logDebug("CameraActivity", "has pictures to process")
      if (cameraProperties.sceneTypeMultiPictureMode == 2 &&
              PhotoHolder.INSTANCE.stitchingErrorPhotoIndex != -1) {
        _finishProgress?.dismiss()
        _finishProgress = null
      } else {
        if (_finishProgress == null) {
          _finishProgress = showProgressDialog(this, MessageUtils.getMessage(38))
        }
        Handler().postDelayed ({
          this@CameraActivity.sceneFinish(closeAction, waitForSignalOnFinishAndBlock, jsonResults)
        }, 250)
      }
    }
  }

  internal fun showProgress() {
    if (_finishProgress == null) {
      _finishProgress = showProgressDialog(this, MessageUtils.getMessage(38))
    }
  }

  internal fun finishAndCloseButtonUpdate(alpha: Float) {
    // In mode 1 finishing is always allowed. In other modes at least one photo is needed.
    val isEnabled = (PhotoHolder.INSTANCE.photosCount() > 0 || cameraProperties.photoMode == 1)
    var a = alpha
    // a disabled button is shown at most partially opaque
    if (!isEnabled && !(alpha < 0.25F)) {
      a = 0.25F
    }

    val finishButton = findViewById<Button>(R.id.finishButton)
    // An open settings drawer disables the button but leaves its alpha unchanged.
    finishButton.isEnabled = isEnabled && !_settingDrawerOpen
    finishButton.alpha = a
    finishButton.visibility =
            if ((cameraProperties.photoMode == 2 && !PhotoHolder.INSTANCE.retake && cameraProperties.sceneVariant == 0) ||
                    (cameraProperties.photoMode == 2 && cameraProperties.sceneVariant == 2 && cameraProperties.sceneStatus == SceneStatus.NEW.statusId) ||
                    (cameraProperties.photoMode == 1))
              View.VISIBLE
            else
              View.GONE

    val cancelButton = findViewById<Button>(R.id.cancelButton)
    cancelButton.visibility =
            if (cameraProperties.canCancel != 0 &&
                    (cameraProperties.photoMode == 0 ||
                            cameraProperties.photoMode == 1 ||
                            (cameraProperties.photoMode == 2 && (PhotoHolder.INSTANCE.photosCount() == 0 || PhotoHolder.INSTANCE.retake)) ||
                            (cameraProperties.photoMode == 2 && cameraProperties.sceneVariant == 2 && cameraProperties.sceneStatus == SceneStatus.EDIT.statusId) ||
                            (cameraProperties.photoMode == 4)))
              View.VISIBLE
            else
              View.GONE
    val lastPhotoView = findViewById<CameraImageView>(R.id.lastPhotoView)
    lastPhotoView.visibility =
            if (cameraProperties.photoMode == 1 ||
                    (cameraProperties.photoMode == 2 && !PhotoHolder.INSTANCE.retake)) View.VISIBLE
            else View.INVISIBLE
  }

  internal fun setSceneHelperMaxRows(): Unit {
    CameraDebug.logDebug("CameraActivity", "setSceneHelperMaxRows")
    // An unset layout (-1) falls back to the suggested one when that exists, so the helper can
    // size itself before the user picks a layout.
    val sceneLayout = if (cameraProperties.sceneLayout == -1 && _suggestedSceneLayout != -1) _suggestedSceneLayout else cameraProperties.sceneLayout
    // Layouts 2 to 5 use two gallery rows, and every other value, including -1, uses one.
    val maxRows =
            if (sceneLayout == 2 ||
            sceneLayout == 3 ||
            sceneLayout == 4 ||
            sceneLayout == 5)
      2
    else
      1
    findViewById<CameraGalleryView>(R.id.sceneHelperView).setMaxRows(maxRows)
  }

  internal fun updateSceneHelperView() {
    CameraDebug.logDebug("CameraActivity", "updateSceneHelperView")
    if (cameraProperties.photoMode == 1 ||
            cameraProperties.photoMode == 2) {
      // Without an explicit current index, the slot after the last photo is highlighted. Example:
      // lastPhotoIndex 3 selects 4.
      val currentIndex = PhotoHolder.INSTANCE.currentIndex ?: PhotoHolder.INSTANCE.lastPhotoIndex + 1
      findViewById<CameraGalleryView>(R.id.sceneHelperView).refreshGallery()
      findViewById<CameraGalleryView>(R.id.sceneHelperView).setCurrentIndex(currentIndex, true)
      if (cameraProperties.sceneVariant == 1) {
        findViewById<CameraGalleryView>(R.id.sceneHelperView).visibility = View.GONE
      }
    }
  }

  internal fun sendSceneLayoutBroadcast(): Unit {
    // The normalized orientation is computed separately here and in the extra below.
    CameraDebug.logDebug("CameraActivity","sendSceneLayoutBroadcast sceneLayout: ${cameraProperties.sceneLayout} pictureOrientation: ${CameraProperties.getNormalizedPictureOrientation(cameraProperties.sceneOrientation)}")
    val intent = Intent()
    intent.action = "pl.zallatia.camera.intent.action.APP_RECEIVER"
    intent.addCategory(Intent.CATEGORY_DEFAULT)
    intent.putExtra("SCENE_ID", PhotoHolder.INSTANCE.sceneId)
    // CAMERA_ACTION 1 marks this as the scene layout message on the same action string that
    // receivers use.
    intent.putExtra("CAMERA_ACTION", 1)
    intent.putExtra("SCENE_LAYOUT", cameraProperties.sceneLayout)
    intent.putExtra("PICTURE_ORIENTATION", CameraProperties.getNormalizedPictureOrientation(cameraProperties.sceneOrientation))
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
  }

  private fun setSceneLayout(): Unit {
    CameraDebug.logDebug("CameraActivity", "setSceneLayout")
    val helperLayout = findViewById<HelperLayout>(R.id.helperLayout)
    helperLayout.setSceneLayout(cameraProperties.sceneLayout)
    helperLayout.invalidate()
  }

  internal fun showSceneFinishDialog(currentDeviceAngle: Int): Unit {
    _showFinishDialog = true
    val sceneFinishOptionListener = object : SceneFinishDialog.SceneFinishOptionListener {
      override fun onFinishAndBlock() {
        sceneFinishAndBlock()
      }

      override fun onCompleteLater() {
        sceneCompleteLater()
      }

      override fun onQuitAndReject() {
        sceneQuitAndReject()
      }

      override fun onCancel() {
        sceneOnCancel()
      }
    }
    // Any dialog still showing is dismissed first so only one finish dialog exists. Dismissing
    // with state loss allowed also works after the activity state has been saved.
    _sceneFinishDialog?.dismissAllowingStateLoss()
    if (CameraDebug.isDebug()) {
      Log.d("CameraActivity", "SceneFinishDialog orientation= $currentDeviceAngle");
    }

    val canFinishedAndBlock = getCanFinishedAndBlock()
    _sceneFinishDialog = SceneFinishDialog.newInstance(currentDeviceAngle, canFinishedAndBlock, sceneFinishOptionListener, cameraProperties)
    _sceneFinishDialog!!.show(supportFragmentManager, "scene_finish_dialog")
  }

  /**
   * Decides whether the finish-and-block option is offered. Mode 1 always allows it. Otherwise at
   * least one photo must exist and no photo may have the error status, and for layouts other than
   * 0 and 1 the count must be 1 or even.
   */
  internal fun getCanFinishedAndBlock(): Boolean {
    val sceneLayout = if (cameraProperties.sceneLayout == -1 && _suggestedSceneLayout != -1) _suggestedSceneLayout else cameraProperties.sceneLayout
    // Layouts 0 and 1 accept any count. Both the effective layout and the stored one are checked,
    // so either being 0 or 1 is enough.
    val oddPhotos: Boolean =
            if (sceneLayout == 0 || sceneLayout == 1)
              true
            else
              if (cameraProperties.sceneLayout == 0 || cameraProperties.sceneLayout == 1)
                true
              else
                false

    return cameraProperties.photoMode == 1 ||
            (PhotoHolder.INSTANCE.photosCount() > 0 &&
                    (oddPhotos || PhotoHolder.INSTANCE.photosCount() == 1 || PhotoHolder.INSTANCE.photosCount() % 2 == 0) &&
                    PhotoHolder.INSTANCE.anyPhotoStatusId != PhotoStatus.ERROR.statusId)
  }

  companion object
}
