/*
 * Shows a long toast built from a custom layout: an alert icon tinted with the warning color, a
 * rounded background tinted with the overlay color, and the message in white near the bottom of
 * the screen.
 */
package pl.zallatia.camera.basic.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import pl.zallatia.camera.R
import pl.zallatia.camera.ui.Label

class CameraToast
{
    companion object {
        fun showToast(context: Activity, message: String) {
            // The view work is posted to the UI thread, so callers on any thread can show the
            // toast.
            context.runOnUiThread {
                val inflater = LayoutInflater.from(context)
                val viewGroup: ViewGroup? = context.findViewById(R.id.custom_toast_layout)
                // When the activity has a view with that id, the layout is attached to it and that
                // view is returned; when it has none, the new layout is returned.
                val layout: View =
                    inflater.inflate(R.layout.custom_toast_layout, viewGroup)

                val image = layout.findViewById<ImageView>(R.id.custom_toast_image)
                image.setImageDrawable(ContextCompat.getDrawable(context, android.R.drawable.ic_dialog_alert))
                // MULTIPLY scales each pixel of the icon by the warning color.
                image.drawable.setColorFilter(
                    PorterDuffColorFilter(
                        ContextCompat.getColor(context, R.color.warning),
                        PorterDuff.Mode.MULTIPLY
                    )
                )

                val background: Drawable? = ContextCompat.getDrawable(context, R.drawable.toast_round_background)
                // If the drawable cannot be loaded, background stays null and the layout is left
                // without a background.
                background?.setColorFilter(
                    PorterDuffColorFilter(
                        ContextCompat.getColor(context, R.color.black_overlay),
                        PorterDuff.Mode.MULTIPLY
                    )
                )
                layout.background = background
                val toastText = layout.findViewById<Label>(R.id.custom_toast_message)
                toastText.setTextColor(Color.WHITE)
                toastText.setText(message)
                val toast = Toast(context)
                toast.duration = Toast.LENGTH_LONG
                toast.view = layout
                // The toast sits at the bottom, shifted 200 pixels upward.
                toast.setGravity(Gravity.BOTTOM, 0, 200)
                toast.show()
            }
        }
    }
}
