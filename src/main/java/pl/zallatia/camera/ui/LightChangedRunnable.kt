/*
 * Shows or hides the exposure warning label and icon based on the sign of light and on the
 * exposure checks enabled in the activity's camera properties. A positive value can only raise the
 * overexposed warning, and a negative value can only raise the low-light warning. Zero, or a sign
 * whose check is disabled, hides both views.
 */
package pl.zallatia.camera.ui

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import pl.zallatia.camera.R
import pl.zallatia.camera.util.CameraPictureProblemDefinitions
import pl.zallatia.camera.util.photoServices.Histogram
import pl.zallatia.camera.util.photoServices.QualityWarning

internal class LightChangedRunnable(private val activity: CameraActivity, private val light: Int) : Runnable {
    override fun run() {
        var drawable: Drawable? = null
        var warningText: String? = null

        val warningVisibility: Int
        // Both alerts need a strict sign, so at most one of them can be true and the order of the
        // when branches never decides between them.
        val alertOverexposed = light > 0 && Histogram.shouldCheckThresholdOverexposedOfPicture(activity.cameraProperties)
        val alertLowLight = light < 0 && Histogram.shouldCheckThresholdUnderexposureOfPicture(activity.cameraProperties)
        when {
            alertOverexposed -> {
                drawable = activity.resources.getDrawable(R.drawable.ic_overexposed, null)
                warningText = CameraPictureProblemDefinitions.get(QualityWarning.OVEREXPOSED)?.name
                warningVisibility = View.VISIBLE
            }
            alertLowLight -> {
                drawable = activity.resources.getDrawable(R.drawable.ic_low_light, null)
                warningText = CameraPictureProblemDefinitions.get(QualityWarning.LOW_LIGHT)?.name
                warningVisibility = View.VISIBLE
            }
            else -> warningVisibility = View.GONE
        }

        // Text and icon are also written when the warning is hidden; they are then null, which
        // clears any warning left from a previous run. The text can also be null while visible if
        // CameraPictureProblemDefinitions has no entry for the warning.
        activity.findViewById<Label>(R.id.warningTextView).visibility = warningVisibility
        activity.findViewById<ImageView>(R.id.warningIcon).visibility = warningVisibility
        activity.findViewById<Label>(R.id.warningTextView).text = warningText
        activity.findViewById<ImageView>(R.id.warningIcon).foreground = drawable
    }
}
