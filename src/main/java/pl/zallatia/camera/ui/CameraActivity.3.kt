package pl.zallatia.camera.ui

import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Size
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import pl.zallatia.camera.AppRequestReceiver
import pl.zallatia.camera.CameraProperties
import pl.zallatia.camera.ICameraActivity
import pl.zallatia.camera.ICameraData
import pl.zallatia.camera.ICameraFragment
import pl.zallatia.camera.IOnImageParametersListener
import pl.zallatia.camera.R
import pl.zallatia.camera.SensorDataReceiver
import pl.zallatia.camera.basic.ui.ArCameraFragment
import pl.zallatia.camera.basic.ui.CameraFragment
import pl.zallatia.camera.ui.gallery.CameraGalleryView
import pl.zallatia.camera.ui.gallery.CameraImageView
import pl.zallatia.camera.ui.gallery.SceneHelperAdapter
import pl.zallatia.camera.util.BarcodeScanerGoogle
import pl.zallatia.camera.util.CameraDebug
import pl.zallatia.camera.util.Constants
import pl.zallatia.camera.util.IBarcodeScaner
import pl.zallatia.camera.util.MessageUtils
import pl.zallatia.camera.util.PhotoHolder
import pl.zallatia.camera.util.SceneStatus
import pl.zallatia.camera.util.photoServices.IStitchingValidator
import unnamed.FontManager

class CameraActivity : AppCompatActivity(), ICameraActivity,
        ActivityCompat.OnRequestPermissionsResultCallback {
    companion object

    private var _barcodeScaner: IBarcodeScaner? = null
    private var _isTablet = false
    private lateinit var _sensorDataReceiver: SensorDataReceiver
    private var _overlapThread: HandlerThread? = null
    private var _overlapHandler: Handler? = null
    private var _sceneLayoutSelected = true
    private var _suggestedSceneLayout = -1
    private lateinit var _appRequestReceiver: AppRequestReceiver
    private var _imageFilePath: String? = null

    private val _onImageParametersListener: IOnImageParametersListener = OnImageParametersListener(this)

    private var _testMode = false
    private var _topBarHeight = 0f
    private var _topDrawerStartY = 0f
    private var _waitForSignalOnFinishAndBlock = false
    private val _onPhotoChangedListener = OnPhotoChangedListener(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        CameraDebug.logDebug("CameraActivity", "onCreate")

        // The fonts are registered with FontManager before super.onCreate so that views inflated
        // from the layout later in this method can already use them.
        val regular = Typeface.createFromAsset(assets, "fonts/regular.font")
        val semibold = Typeface.createFromAsset(assets, "fonts/semi-bold.font")
        val bold = Typeface.createFromAsset(assets, "fonts/bold.font")
        val italic = Typeface.createFromAsset(assets, "fonts/italic.font")
        FontManager.getInstance()!!.init(regular, semibold, bold, italic)

        super.onCreate(savedInstanceState)
        hideSystemUI(this, false)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        _overlapThread = HandlerThread("OverlapThread")
        _overlapThread!!.start()
        _overlapHandler = Handler(_overlapThread!!.looper)
        MessageUtils.initDefault(resources)

        val extras = intent.extras

        var cameraData: ICameraData? = null
        var model: Uri? = null
        var stitchingValidator: IStitchingValidator? = null
        if (extras != null) {
            val uri = (extras.get(MediaStore.EXTRA_OUTPUT) as Uri?)
            if (uri != null) {
                _imageFilePath = getPath(this, uri)
                PhotoHolder.INSTANCE.setPhotoPath(_imageFilePath)
                CameraDebug.logDebug(
                        "CameraActivity",
                        "imageFilePath= $_imageFilePath"
                )
            }
            // This is the activity's own cameraProperties, because the local of the same name is
            // only declared below. The photo mode and dark mode are set here first and may be
            // overwritten by setupCameraProperties.
            cameraProperties.photoMode = extras.getInt(Constants.EXTRA_CAMERA_PHOTO_MODE)
            cameraProperties.isDarkMode = extras.getBoolean(Constants.EXTRA_CAMERA_IS_DARK_MODE)

            // Every non-empty extras bundle must carry the camera properties, and onCreate throws
            // without them. When there are no extras at all, this check is skipped and the
            // existing properties keep their values.
            if (!extras.containsKey(Constants.EXTRA_CAMERA_PROPERTIES)) {
                throw Exception("Camera properties missing")
            }
            val cameraProperties = extras.getParcelable<Parcelable>(Constants.EXTRA_CAMERA_PROPERTIES) as CameraProperties
            this.cameraProperties.setupCameraProperties(cameraProperties)

            // The scene values from the camera data overwrite those copied from the camera
            // properties, so this block has to stay after setupCameraProperties.
            if (extras.containsKey(Constants.EXTRA_CAMERA_DATA)) {
                cameraData = extras.getParcelable<Parcelable>(Constants.EXTRA_CAMERA_DATA) as ICameraData
                PhotoHolder.INSTANCE.setSceneId(cameraData.sceneId())
                this.cameraProperties.sceneLayout = cameraData.sceneLayout()
                this.cameraProperties.sceneStatus = cameraData.sceneStatus()
                this.cameraProperties.sceneOrientation = CameraProperties.getSceneOrientation(cameraData.pictureOrientation())

                val cameraTranslations = cameraData.cameraTranslations
                if (cameraTranslations != null) {
                    MessageUtils.setCameraTranslations(cameraTranslations)
                }
            }
            // The receiver id is cleared when the extra is missing, so an id from an earlier
            // launch does not stay in the shared PhotoHolder.
            if (extras.containsKey(Constants.EXTRA_RECEIVER_ID)) {
                PhotoHolder.INSTANCE.setReceiverId(extras.getInt(Constants.EXTRA_RECEIVER_ID))
            } else {
                PhotoHolder.INSTANCE.setReceiverId(null)
            }
            if (extras.containsKey(Constants.EXTRA_CAMERA_3D_MODEL_URI)) {
                model = extras.getParcelable<Parcelable>(Constants.EXTRA_CAMERA_3D_MODEL_URI) as Uri
            }
            _testMode = extras.containsKey(Constants.EXTRA_TEST_MODE)
            if (extras.containsKey(Constants.EXTRA_STITCHING_VALIDATOR)) {
                stitchingValidator = extras.getSerializable(Constants.EXTRA_STITCHING_VALIDATOR) as IStitchingValidator?
            }
        } else {
            _testMode = false
        }

        _waitForSignalOnFinishAndBlock = false
        // The theme is chosen only after the extras have set isDarkMode, and before
        // setContentView, so the inflated layout picks it up.
        setTheme(if (cameraProperties.isDarkMode) R.style.DarkCameraTheme else R.style.CameraTheme)

        _isTablet = isTablet(this)
        if (_isTablet) {
            CameraDebug.logDebug("CameraActivity", "device: Tablet")
            setContentView(R.layout.camera_activity_tablet)
        } else {
            CameraDebug.logDebug("CameraActivity", "device: Phone")
            setContentView(R.layout.camera_activity)
        }

        hasPermisions(true)

        findViewById<CameraImageView>(R.id.lastPhotoView)
                .clipToOutline = true
        findViewById<CameraImageView>(R.id.lastPhotoView)
                .setSizes(resources.getDimensionPixelSize(R.dimen.bottom_icon_size), resources.getDimensionPixelSize(R.dimen.thumbnail_margin))

        setShutterDrawable(false)

        setupDefaultPictureProblems()

        loadPreferences()

        PhotoHolder.INSTANCE.setThumbnailWidth(resources.getDimensionPixelSize(R.dimen.thumbnail_size))
        PhotoHolder.INSTANCE.setThumbnailHeight(resources.getDimensionPixelSize(R.dimen.thumbnail_size))
        // Mode 4 is the mode that hosts ArCameraFragment. PhotoHolder is initialized before the
        // camera data is passed to it, and both must come before the photo count and current index
        // are read below.
        PhotoHolder.INSTANCE.initialize(this, cameraProperties, cameraProperties.photoMode == 4, stitchingValidator)
        PhotoHolder.INSTANCE.setCameraData(this, cameraData)
        if (cameraProperties.photoMode == 2) {
            // A new scene with a layout already given applies that layout directly and broadcasts
            // it as selected.
            if (cameraProperties.sceneStatus == SceneStatus.NEW.statusId && cameraProperties.sceneLayout != -1) {
                setSceneHelperMaxRows()
                setSceneLayout()
                _sceneLayoutSelected = true
                sendSceneLayoutBroadcast()
            } else { //get layout based on 1 photo??
                // With no layout given and exactly one existing photo, layout 0 is only suggested.
                // _sceneLayoutSelected stays false until the user confirms it.
                if (PhotoHolder.INSTANCE.currentIndex == null && PhotoHolder.INSTANCE.photosCount() == 1 && cameraProperties.sceneLayout == -1) {
                    _suggestedSceneLayout = 0
                    _sceneLayoutSelected = false
                    setSceneLayout()
                    setSceneHelperMaxRows()
                    val helperLayout = findViewById<HelperLayout>(R.id.helperLayout)
                    helperLayout?.setSuggestedSceneLayout(_suggestedSceneLayout)
                }
            }
        }

        createOrientationEventListener()

        findViewById<HelperLayout>(R.id.helperLayout).cameraProperties = cameraProperties

        _topBarHeight = resources.getDimension(R.dimen.top_bar_height)
        _topDrawerStartY = _topBarHeight
        val settingsDrawer = findViewById<ConstraintLayout>(R.id.settingsDrawer)
        // The settings drawer starts shifted up by the top bar height, so it is hidden above the
        // screen until it is opened.
        settingsDrawer.y = -_topDrawerStartY

        // In mode 4 the preview fills the whole screen with no margins. The bottom panel is pinned
        // to the preview's bottom, start and end edges so it overlays the preview.
        if (cameraProperties.photoMode == 4) {
            val constraintLayoutParams =
                    findViewById<ConstraintLayout>(R.id.previewContainer).layoutParams as ConstraintLayout.LayoutParams
            constraintLayoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT
            constraintLayoutParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT
            constraintLayoutParams.setMargins(0, 0, 0, 0)

            val lp = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)

            lp.bottomToBottom = R.id.previewContainer
            lp.startToStart = R.id.previewContainer
            lp.endToEnd = R.id.previewContainer
            findViewById<ConstraintLayout>(R.id.bottomPanel)
                    .layoutParams = lp

            findViewById<ImageView>(R.id.overlapButton)
                    .visibility = View.INVISIBLE
            findViewById<Label>(R.id.planeDiscoveryTextView).text = MessageUtils.getMessage(31)
            // The cancel button is brought to the front so the full-screen preview does not cover
            // it.
            findViewById<Button>(R.id.cancelButton).bringToFront()
        }

        if (cameraProperties.photoMode == 4) {
            checkIsSupportedDeviceOrFinish(this)
        }

        // The fragment is built on every create, but it is only attached when there is no saved
        // state. After recreation the fragment manager restores the previous fragment, and this
        // new one is discarded.
        val fragment: ICameraFragment = if (cameraProperties.photoMode == 4) {
            (ArCameraFragment().apply {
                modelUri = model
            })
        } else {
            (CameraFragment())
        }

        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.previewContainer, fragment as Fragment)
                    .commit()
        }

        _sensorDataReceiver = SensorDataReceiver(this)
        _sensorDataReceiver.setOnImageParametersListener(_onImageParametersListener)

        findViewById<Button>(R.id.cancelButton).setOnClickListener { onBackPressed() }
        findViewById<ImageView>(R.id.handleButton).setOnClickListener { openOrCloseToDrawer() }
        // The layout toggles between 0 and 2, and any other value switches to 0. It can only
        // change while fewer than 3 photos exist.
        findViewById<Button>(R.id.sceneLayoutView).setOnClickListener {
            closeDrawer()
            if (PhotoHolder.INSTANCE.photosCount() < 3) {
                setupSceneLayout(if (cameraProperties.sceneLayout == 0) 2 else 0)
            }
        }

        findViewById<CameraImageView>(R.id.lastPhotoView).setOnClickListener {
            if (PhotoHolder.INSTANCE.photosCount() > 0) {
                // The gallery does not open while a retake is in progress.
                if (!PhotoHolder.INSTANCE.retake) showGalleryActivity(false)
            }
        }

        if (cameraProperties.photoMode == 2 || cameraProperties.photoMode == 1) {
            val galleryAdapter = SceneHelperAdapter()
            // Photos cannot be added to a scene that is in correction, review or rejected status.
            galleryAdapter.canAddPhotos = !(cameraProperties.sceneStatus == SceneStatus.NEEDS_CORRECTION.statusId || cameraProperties.sceneStatus == SceneStatus.REVIEW.statusId || cameraProperties.sceneStatus == SceneStatus.REJECTED.statusId)
            // Each drawable is mutated so that changes made by the adapter or gallery do not
            // affect other users of the same drawable resource.
            val defaultDrawable = resources.getDrawable(R.drawable.scene_thumbnail, null).mutate()
            galleryAdapter.setDefaultThumbnail(defaultDrawable)
            findViewById<CameraGalleryView>(R.id.sceneHelperView).setReview(true)
            findViewById<CameraGalleryView>(R.id.sceneHelperView).setHeightOneRow(resources.getDimensionPixelSize(R.dimen.scene_helper_view_height_one_row))
            findViewById<CameraGalleryView>(R.id.sceneHelperView).setHeightTwoRows(resources.getDimensionPixelSize(R.dimen.scene_helper_view_height_two_rows))
            findViewById<CameraGalleryView>(R.id.sceneHelperView).setHorizontalPadding(resources.getDimensionPixelSize(R.dimen.scene_helper_view_horizontal_padding))
            findViewById<CameraGalleryView>(R.id.sceneHelperView).setVerticalPadding(resources.getDimensionPixelSize(R.dimen.scene_helper_view_vertical_padding))
            findViewById<CameraGalleryView>(R.id.sceneHelperView).setThumbnailSize(resources.getDimensionPixelSize(R.dimen.scene_helper_view_thumbnail_size))
            findViewById<CameraGalleryView>(R.id.sceneHelperView).setThumbnailMargin(resources.getDimensionPixelSize(R.dimen.scene_helper_view_thumbnail_margin))
            findViewById<CameraGalleryView>(R.id.sceneHelperView).setSelectedThumbnailForeground(resources.getDrawable(R.drawable.scene_thumbnail_selected, null).mutate())
            findViewById<CameraGalleryView>(R.id.sceneHelperView).setReplacePhoto(true)
            findViewById<CameraGalleryView>(R.id.sceneHelperView).setVisibility(View.VISIBLE)
            galleryAdapter.setErrorMTDrawable(
                    resources.getDrawable(R.drawable.ic_scene_error_mt, null).mutate()
            )
            galleryAdapter.setErrorIRDrawable(
                    resources.getDrawable(R.drawable.ic_scene_error_ir, null).mutate()
            )

            if (cameraProperties.photoMode == 2) {
                setSceneHelperMaxRows()

                findViewById<Label>(R.id.wrongOrientationTextView).setText(MessageUtils.getMessage(10))
            } else {
                // Mode 1 keeps the scene helper to a single row. Mode 2 takes its row count from
                // the scene layout.
                findViewById<CameraGalleryView>(R.id.sceneHelperView).setMaxRows(1)
            }

            findViewById<CameraGalleryView>(R.id.sceneHelperView).setGalleryAdapter(galleryAdapter)
        }

        // A long press on an overlap view opens the seek bar for the view itself if it has a
        // foreground. Otherwise it opens the first of top, start, bottom and end that has one.
        // When none has a foreground, the press is not consumed.
        val onLongClickListener = View.OnLongClickListener {
            if (it.foreground != null) {
                showSeekBar(it)
            } else if (findViewById<ImageView>(R.id.overlapTop).foreground != null) {
                showSeekBar(findViewById(R.id.overlapTop))
            } else if (findViewById<ImageView>(R.id.overlapStart).foreground != null) {
                showSeekBar(findViewById(R.id.overlapStart))
            } else if (findViewById<ImageView>(R.id.overlapBottom).foreground != null) {
                showSeekBar(findViewById(R.id.overlapBottom))
            } else if (findViewById<ImageView>(R.id.overlapEnd).foreground != null) {
                showSeekBar(findViewById(R.id.overlapEnd))
            } else {
                return@OnLongClickListener false
            }
            true
        }

        findViewById<ImageView>(R.id.overlapBottom).setOnLongClickListener(onLongClickListener)
        findViewById<ImageView>(R.id.overlapTop).setOnLongClickListener(onLongClickListener)
        findViewById<ImageView>(R.id.overlapStart).setOnLongClickListener(onLongClickListener)
        findViewById<ImageView>(R.id.overlapEnd).setOnLongClickListener(onLongClickListener)

        // The receiver is registered only with LocalBroadcastManager, so only broadcasts sent
        // inside this app process reach it.
        val intentFilter = IntentFilter("pl.zallatia.camera.intent.action.CAMERA_RECEIVER")
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT)
        _appRequestReceiver = AppRequestReceiver()
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(
                    _appRequestReceiver, intentFilter
                )

        PhotoHolder.INSTANCE.addOnPhotoChangedListener(_onPhotoChangedListener)
        PhotoHolder.INSTANCE.addOnActionRequestListener(_onActionRequestListener)

        // onCreated is called after both listeners are registered, so any changes or requests it
        // raises reach this activity.
        PhotoHolder.INSTANCE.onCreated(this)
        if (cameraProperties.photoMode == 3) {
            _barcodeScaner = BarcodeScanerGoogle(applicationContext)
        }
        // Scenes in correction, review or rejected status open the gallery right away with a fixed
        // preview size of 1600 by 1200.
        if (cameraProperties.sceneStatus == SceneStatus.NEEDS_CORRECTION.statusId || cameraProperties.sceneStatus == SceneStatus.REVIEW.statusId || cameraProperties.sceneStatus == SceneStatus.REJECTED.statusId) {
            cameraProperties.previewSize = Size(1600, 1200)
            val reviewActivity = cameraProperties.sceneStatus == SceneStatus.REVIEW.statusId || cameraProperties.sceneStatus == SceneStatus.REJECTED.statusId
            showGalleryActivity(reviewActivity)
            // In review or rejected status this activity only launches the gallery and then
            // finishes. In correction status the camera stays open underneath the gallery.
            if (reviewActivity) {
                finish()
            }
        }
        CameraDebug.logDebug("CameraActivity", "onCreate END")
    }
}
