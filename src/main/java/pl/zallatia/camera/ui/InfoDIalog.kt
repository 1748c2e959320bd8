/*
 * Shows a full-screen dialog with one button, set up from values that newInstance stores in plain
 * fields. onCreate picks the style from the dark-mode flag. onCreateView blocks closing by back
 * press or outside tap. onViewCreated rotates the content by the given orientation and fills in
 * the texts.
 */
package pl.zallatia.camera.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import pl.zallatia.camera.R
import pl.zallatia.camera.util.CameraTranslations
import pl.zallatia.camera.util.MessageUtils

/**
 * A message with one button (OK unless another text is given); the button runs the listener and
 * closes the dialog. Like CancelDialog it is turned with the device.
 */
class InfoDIalog : DialogFragment() {
    /**
     * Degrees, applied as the root view's rotation.
     */
    private var _orientation = 0
    private var _message: String? = null
    private var _buttonText: String? = null
    private var _onOk: View.OnClickListener? = null
    private var _isDarkMode = false

    companion object {
        fun newInstance(orientation: Int, message: String?, onOk: View.OnClickListener?, darkMode: Boolean, buttonText: String? = null): InfoDIalog {
            val dialog = InfoDIalog()
            dialog._orientation = orientation
            dialog._message = message
            dialog._onOk = onOk
            dialog._isDarkMode = darkMode
            dialog._buttonText = buttonText
            return dialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, if (_isDarkMode) R.style.DarkCameraFullScreenDialogStyle else R.style.CameraFullScreenDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        hideSystemUI(false)
        // The dialog already exists here because DialogFragment creates it before onCreateView;
        // with both settings, the button is the only way to close it.
        dialog!!.setCanceledOnTouchOutside(false)
        isCancelable = false
        return inflater.inflate(R.layout.info_dialog, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.rotation = _orientation.toFloat()
        view.findViewById<TextView>(R.id.dialogMessage).text = _message
        val okButton = view.findViewById<TextView>(R.id.okButton)
        // A null buttonText falls back to the translated OK.
        okButton.text = _buttonText ?: MessageUtils.getMessage(CameraTranslations.OK)
        okButton.setOnClickListener {
            // The listener runs before dismiss; when it is null, the button only closes the
            // dialog.
            _onOk?.onClick(it)
            dismiss()
        }
    }
}
