/*
 * Shows a full-screen dialog with four buttons, each calling one listener method and then
 * dismissing. newInstance stores the options in fields, and onViewCreated applies them. The two
 * setters can enable or disable finish-and-block and quit-and-reject before the view exists or
 * while it is shown. The camera properties choose the style and the text of the finish button.
 */
package pl.zallatia.camera.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import pl.zallatia.camera.CameraProperties
import pl.zallatia.camera.R
import pl.zallatia.camera.util.CameraTranslations
import pl.zallatia.camera.util.MessageUtils

/**
 * The scene's finish choices: finish and block, complete later, quit and reject, or cancel. Like
 * CancelDialog it is closed only through its buttons and turned with the device.
 */
class SceneFinishDialog : DialogFragment() {
    private var _listener: SceneFinishOptionListener? = null
    private var _orientation = 0
    /**
     * Both default to enabled; quit-and-reject changes only through its setter.
     */
    private var _canFinishAndBlock = true
    private var _canQuitAndReject = true
    private var _cameraProperties: CameraProperties? = null

    companion object {
        fun newInstance(orientation: Int, canFinishAndBlock: Boolean, listener: SceneFinishOptionListener, cameraProperties: CameraProperties): SceneFinishDialog {
            val dialog = SceneFinishDialog()
            dialog._orientation = orientation
            dialog._canFinishAndBlock = canFinishAndBlock
            dialog._listener = listener
            dialog._cameraProperties = cameraProperties
            return dialog
        }
    }

    /**
     * Stores the value for onViewCreated and, if the view already exists, updates the button at
     * once; before that, view is null and only the field changes.
     */
    fun setCanFinishAndBlock(canFinishAndBlock: Boolean) {
        _canFinishAndBlock = canFinishAndBlock
        view?.findViewById<View>(R.id.finishAndBlockButton)?.isEnabled = canFinishAndBlock
    }

    fun setCanQuitAndReject(canQuitAndReject: Boolean) {
        _canQuitAndReject = canQuitAndReject
        view?.findViewById<View>(R.id.quitAndRejectButton)?.isEnabled = canQuitAndReject
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null cameraProperties gives the light style.
        setStyle(
            STYLE_NORMAL,
            if (_cameraProperties?.isDarkMode == true) R.style.DarkCameraFullScreenDialogStyle else R.style.CameraFullScreenDialogStyle
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        hideSystemUI(false)
        dialog!!.setCanceledOnTouchOutside(false)
        isCancelable = false
        return inflater.inflate(R.layout.scene_finish_dialog, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Rotates the whole content by the stored degrees.
        view.rotation = _orientation.toFloat()
        view.findViewById<TextView>(R.id.dialogTitle).text = MessageUtils.getMessage(CameraTranslations.FINISH_DIALOG_TITLE)
        // A multi-photo scene shows its outcome once it is finished.
        val finishText = if (_cameraProperties?.sceneVariant == CameraProperties.SCENE_VARIANT_MULTI_PHOTO) CameraTranslations.FINISH_DIALOG_FINISH_AND_SHOW_OUTCOME else CameraTranslations.FINISH_DIALOG_FINISH_AND_BLOCK
        setupButton(view, R.id.finishAndBlockButton, finishText) { onFinishAndBlock() }
        setupButton(view, R.id.completeLaterButton, CameraTranslations.FINISH_DIALOG_COMPLETE_LATER) { onCompleteLater() }
        setupButton(view, R.id.quitAndRejectButton, CameraTranslations.FINISH_DIALOG_QUIT_AND_REJECT_AUDIT) { onQuitAndReject() }
        setupButton(view, R.id.cancelButton, CameraTranslations.FINISH_DIALOG_CANCEL) { onCancel() }
        // Applies the stored flags after the buttons are wired, so values set before the view
        // existed take effect.
        setCanFinishAndBlock(_canFinishAndBlock)
        setCanQuitAndReject(_canQuitAndReject)
    }

    /**
     * action is an extension lambda on the listener, so each call passes just one listener method;
     * with a null listener the button only dismisses.
     */
    private fun setupButton(view: View, id: Int, messageId: Int, action: SceneFinishOptionListener.() -> Unit) {
        val button = view.findViewById<TextView>(id)
        button.text = MessageUtils.getMessage(messageId)
        button.setOnClickListener {
            // The chosen option reaches the listener before the dialog is dismissed.
            _listener?.action()
            dismiss()
        }
    }

    /**
     * Each method matches one button, cancel included.
     */
    interface SceneFinishOptionListener {
        fun onFinishAndBlock()
        fun onCompleteLater()
        fun onQuitAndReject()
        fun onCancel()
    }
}
