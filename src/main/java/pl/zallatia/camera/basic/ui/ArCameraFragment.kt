/*
 * Runs an ARCore/Sceneform scene as the camera fragment. The AR session supplies the preview, a
 * tap on a detected plane places one 3D model, and a picture is copied pixel by pixel from the
 * rendered scene. On resume, after the activity confirms permissions, it polls ARCore
 * availability, creates or reuses a session set to the last supported camera config, and starts a
 * background handler thread. Taps that hit no scene node go through a gesture detector to a plane
 * hit test that anchors the model loaded from modelUri. Taking a picture sizes a bitmap from the
 * chosen camera config and the sensor rotation, lets PixelCopy fill it on the background handler,
 * then passes it to PhotoHolder and the controller's listener. onViewCreated must create the
 * controller before any camera call, and createSession must run before createBitmap because it
 * sets imageSize and cameraId.
 */
package pl.zallatia.camera.basic.ui

import android.content.Context
import android.graphics.Bitmap
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.PixelCopy
import android.view.View
import android.widget.Toast

import androidx.annotation.RequiresApi

import com.google.ar.core.ArCoreApk
import com.google.ar.core.Camera
import com.google.ar.core.Config
import com.google.ar.core.Plane
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.google.ar.sceneform.AnchorNode
import com.google.ar.sceneform.FrameTime
import com.google.ar.sceneform.HitTestResult
import com.google.ar.sceneform.Scene
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.rendering.Renderable
import com.google.ar.sceneform.ux.ArFragment
import com.google.ar.sceneform.ux.TransformableNode

import java.io.IOException
import java.util.function.Consumer
import java.util.function.Function

import pl.zallatia.camera.AfterPictureTakenListener
import pl.zallatia.camera.ICameraActivity
import pl.zallatia.camera.ICameraController
import pl.zallatia.camera.ICameraFragment
import pl.zallatia.camera.ICameraSceneView
import pl.zallatia.camera.IOnImageParametersListener
import pl.zallatia.camera.basic.CameraController2
import pl.zallatia.camera.ui.CameraActivity
import pl.zallatia.camera.util.CameraDebug
import pl.zallatia.camera.util.PhotoHolder

class ArCameraFragment : ArFragment(), ICameraFragment {
    companion object {
        private const val TAG = "ArCameraFragment"
    }

    /**
     * Set when initializeARSession runs, so only the first resume that finds AR supported sets up
     * the session and listeners; later resumes just call openCamera.
     */
    private var _sesionInitialized:Boolean = false
    /**
     * The thread and handler exist between openCamera and closeCamera; takePicture passes the
     * handler with !!, so it needs the camera open.
     */
    private var _backgroundThread: HandlerThread? = null
    private var _backgroundHandler: Handler? = null
    /**
     * Created with no looper argument, so it posts to the creating thread's looper; it carries the
     * availability retries, which onPause clears.
     */
    private val _availabilityHandler = Handler()
    /**
     * Assigned in onViewCreated; closeCamera, cameraCount and afterPictureTakenListener need that
     * to have happened first.
     */
    private lateinit var _cameraController: ICameraController

    /**
     * Both come from the camera config chosen in createSession and are read by createBitmap.
     */
    private lateinit var imageSize: Size
    private lateinit var cameraId: String

    private var _onImageParametersListener: IOnImageParametersListener? = null

    var modelUri: Uri? = null
    /**
     * Flips to true on the first placement and blocks any later one; nothing in this class sets it
     * back to false.
     */
    var modelAdded = false
    private lateinit var trackableGestureDetector: GestureDetector

    /**
     * Wraps this fragment as the scene view handed to CameraController2 and returned by
     * getPreviewTextureView.
     */
    private val arCameraSceneView : ICameraSceneView = ArCameraSceneView(this)

    private fun startBackgroundThread(){
        if(CameraDebug.isDebug()) {
            Log.d(TAG, "startBackgroundThread")
        }
        _backgroundThread = HandlerThread("CameraBackground").also { it.start() }
        // HandlerThread.getLooper waits until the started thread has made its looper, so the
        // handler is bound to a live looper.
        _backgroundHandler = Handler(_backgroundThread?.getLooper())
    }

    private fun stopBackgroundThread(){
        if(CameraDebug.isDebug()) {
            Log.d(TAG, "stopBackgroundThread")
        }

        // quitSafely lets messages already queued, such as a pending PixelCopy result, run before
        // join returns; the fields are cleared only if the join is not interrupted.
        _backgroundThread?.quitSafely()
        try {
            _backgroundThread?.join()
            _backgroundThread = null
            _backgroundHandler = null
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    /**
     * No camera device is opened here, because the ARCore session owns the camera; this starts the
     * handler thread and tells the listener.
     */
    override fun openCamera() {
        if(CameraDebug.isDebug()) {
            Log.d(TAG, "openCamera")
        }
        startBackgroundThread()

        _onImageParametersListener?.onCameraOpen()
    }

    override fun closeCamera() {
        if(CameraDebug.isDebug()) {
            Log.d(TAG, "closeCamera")
        }
        _cameraController.closeCamera()

        stopBackgroundThread()
    }

    /**
     * Reports whether the scene view holds a session, independent of openCamera and closeCamera.
     */
    override fun isCameraOpen() = arSceneView.session != null

    override fun cameraCount(): Int {
        return _cameraController.camerasCount()
    }

    @RequiresApi(Build.VERSION_CODES.N)
    override fun takePicture(orientation: Int) {
        if(CameraDebug.isDebug()) {
            Log.d(TAG, "takePicture orientation= $orientation")
        }
        val bitmap = createBitmap(orientation)
        if (bitmap != null) {
            // The shutter sound plays before the copy is requested, so it plays even when the copy
            // does not succeed.
            _cameraController.playShutterSound()

            // PixelCopy scales the scene view's surface into the bitmap's exact size and calls
            // back on the background handler, so the listener runs off the main thread; any result
            // other than SUCCESS stores and reports nothing.
            PixelCopy.request(
                arSceneView!!,
                bitmap,
                { copyResult ->
                    if (copyResult == PixelCopy.SUCCESS) {
                        try {
                            // The photo is stored in PhotoHolder before the listener runs, so the
                            // listener can read it from there.
                            PhotoHolder.INSTANCE.setTakenPhoto(bitmap)
                            _cameraController.afterPictureTakenListener?.afterPictureTaken(bitmap!!)
                        } catch (e: IOException) {
                            if (CameraDebug.isDebug()) Log.d(TAG, "takePicture IOException= $e")
                        }
                    }
                },
                _backgroundHandler!!
            )
        }
    }

    private fun createBitmap(orientation: Int):Bitmap {
        val manager = context!!.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val characteristics: CameraCharacteristics = manager.getCameraCharacteristics(cameraId)
        val sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)!!
        // Round device orientation to a multiple of 90
        val rotatedImageOrientation = (sensorOrientation + CameraController2.ORIENTATIONS[orientation / 90] + 270) % 360
        val targetBitmapWidth: Int
        val targetBitmapHeight: Int
        // For imageSize 1920x1080 and a rotation of 90 or 270 the bitmap becomes 1080x1920; for 0
        // or 180 it stays 1920x1080.
        if (rotatedImageOrientation == 90 || rotatedImageOrientation == 270) {
            targetBitmapWidth = imageSize.height
            targetBitmapHeight = imageSize.width
        } else {
            targetBitmapWidth = imageSize.width
            targetBitmapHeight = imageSize.height
        }
        return Bitmap.createBitmap(targetBitmapWidth, targetBitmapHeight, Bitmap.Config.ARGB_8888)
    }
    
    override fun getPreviewTextureView()  = arCameraSceneView
    override fun setOnImageParametersListener(onImageParametersListener: IOnImageParametersListener){
        _onImageParametersListener = onImageParametersListener
    }
    /**
     * The getter throws if the controller has no listener yet.
     */
    override var afterPictureTakenListener: AfterPictureTakenListener
        get() = _cameraController.afterPictureTakenListener!!
        set(value) {
            _cameraController.afterPictureTakenListener = value
        }

    override fun onPause() {
        if(CameraDebug.isDebug()) {
            Log.d(TAG, "onPause")
        }
        closeCamera()
        // A pending AR availability check stops; onResume starts it again
        _availabilityHandler.removeCallbacksAndMessages(null)
        super.onPause()
    }

    override fun onResume() {
        if(CameraDebug.isDebug()) {
            Log.d(TAG, "onResume")
        }
        super.onResume()
        // super.onResume runs first; without permissions neither the AR setup nor openCamera runs,
        // so no handler thread exists.
        if(!(activity as CameraActivity).hasPermisions(false))
            return

        if(!_sesionInitialized)
            initializeAR()

        openCamera()
    }

    override fun setImageFilePath(path: String?){
    }

    override fun switchCamera() {
    }

    override fun onPictureTaken(uri: Uri) {
    }

    override fun changeFlashMode() {
    }

    /**
     * ArFrame.hitTest and PixelCopy both sit behind this API guard.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    private fun onSingleTap(tap: MotionEvent?) {
        val frame = arSceneView.arFrame
        // A tap is ignored once a model is placed, before the scene has a frame, or while the
        // camera is not tracking.
        if (modelAdded == false && frame != null && tap != null) {

            val camera: Camera = frame.getCamera()
            if (camera.getTrackingState() !== TrackingState.TRACKING) {
                return
            }

            // ARCore returns hits sorted nearest first, so the model goes on the closest plane
            // hit.
            val hits = frame.hitTest(tap)
            for (hit in hits) {
                val trackable = hit.trackable

                // isPoseInPolygon keeps only hits inside the plane's detected boundary, not
                // anywhere on its infinite extension.
                if (trackable is Plane && trackable.isPoseInPolygon(hit.hitPose)) {

                    // Set before the asynchronous load, so a second tap during loading places
                    // nothing; it stays true even if loading fails.
                    modelAdded = true

                    val session = this.arSceneView.session
                    val node = TransformableNode(transformationSystem)

                    //Make object placement in live frames
                    val liveCameraAnchor = session!!.createAnchor(hit.hitPose)
                    val anchorNode = AnchorNode(liveCameraAnchor)
                    node.setParent(anchorNode)

                    //Set 3d model
                    val builder = ModelRenderable.builder().setSource(context, modelUri)
                    // The load is asynchronous; thenAccept attaches the model when it finishes,
                    // and exceptionally shows a toast and returns null so the future completes.
                    builder.build()
                        .thenAccept(
                            Consumer { modelRenderable: ModelRenderable ->
                                addNodeToScene(anchorNode, modelRenderable)
                            })
                        .exceptionally(
                            Function{ throwable: Throwable? ->
                                Toast.makeText(
                                    context,
                                    "Could not fetch model from $modelUri",
                                    Toast.LENGTH_SHORT
                                ).show()
                                null
                            })
                    // One model per tap, on the first plane hit
                    break
                }
            }
        }
    }

    /**
     * Builds the transformable node that holds the model, hangs it under the anchor node and adds
     * the anchor to the scene; select makes the node the one that drag, pinch and twist gestures
     * move.
     */
    private fun addNodeToScene(anchorNode: AnchorNode, modelRenderable: Renderable) {
        val node = TransformableNode(transformationSystem)
        node.renderable = modelRenderable
        node.setParent(anchorNode)
        arSceneView.scene.addChild(anchorNode)
        node.select()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Gives the controller the activity and the scene view wrapper; later camera calls go
        // through it.
        _cameraController = CameraController2(activity as ICameraActivity, arCameraSceneView)
    }

    private fun initializeAR(){
        CameraDebug.logDebug(TAG, "initializeAR")
        // checkAvailability can answer with a transient state while ARCore is still being queried;
        // if AR is unsupported, nothing is set up and no session exists.
        val availability = ArCoreApk.getInstance().checkAvailability(context)
        if (availability.isTransient) {
            // Re-query at 5Hz while we check compatibility.
            _availabilityHandler.postDelayed({ initializeAR() }, 200)
        } else if (availability.isSupported) {
            initializeARSession()
        }
    }

    private fun initializeARSession(){
        CameraDebug.logDebug(TAG, "initializeARSession")
        _sesionInitialized = true
        val sesion = this.arSceneView.session
        if(sesion !=  null) {
            CameraDebug.logDebug(TAG, "session=" + sesion.toString())
        }
        createSession()

        // Hides the plane-discovery hint and removes its instruction view.
        planeDiscoveryController.hide()
        planeDiscoveryController.setInstructionView(null)

        val scene = arSceneView.scene

        // The peek listener sees every touch before scene nodes do, which lets handleOnTouch send
        // empty-space taps to the detector.
        scene.addOnPeekTouchListener(
            Scene.OnPeekTouchListener { hitTestResult, motionEvent ->
                handleOnTouch(
                    hitTestResult,
                    motionEvent
                )
            })
        trackableGestureDetector =
            GestureDetector(
                context,
                object : GestureDetector.SimpleOnGestureListener() {
                    override fun onSingleTapUp(e: MotionEvent): Boolean {
                        onSingleTap(e)
                        return true
                    }

                    // Returning true from onDown keeps GestureDetector tracking the gesture, which
                    // it needs in order to report onSingleTapUp.
                    override fun onDown(e: MotionEvent): Boolean {
                        return true
                    }
                })

        // Forwards frames to the fragment's onUpdate only when a frame exists and the camera is
        // tracking.
        scene.addOnUpdateListener(object : Scene.OnUpdateListener {
            override fun onUpdate(frameTime: FrameTime?) {
                val frame = this@ArCameraFragment.arSceneView.arFrame
                if (frame == null) {
                    return
                } else {
                    val camera: Camera = frame.getCamera()

                    if (camera.getTrackingState() !== TrackingState.TRACKING) {
                        return
                    }
                }
                this@ArCameraFragment.onUpdate(frameTime)
            }
        })
    }

    private fun createSession(){
        CameraDebug.logDebug(TAG, "createSession")
        // A session already on the scene view is reconfigured; only a new one is set up on the
        // view at the end.
        val is_new_session = this.arSceneView.session == null
        val session: Session = if(is_new_session )Session(this.context) else this.arSceneView.session!!

        val config = Config(session)
        // getConfig copies the session's current settings into config, so settings not changed
        // below keep their values.
        session.getConfig(config)

        //Set camera configuration
        val cameraConfigs = session.supportedCameraConfigs
        for(cameraConfig in cameraConfigs){
            Log.d(
                TAG, "cameraConfig"
                    + " cameraId= " + cameraConfig.cameraId
                    + " textureSize= " + cameraConfig.textureSize
                    + " imageSize= " + cameraConfig.imageSize
                    + " facingDirection= " + cameraConfig.facingDirection
            )
        }
        // The last config ARCore lists is chosen; an empty list would throw here.
        val currentCameraconfig = cameraConfigs[cameraConfigs.lastIndex]
        this.imageSize = currentCameraconfig.imageSize
        this.cameraId = currentCameraconfig.cameraId
        session.cameraConfig = currentCameraconfig

        config.focusMode = (Config.FocusMode.AUTO)
        // With LATEST_CAMERA_IMAGE, update returns without waiting for a new camera image, so the
        // same frame can come back more than once.
        config.updateMode = (Config.UpdateMode.LATEST_CAMERA_IMAGE)
        // Only horizontal planes are found, so the Plane hits in onSingleTap are always
        // horizontal.
        config.planeFindingMode = (Config.PlaneFindingMode.HORIZONTAL)

        session.configure(config)

        if(is_new_session) {
            CameraDebug.logDebug(TAG, "new Session")
            this.arSceneView.setupSession(session)
        }
    }

    private fun handleOnTouch(hitTestResult: HitTestResult, motionEvent: MotionEvent){
        // Let the fragment handle the touch; touches that hit no node go to the tap detector
        onPeekTouch(hitTestResult, motionEvent)
        // A touch on an existing node is left to Sceneform's node handling, so moving a placed
        // model never places a new one.
        if (hitTestResult.node != null) {
            return
        }
        trackableGestureDetector.onTouchEvent(motionEvent)
    }
}
