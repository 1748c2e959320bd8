/*
 * Turns the camera UI to a new device orientation. A 150 ms linear animation turns the individual
 * controls from rotationFrom to rotationTo, and the scene helper gallery is re-anchored to one
 * edge of the preview for the final angle. On tablets the bottom panel, settings drawer and main
 * buttons layout are instead rotated and translated as whole containers, and their layout params
 * are resized. rotationFrom is a shared mutable reference that run only reads. Once the new
 * gallery params are set, the activity is asked to refresh its scene helper and scene layout.
 */
package pl.zallatia.camera.ui

import android.animation.ValueAnimator
import android.view.animation.LinearInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams
import kotlin.jvm.internal.Ref
import pl.zallatia.camera.R
import pl.zallatia.camera.ui.gallery.CameraGalleryView
import pl.zallatia.camera.ui.gallery.CameraImageView
import pl.zallatia.camera.util.CameraDebug

/**
 * rotation is used only to detect the turn from 270 to 0; every layout decision uses rotationTo.
 */
class RotatesViewsRunnable(private val activity: CameraActivity, private val rotationFrom: Ref.FloatRef, private val rotationTo: Float, private val rotation: Float) : Runnable {

    override fun run() {
        CameraDebug.logDebug("CameraActivity", "previousRotation= ${rotationFrom.element} newRotation= $rotationTo")
        // Each animation frame goes through setRotation. If a frame reaches exactly 360, the views
        // are snapped to 0, which looks the same. For example, animating 270 to 360 gives a
        // quarter turn that ends with the views at 0 rather than 360.
        val animation = ValueAnimator.ofFloat(rotationFrom.element, rotationTo)
        animation.addUpdateListener {
            val animatedValue = it.animatedValue as Float
            setRotation(animatedValue)
            if (animatedValue == 360f) {
                setRotation(0f)
            }
        }
        animation.interpolator = LinearInterpolator()
        animation.duration = 150
        animation.start()

        // For the turn from 270 to a target of 0, the views are also set to 360 right after the
        // animator starts.
        if (rotation == 0f && rotationFrom.element == 270f) {
            setRotation(360f)
        }

        activity.findViewById<CameraGalleryView>(R.id.sceneHelperView).setDeviceOrientation(activity._deviceOrientation)

        val galleryMargin: Int = activity.resources.getDimensionPixelSize(R.dimen.gallery_bottom_margin)
        var constraintLayoutParams: LayoutParams? = null
        // These default to no offset and are changed only inside the tablet branches, so on phones
        // only the gallery params below take effect.
        var bottomPanelRotation = 0f
        var settingsPanelTranslation = 0f
        var settingsPanelOffset: Float = -activity.resources.getDimension(R.dimen.top_drawer_height) / 2
        var cameraButtonsXTranslation = 0f
        var cameraButtonsYTranslation = 0f
        // This is the depth of the button strip: one icon plus a margin on each side. For example,
        // a 48 px icon with 8 px margins gives 48 + 16 = 64 px.
        val allCameraButtonsSize = activity.resources.getDimension(R.dimen.top_icon_size) + (activity.resources.getDimension(R.dimen.top_icon_margin) * 2)
        // rotationTo may exceed 360; for example, 450 gives 90 here. Any value other than 0, 180
        // or 90 falls to the else branch, including 270 and any negative or non-right angle.
        val finalRotation = rotationTo % 360
        when (finalRotation) {
            0f -> {
                // A width of 0 with both start and end constraints makes the gallery span the
                // preview's width, pinned to its bottom edge above the margin.
                constraintLayoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT).apply {
                    bottomMargin = galleryMargin
                    startToStart = R.id.previewContainer
                    endToEnd = R.id.previewContainer
                    bottomToBottom = R.id.previewContainer
                }
            }
            180f -> {
                constraintLayoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT).apply {
                    topMargin = galleryMargin
                    startToStart = R.id.previewContainer
                    endToEnd = R.id.previewContainer
                    topToTop = R.id.previewContainer
                }
                if (activity._isTablet) {
                    settingsPanelOffset += activity.findViewById<ConstraintLayout>(R.id.mainLayout).height.toFloat()
                    // The buttons move to the bottom of the main layout. For example, a height of
                    // 2560 minus a 64 px strip gives a translation of 2496.
                    cameraButtonsYTranslation = activity.findViewById<ConstraintLayout>(R.id.mainLayout).height - allCameraButtonsSize
                }
            }
            90f -> {
                // A height of 0 with top and bottom constraints stretches the gallery vertically.
                // In this branch it is constrained to helperLayout, not previewContainer.
                constraintLayoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, 0).apply {
                    marginStart = galleryMargin
                    topToTop = R.id.helperLayout
                    bottomToBottom = R.id.helperLayout
                    startToStart = R.id.helperLayout
                }
                if (activity._isTablet) {
                    // This value is applied as translationY on bottomPanel. With a main layout of
                    // 1600 × 2560, it is 1280 − 800 = 480.
                    bottomPanelRotation = activity.findViewById<ConstraintLayout>(R.id.mainLayout).height / 2f - activity.findViewById<ConstraintLayout>(R.id.mainLayout).width / 2f
                    settingsPanelTranslation = activity.findViewById<ConstraintLayout>(R.id.mainLayout).width / 2f
                    settingsPanelOffset += activity.findViewById<ConstraintLayout>(R.id.mainLayout).height / 2f
                    cameraButtonsXTranslation = (activity.findViewById<ConstraintLayout>(R.id.mainLayout).width - allCameraButtonsSize) / 2
                    cameraButtonsYTranslation = (activity.findViewById<ConstraintLayout>(R.id.mainLayout).height - allCameraButtonsSize) / 2
                }
            }
            else -> {
                // This mirrors the 90 branch on the end side, and the X values are negated.
                constraintLayoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, 0).apply {
                    marginEnd = galleryMargin
                    topToTop = R.id.previewContainer
                    bottomToBottom = R.id.previewContainer
                    endToEnd = R.id.previewContainer
                }
                if (activity._isTablet) {
                    bottomPanelRotation = -activity.findViewById<ConstraintLayout>(R.id.mainLayout).height / 2f + activity.findViewById<ConstraintLayout>(R.id.mainLayout).width / 2f
                    settingsPanelTranslation = -activity.findViewById<ConstraintLayout>(R.id.mainLayout).width / 2f
                    settingsPanelOffset += activity.findViewById<ConstraintLayout>(R.id.mainLayout).height / 2f
                    cameraButtonsXTranslation = -(activity.findViewById<ConstraintLayout>(R.id.mainLayout).width - allCameraButtonsSize) / 2
                    cameraButtonsYTranslation = (activity.findViewById<ConstraintLayout>(R.id.mainLayout).height - allCameraButtonsSize) / 2
                }
            }
        }
        if (activity._isTablet) {
            activity.findViewById<ConstraintLayout>(R.id.bottomPanel).translationY = bottomPanelRotation
            activity.findViewById<ConstraintLayout>(R.id.bottomPanel).rotation = rotationTo % 360
            activity.findViewById<ConstraintLayout>(R.id.bottomPanel).requestLayout()
            activity.findViewById<ConstraintLayout>(R.id.settingsDrawer).translationX = settingsPanelTranslation
            activity.findViewById<ConstraintLayout>(R.id.settingsDrawer).translationY = settingsPanelOffset
            activity.findViewById<ConstraintLayout>(R.id.settingsDrawer).rotation = rotationTo % 360
            activity.findViewById<ConstraintLayout>(R.id.mainButtonsLayout).translationX = cameraButtonsXTranslation
            activity.findViewById<ConstraintLayout>(R.id.mainButtonsLayout).translationY = cameraButtonsYTranslation
            activity.findViewById<ConstraintLayout>(R.id.mainButtonsLayout).rotation = rotationTo % 360
            // These layout param objects are changed in place, so each container needs the
            // requestLayout calls below before the new sizes apply.
            val settingsPanelLayoutParams: ConstraintLayout.LayoutParams = activity.findViewById<ConstraintLayout>(R.id.settingsDrawer).layoutParams as ConstraintLayout.LayoutParams
            val drawerLayoutParams: ConstraintLayout.LayoutParams = activity.findViewById<ConstraintLayout>(R.id.settingsPanel).layoutParams as ConstraintLayout.LayoutParams
            val buttonsLayoutParams: ConstraintLayout.LayoutParams = activity.findViewById<ConstraintLayout>(R.id.mainButtonsLayout).layoutParams as ConstraintLayout.LayoutParams
            // Sideways, each container is rotated 90 degrees, so its width is set to the main
            // layout's height to span the long side. Upright, it simply matches the parent's
            // width.
            if (rotationTo % 360 == 0f || rotationTo % 360 == 180f) {
                settingsPanelLayoutParams.width = LayoutParams.MATCH_PARENT
                settingsPanelLayoutParams.height = activity.resources.getDimension(R.dimen.top_drawer_height).toInt()
                drawerLayoutParams.width = LayoutParams.MATCH_PARENT
                drawerLayoutParams.height = activity._topBarHeight.toInt()
                buttonsLayoutParams.width = LayoutParams.MATCH_PARENT
                buttonsLayoutParams.height = LayoutParams.WRAP_CONTENT
            } else {
                settingsPanelLayoutParams.width = activity.findViewById<ConstraintLayout>(R.id.mainLayout).height
                settingsPanelLayoutParams.height = activity.resources.getDimension(R.dimen.top_drawer_height).toInt()
                drawerLayoutParams.width = activity.findViewById<ConstraintLayout>(R.id.mainLayout).height
                drawerLayoutParams.height = activity._topBarHeight.toInt()
                buttonsLayoutParams.height = LayoutParams.WRAP_CONTENT
                buttonsLayoutParams.width = activity.findViewById<ConstraintLayout>(R.id.mainLayout).height
            }
            activity.findViewById<ConstraintLayout>(R.id.settingsDrawer).requestLayout()
            activity.findViewById<ConstraintLayout>(R.id.mainButtonsLayout).requestLayout()
        }
        // A fresh params object replaces the old one on every run, so constraints from the
        // previous orientation, such as a bottom anchor, do not carry over.
        activity.findViewById<CameraGalleryView>(R.id.sceneHelperView).layoutParams = constraintLayoutParams
        // These are called only after the gallery has its new layout params.
        activity.updateSceneHelperView()
        activity.setupSceneLayoutView()
    }

    /**
     * On phones each control is turned on its own. On tablets run rotates the containers instead,
     * so only the countdown and wrong-orientation views turn here. warningLayout is looked up with
     * a safe call, so a missing view is skipped.
     */
    private fun setRotation(value: Float) {
        if (!activity._isTablet) {
            activity.findViewById<CameraImageView>(R.id.lastPhotoView).rotation = value
            activity.findViewById<ImageView>(R.id.auxiliaryGridButton).rotation = value
            activity.findViewById<ImageView>(R.id.flashButton).rotation = value
            activity.findViewById<ImageView>(R.id.timerButton).rotation = value
            activity.findViewById<ImageView>(R.id.cameraSwitchButton).rotation = value
            activity.findViewById<ImageButton>(R.id.shutterButton).rotation = value
            activity.findViewById<ImageView>(R.id.overlapButton).rotation = value
            activity.findViewById<ConstraintLayout>(R.id.warningLayout)?.rotation = value
        }
        activity.findViewById<Label>(R.id.countDownTextView).rotation = value
        activity.findViewById<ImageView>(R.id.wrongOrientationIcon).rotation = value
        val wrongOrientationTextViewLayoutParams = (activity.findViewById<Label>(R.id.wrongOrientationTextView).layoutParams as ConstraintLayout.LayoutParams)
        // The label's position on its constraint circle is set opposite the rotation. For example,
        // value 90 gives (180 + 90) % 360 = 270, and value 180 gives 0.
        wrongOrientationTextViewLayoutParams.circleAngle = (180 + value) % 360
        // Assigning the params back to the view makes the new circle angle take effect.
        activity.findViewById<Label>(R.id.wrongOrientationTextView).layoutParams = wrongOrientationTextViewLayoutParams
        activity.findViewById<Label>(R.id.wrongOrientationTextView).rotation = value
    }
}
