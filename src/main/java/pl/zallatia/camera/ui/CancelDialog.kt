/*
 * Shows a yes/no confirmation dialog that can be closed only through its two buttons, with title,
 * message and button texts looked up through MessageUtils. The fields are set only in newInstance;
 * onCreate then picks the style from them and onViewCreated applies the rotation. Each button
 * calls the matching listener method first and then dismisses the dialog. A null listener just
 * means the dialog closes without reporting.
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

class CancelDialog : DialogFragment() {
    private var _cancelDialogOptionListener: CancelDialogOptionListener? = null
    /**
     * Rotation in degrees applied to the whole inflated view, so the content follows the device
     * orientation; for example, 90 turns it a quarter turn clockwise.
     */
    private var _orientation = 0
    private var _isDarkMode = false

    companion object {
        fun newInstance(orientation: Int, cancelDialogOptionListener: CancelDialogOptionListener, darkMode: Boolean): CancelDialog {
            val dialog = CancelDialog()
            dialog._orientation = orientation
            dialog._cancelDialogOptionListener = cancelDialogOptionListener
            dialog._isDarkMode = darkMode
            return dialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is set here, before the Dialog is built, because setStyle has no effect once
        // the dialog exists.
        setStyle(
            STYLE_NORMAL,
            if (_isDarkMode) R.style.DarkCameraFullScreenDialogStyle else R.style.CameraFullScreenDialogStyle
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        hideSystemUI(false)
        // Touches outside, the back key and the fragment's own cancel flag are all blocked, so the
        // two buttons are the only way out.
        dialog!!.setCanceledOnTouchOutside(false)
        dialog!!.setCancelable(false)
        isCancelable = false
        return inflater.inflate(R.layout.cancel_dialog, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.rotation = _orientation.toFloat()
        val btnAccept = view.findViewById<View>(R.id.acceptButton) as TextView
        val btnCancel = view.findViewById<View>(R.id.cancelButton) as TextView
        val dialogMessage = view.findViewById<View>(R.id.dialogMessage) as TextView
        val dialogTitle = view.findViewById<View>(R.id.dialogTitle) as TextView
        dialogTitle.text = MessageUtils.getMessage(CameraTranslations.CANCEL_DIALOG_TITLE)
        dialogMessage.text = MessageUtils.getMessage(CameraTranslations.CANCEL_DIALOG_MESSAGE)
        btnCancel.text = MessageUtils.getMessage(CameraTranslations.NO)
        btnAccept.text = MessageUtils.getMessage(CameraTranslations.YES)
        btnCancel.setOnClickListener {
            _cancelDialogOptionListener?.onCancel()
            dismiss()
        }
        btnAccept.setOnClickListener {
            _cancelDialogOptionListener?.onAccept()
            dismiss()
        }
    }

    interface CancelDialogOptionListener {
        fun onCancel()
        fun onAccept()
    }
}
