/*
 * Shows a message dialog whose only button finishes the whole host activity. The message is kept
 * in the fragment arguments, so it survives the fragment being recreated.
 */
package pl.zallatia.camera.ui

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import pl.zallatia.camera.util.CameraTranslations
import pl.zallatia.camera.util.MessageUtils

/**
 * Shows a camera error; its OK closes the camera.
 */
class ErrorDialog : DialogFragment() {
    companion object {
        private const val ARG_MESSAGE = "message"

        fun newInstance(message: String): ErrorDialog =
            ErrorDialog().apply { arguments = Bundle().apply { putString(ARG_MESSAGE, message) } }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back presses and outside taps can't dismiss it, so OK is the only way out.
        isCancelable = false
        return AlertDialog.Builder(requireActivity())
            .setMessage(requireArguments().getString(ARG_MESSAGE))
            .setPositiveButton(MessageUtils.getMessage(CameraTranslations.OK, "OK")) { _, _ -> requireActivity().finish() }
            .create()
    }
}
