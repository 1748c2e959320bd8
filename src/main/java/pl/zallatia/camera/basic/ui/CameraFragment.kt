/*
 * Shows a camera preview in a texture view and drives an ICameraController from the fragment
 * lifecycle: onResume opens the camera, onPause closes it. onViewCreated must run first, because
 * it sets the lateinit view and controller that every other member reads. An open either runs from
 * a delayed post when the surface already exists, or waits for the surface listener. Each open
 * runs camera work on a new HandlerThread, which closeCamera stops after the controller is closed.
 * switchCamera and changeFlashMode update the controller between a full close and reopen.
 */
package pl.zallatia.camera.basic.ui

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import pl.zallatia.camera.AfterPictureTakenListener
import pl.zallatia.camera.ICameraActivity
import pl.zallatia.camera.ICameraController
import pl.zallatia.camera.ICameraFragment
import pl.zallatia.camera.ICameraSceneView
import pl.zallatia.camera.IOnImageParametersListener
import pl.zallatia.camera.R
import pl.zallatia.camera.basic.CameraController2
import pl.zallatia.camera.util.CameraDebug
import pl.zallatia.camera.util.PhotoHolder

class CameraFragment : Fragment(), ICameraFragment {
    /**
     * Set once in onViewCreated; any member reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var cameraController: ICameraController

    private lateinit var _previewTextureView: AutoFitTextureView

    /**
     * Created on each open and set back to null only after a successful join; the surface
     * callbacks take a null handler to mean no camera work should start.
     */
    private var backgroundThread: HandlerThread? = null
    private var backgroundHandler: Handler? = null
    /**
     * Bound to the looper of the thread that constructs the fragment and used only for the delayed
     * open, so closeCamera can cancel it.
     */
    private val openHandler = Handler()

    private var imageFilePath: String? = null

    private var onImageParametersListener: IOnImageParametersListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.camera_fragment, container, false)
    }

    override fun onPictureTaken(uri: Uri) {

    }

    /**
     * Delegates to the controller; the getter throws NullPointerException when the controller
     * holds no listener yet.
     */
    override var afterPictureTakenListener: AfterPictureTakenListener
        get() = cameraController.afterPictureTakenListener!!
        set(value) {
            cameraController.afterPictureTakenListener = value
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        _previewTextureView = view.findViewById(R.id.previewWindow)

        // The host activity must implement ICameraActivity, otherwise this cast throws
        // ClassCastException.
        cameraController = CameraController2(
            activity as ICameraActivity, _previewTextureView as ICameraSceneView
        )
    }

    /**
     * Checks every camera through a separate controller; for example, two cameras where index 1
     * fails allowCamera2Support give false, and zero cameras also give false.
     */
    @Throws(CameraAccessException::class)
    private fun supportsCamera2(): Boolean {
        val controller = CameraController2(
            activity as ICameraActivity, _previewTextureView as ICameraSceneView
        )

        val camera_count: Int = controller.camerasCount()
        var supports_camera2 = true
        if (camera_count == 0) {
            CameraDebug.logDebug(TAG, "Camera2 reports 0 cameras")
            supports_camera2 = false
        }

        // The range is empty when the count is 0, and the loop breaks after the first camera that
        // fails.
        for (i in 0..<camera_count) {
            if (!supports_camera2)
                break

            if (
                !controller.allowCamera2Support(i)
            )
            {
                CameraDebug.logDebug(TAG, "camera $i doesn't have limited or full support for Camera2 API")
                supports_camera2 = false
            }
        }

        CameraDebug.logDebug(TAG, "supports_camera2? $supports_camera2")

        return supports_camera2
    }

    override fun openCamera() {
        if (CameraDebug.isDebug())
            Log.d(TAG, "openCamera")

        // When the surface already exists, no availability callback will fire, so the open is
        // posted from here. It runs 500 ms later on the main thread unless closeCamera comes
        // first, and it uses the view's current size.
        if (_previewTextureView.isAvailable)
        {
            openHandler.postDelayed({
                startBackgroundThread()
                if (cameraController.openCamera(
                        Size(_previewTextureView.width, _previewTextureView.height),
                        true,
                        backgroundHandler!!)) {
                    onImageParametersListener?.onCameraOpen()
                }
            }, 500)
        }
        else
        {
            // The thread starts now so backgroundHandler is non-null when
            // onSurfaceTextureAvailable fires; that callback then opens with the surface's
            // reported size.
            startBackgroundThread()
            _previewTextureView.setSurfaceTextureListener(surfaceTextureListener)
        }
    }

    override fun closeCamera() {
        if (CameraDebug.isDebug())
            Log.d(TAG, "closeCamera")

        // The controller is closed before the thread stops, so that camera work queued on its
        // handler can still run while quitSafely drains it. An open still posted is dropped.
        openHandler.removeCallbacksAndMessages(null)
        cameraController.closeCamera()
        stopBackgroundThread()
    }

    override fun switchCamera() {
        if (CameraDebug.isDebug())
            Log.d(TAG, "switchCamera")

        // The camera is closed before the controller switches, and openCamera then opens the newly
        // selected one.
        closeCamera()
        cameraController.switchCamera()
        openCamera()
    }

    override fun changeFlashMode() {
        if (CameraDebug.isDebug())
            Log.d(TAG, "changeFlashMode")
        // The mode changes before the close and reopen, so the reopened camera uses the new mode.
        cameraController.changeFlashMode()
        closeCamera()
        openCamera()
    }

    override fun isCameraOpen(): Boolean {
        return cameraController.isCameraOpen()
    }

    override fun cameraCount(): Int {
        return cameraController.camerasCount()
    }

    override fun getPreviewTextureView(): ICameraSceneView {
        return _previewTextureView as ICameraSceneView
    }

    override fun takePicture(orientation: Int) {
        if (CameraDebug.isDebug())
            Log.d(TAG, "takePicture orientation= $orientation")

        cameraController.takePicture(orientation)
    }

    override fun onResume() {
        if (CameraDebug.isDebug())
            Log.d(TAG, "onResume")

        super.onResume()

        // While PhotoHolder's finishFromGallery flag is set, resuming leaves the camera closed.
        if (!PhotoHolder.INSTANCE.finishFromGallery)
            openCamera()
    }

    override fun onPause() {
        if (CameraDebug.isDebug()) {
            Log.d(TAG, "onPause")
        }

        // Closed before super.onPause so the camera and its thread stop while the fragment is
        // still in its resumed state.
        closeCamera()
        super.onPause()
    }

    override fun setImageFilePath(imageFilePath: String?) {
        this.imageFilePath = imageFilePath
    }

    override fun setOnImageParametersListener(listener: IOnImageParametersListener) {
        onImageParametersListener = listener
        // Kept in both places: the fragment reports camera opens and preview size changes, and the
        // controller gets the same listener.
        cameraController.onImageParametersListener = listener
    }

    private fun startBackgroundThread() {
        if (CameraDebug.isDebug())
            Log.d(TAG, "startBackgroundThread")
        // Its looper backs the handler that the controller uses for camera work.
        backgroundThread = HandlerThread("CameraBackground")
        backgroundThread!!.start()
        backgroundHandler = Handler(backgroundThread!!.looper)
    }

    private fun stopBackgroundThread() {
        if (CameraDebug.isDebug())
            Log.d(TAG, "stopBackgroundThread")

        if (backgroundThread != null) {
            // quitSafely lets messages that are already due finish before the looper exits; join
            // then waits for the thread to end.
            backgroundThread!!.quitSafely()
        }

        try {
            if (backgroundThread != null) {
                backgroundThread!!.join()
            }

            // Reached only when join returns; if it is interrupted, both fields keep their old
            // values.
            backgroundThread = null
            backgroundHandler = null
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    private val surfaceTextureListener: TextureView.SurfaceTextureListener =
        object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                if (CameraDebug.isDebug()) Log.d(TAG, "onSurfaceTextureAvailable" + " width= " + width + " height= " + height)

                // A null handler means the camera was closed before the surface became ready, so
                // no open starts.
                if (backgroundHandler != null) {
                    if (cameraController.openCamera(Size(width, height), false, backgroundHandler!!))
                        onImageParametersListener?.onCameraOpen()
                }
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                if (CameraDebug.isDebug()) Log.d(TAG, "onSurfaceTextureSizeChanged" + " width= " + width + " height= " + height)

                // Size changes are passed on only while a background thread exists.
                if (backgroundHandler != null) {
                    cameraController.onPreviewSizeChanged(width, height)
                    onImageParametersListener?.onPreviewSizeChanged()
                }

            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                if (CameraDebug.isDebug())
                    Log.d(TAG, "onSurfaceTextureDestroyed")

                // Returning true lets the TextureView release the SurfaceTexture after this call.
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

            }
        }

    companion object {
        private const val TAG = "CameraFragment"
    }
}
