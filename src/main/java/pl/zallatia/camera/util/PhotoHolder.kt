/*
 * Keeps, as one process-wide instance, the photos of the current capture session, and coordinates
 * saving, deleting and quality-checking them. initialize stores the camera properties, derives the
 * validation bit mask and starts two HandlerThreads. It must run before setCameraData, addPhoto
 * and the status methods, which read those properties with !!, and clear stops the threads and
 * drops the session state. A new picture enters through addAndAnalizePhoto: the photo-add thread
 * saves it via addPhoto and queues it, then the analysis thread takes queued photos one at a time,
 * 500 ms apart, and writes the resulting problems and status back. Changes reach the UI through
 * IOnPhotoChangedListener callbacks, while IOnActionRequestListener calls and local broadcasts
 * carry requests outward.
 */
package pl.zallatia.camera.util

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.HandlerThread
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.util.Log
import android.util.Size

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.io.File
import java.util.ArrayDeque

import pl.zallatia.camera.CameraProperties
import pl.zallatia.camera.CameraService
import pl.zallatia.camera.ICameraData
import pl.zallatia.camera.OnPhotoTaken
import pl.zallatia.camera.OverlapPhotos
import pl.zallatia.camera.basic.CameraData
import pl.zallatia.camera.ui.gallery.IOnActionRequestListener
import pl.zallatia.camera.ui.gallery.IOnPhotoChangedListener
import pl.zallatia.camera.util.photoServices.Histogram
import pl.zallatia.camera.util.photoServices.IStitchingValidator
import pl.zallatia.camera.util.photoServices.PhotoProblems
import pl.zallatia.camera.util.photoServices.PhotoQualityManager
import pl.zallatia.camera.util.photoServices.QualityWarning

/**
 * The private constructor and the nested Holder object make INSTANCE the only instance, and its
 * fields live as long as the process, so clear is what resets them between sessions.
 */
class PhotoHolder private constructor() {
    private object Holder { val INSTANCE = PhotoHolder() }

    companion object {
        var TAG: String = "PhotoHolder"
            private set

        /**
         * INSTANCE is resolved lazily from Holder, so the instance is built on first access under
         * the lazy delegate's default synchronized mode.
         */
        val INSTANCE: PhotoHolder by lazy { Holder.INSTANCE }
    }

    /**
     * Assigned only in initialize; its resources are handed to the PhotoQualityManager built
     * there.
     */
    private lateinit var _context: Context
    private var _cameraData: ICameraData? = null

    private var _cameraProperties: CameraProperties? = null

    /**
     * photoDirectoryName comes from the camera data and names the folder for scene photos, and for
     * single-mode photos when photoPath is null. photoPath, when set, is used directly as the file
     * path in single mode and as the directory in multi mode.
     */
    var photoDirectoryName: String? = null
    var photoPath: String? = null
    /**
     * Target size for the thumbnails created in addPhoto and decoded in setCameraData; both stay 0
     * until a caller sets them.
     */
    var thumbnailWidth: Int = 0
    var thumbnailHeight: Int = 0
    /**
     * _takenPhoto is the last capture handed to setTakenPhoto; _previousTakenPhoto holds the one
     * before it, so clearTakenPhoto can recycle it one call later.
     */
    private var _takenPhoto: Bitmap? = null
    private var _previousTakenPhoto: Bitmap? = null
    private var _takenPhotoExifAttributes: Map<String, String>? = null
    /**
     * When non-null, this is the index of the photo being retaken. addPhoto replaces that entry
     * instead of appending, and lastThumbnail, lastPhotoFile and getOverlapPhotos work from it.
     */
    var currentIndex: Int? = null
    var retake: Boolean = false
    private var _onPhotoTaken: OnPhotoTaken? = null
    private var _receiverId: Int? = null
    var sceneId: Int = 0
    var finishFromGallery: Boolean = false
    /**
     * Set by onAuditResultsReceived and onDetectionError, and passed to listeners with the audit
     * results.
     */
    var hasResultPicture: Boolean = false

    /**
     * Photo entries ordered by index. The caller's thread, the photo-add thread and the analysis
     * thread all read it, and addPhoto, the delete methods and the status methods write it.
     */
    private var _photos: PhotoDataCollection = PhotoDataCollection()

    private val _imageSaver: ImageSaver = ImageSaver()
    private val _exifService: ExifService = ExifService()

    private var _onPhotoChangedListenerCollection: ArrayList<IOnPhotoChangedListener> = ArrayList<IOnPhotoChangedListener>()
    private var _onActionRequestCollection: ArrayList<IOnActionRequestListener> = ArrayList<IOnActionRequestListener>()

    // most recent pictures kept in memory for the overlap previews
    private var _lastPictures = ArrayDeque<Bitmap>()

    private lateinit var _photoQualityManager: PhotoQualityManager
    /**
     * Index of the first photo in ERROR status, written by getAnyPhotoStatusId; it stays -1 until
     * such a photo is found.
     */
    private var _firstErrorPhotoIndex: Int = -1
    /**
     * Cached result of getStitchingErrorPhotoIndex, refreshed after each analysis;
     * addAndAnalizePhoto reads it to decide whether a new photo may be analysed now or must wait.
     */
    private var _stitchingErrorPhotoIndex: Int = -1

    // bit flags: 1 = exposure/blur checks, 2 = checks against neighbouring photos
    private var _photoValidationMode: Int = PhotoQualityManager.NONE

    /**
     * Runs _photoAnalyzeRunnable. The handler is null before initialize and after clear, which
     * makes checkPhotos do nothing.
     */
    private var _backgroundThread: HandlerThread? = null
    private var _backgroundHandler: Handler? = null

    /**
     * A single serial thread for addAndAnalizePhoto and deleteIncorrectPhoto, so adds and removals
     * run in the order they were posted.
     */
    private var _photoAddThread: HandlerThread? = null
    private var _photoAddHandler: Handler? = null

    /**
     * _photosQueue holds photos ready for analysis, head first; _waitPhotosQueue holds those held
     * back behind a stitching error. Both rely on TakenPhotoData equality, so each index appears
     * at most once per queue.
     */
    private val _photosQueue = ArrayDeque<TakenPhotoData>()
    private val _waitPhotosQueue = ArrayDeque<TakenPhotoData>()

    /**
     * True while either queue holds a photo. A photo still being saved on the add thread is not
     * counted until it has been queued.
     */
    fun hasPhotosInQueue(): Boolean = !_photosQueue.isEmpty() || !_waitPhotosQueue.isEmpty()

    /**
     * Rebuilds the photo list from the given camera data, decoding each thumbnail at
     * thumbnailWidth by thumbnailHeight from its thumbnail file or, when there is none, from the
     * full photo. Needs initialize first, because the properties are read with !!. A null
     * cameraData leaves the list empty and sceneId unchanged.
     */
    fun setCameraData(context: Context, cameraData: ICameraData?) {
        _cameraData = cameraData
        photoDirectoryName = cameraData?.photoDirectoryName()

        _photos.clear()

        _cameraData?.let { cameraData ->
            sceneId = cameraData.sceneId()

            _cameraData?.photoDataCollection?.getPhotos()?.forEachIndexed  { i, photoData ->
                if (photoData.thumbnailPath != null) {
                    val bitmap = ImageTools.decodeBitmapFromFile(photoData.thumbnailPath, thumbnailWidth, thumbnailHeight)
                    photoData.thumbnail = BitmapDrawable(context.resources, bitmap)
                } else {
                    val bitmap = ImageTools.decodeBitmapFromFile(photoData.path, thumbnailWidth, thumbnailHeight)
                    photoData.thumbnail = BitmapDrawable(context.resources, bitmap)
                }

                // An entry whose decode gives no bitmap is left out; the entries that remain are
                // added at their source index i.
                if (photoData.thumbnail?.bitmap != null) {
                    _photos.add(i, photoData)
                }
            }

            val photosCount = _cameraData?.photoDataCollection?.size()
            if (photosCount != null && photosCount > 0
                    && _cameraProperties!!.photoMode == CameraProperties.PHOTO_MODE_SCENE) {
                // Loads the last two photos into _lastPictures for the overlap previews, the older
                // first and then the newest, both with addFirst, so the newest ends up at the
                // front. With 5 photos, index 3 then index 4 give [4, 3]. With one photo, index -1
                // yields null and only index 0 is added.
                for (i in 2 downTo 1) {
                    getPhoto(photosCount - i)?.let { lastPicture ->
                        _lastPictures.addFirst(lastPicture)
                    }
                }
            }
        }

        // A single-photo scene that already has its one photo starts in retake mode on index 0, so
        // the next addPhoto replaces that photo instead of appending a second.
        if (_cameraProperties!!.sceneVariant == CameraProperties.SCENE_VARIANT_SINGLE_PHOTO && this.photosCount() == 1) {
            retake = true
            currentIndex = 0
        }
    }

    /**
     * Wraps the current list in a new CameraData for the configured photo mode; needs initialize,
     * because the properties are read with !!.
     */
    fun getCameraData(): ICameraData {
        val cameraData = CameraData(_cameraProperties!!.photoMode)
        cameraData.setPhotoDataCollection(_photos)

        return cameraData
    }

    fun initialize(context: Context, cameraProperties: CameraProperties,
                   scanFiles: Boolean, stitchingValidator: IStitchingValidator?) {
        // Each call starts two new threads and replaces the thread and handler references; clear
        // is what quits and joins them.
        _context = context
        _cameraProperties = cameraProperties

        _imageSaver.setScanFiles(scanFiles)

        finishFromGallery = false

        _photoQualityManager = PhotoQualityManager(_context.resources, cameraProperties, stitchingValidator)
        // The picture-quality bit is set only when validation is enabled and at least one of the
        // underexposure, overexposure or blur thresholds applies.
        if (_cameraProperties!!.validationPhotosMode == ValidationMode.NONE.modeId) {
            _photoValidationMode = PhotoQualityManager.NONE
        } else {
            _photoValidationMode = if ((Histogram.shouldCheckThresholdUnderexposureOfPicture(cameraProperties)
                    || Histogram.shouldCheckThresholdOverexposedOfPicture(cameraProperties)
                    || PhotoQualityManager.shouldCheckThresholdBlurOfPicture(cameraProperties)))
                PhotoQualityManager.PICTURE_QUALITY
            else
                PhotoQualityManager.NONE
        }

        // The stitching bit is added for stitching scenes whatever the step above decided. With
        // validation off, the mask then holds only that bit, is not NONE, and photos are still
        // queued for analysis.
        if (_cameraProperties!!.photoMode == CameraProperties.PHOTO_MODE_SCENE
            && _cameraProperties!!.sceneTypeMultiPictureMode == CameraProperties.SCENE_TYPE_MULTI_PICTURE_MODE_STITCHING) {
            _photoValidationMode = _photoValidationMode or PhotoQualityManager.STITCHING
        }

        _backgroundThread = HandlerThread("PhotoAnalyzeBackground")
        _backgroundThread?.start()
        _backgroundHandler = Handler(_backgroundThread?.looper)

        _photoAddThread = HandlerThread("PhotoAddBackground")
        _photoAddThread?.start()
        _photoAddHandler = Handler(_photoAddThread?.looper)

        // Schedules a first analysis pass; with empty queues it finds nothing and does not
        // reschedule itself.
        checkPhotos()
    }

    /**
     * If no listener was set, the new one at once receives a photo taken before it registered;
     * replacing an existing listener does not redeliver. Example: setTakenPhoto(b) followed by
     * setOnPhotoTaken(l) calls l.photoTaken(b) once.
     */
    fun setOnPhotoTaken(onPhotoTaken: OnPhotoTaken?) {
        if (_onPhotoTaken == null) {
            _onPhotoTaken = onPhotoTaken
            _takenPhoto?.let { bitmap ->
                _onPhotoTaken?.photoTaken(bitmap)
            }
        } else {
            _onPhotoTaken = onPhotoTaken
        }
    }

    fun setTakenPhotoExifAttributes(takenPhotoExifAttributes: Map<String, String>) {
        _takenPhotoExifAttributes = takenPhotoExifAttributes
    }

    /**
     * Stores the capture and passes it to the current listener, if any; null clears the stored
     * photo without notifying anyone.
     */
    fun setTakenPhoto(photo: Bitmap?) {
        if (CameraDebug.isDebug()) Log.d(TAG, "setTakenPhoto   _photos.size= ${_photos.size()}")

        _takenPhoto = photo

        _takenPhoto?.let { bitmap ->
            _onPhotoTaken?.photoTaken(bitmap)
        }
    }

    fun getTakenPhoto(): Bitmap? {
        if (CameraDebug.isDebug()) Log.d(TAG, "getTakenPhoto  _photos.size= ${_photos.size()}")

        return _takenPhoto
    }

    fun getTakenPhotoExifAttributes(): Map<String, String>? = _takenPhotoExifAttributes

    /**
     * Recycling lags one call behind: the photo cleared now becomes _previousTakenPhoto and is
     * recycled on the next clearTakenPhoto or in clear, while the one cleared before is recycled
     * here. The listener is dropped as well, so the next setOnPhotoTaken counts as a first
     * registration.
     */
    fun clearTakenPhoto() {
        if (CameraDebug.isDebug()) Log.d(TAG, "clearTakenPhoto  _photos.size= ${_photos.size()}")

        _previousTakenPhoto?.recycle()
        _previousTakenPhoto = _takenPhoto
        _takenPhoto = null
        _takenPhotoExifAttributes = null
        _onPhotoTaken = null
    }

    fun photosCount(): Int = _photos.size()

    /**
     * Saves a bitmap as a photo entry, replacing any entry at the target index, and returns the
     * new PhotoData. It is synchronized with deletePhoto and the status methods, and runs on the
     * photo-add thread when reached through addAndAnalizePhoto. Listeners get onPhotoAdded before
     * any file is written, and afterAddPhoto once the full photo and its EXIF are saved and its
     * size is recorded.
     */
    @Synchronized
    fun addPhoto(context: Context, photo: Bitmap, index: Int?, photoProblems: PhotoProblems,
                 photoAttributes: Map<String, String>?): PhotoData {
        var photoIndex = 0
        var isNewNotSavedPhoto = false

        // An explicit index wins, then currentIndex for a retake; otherwise the photo is appended
        // at size() and marked as taken in this session. With 3 photos and no retake, the new
        // photo gets index 3.
        if (index == null) {
            if (currentIndex == null) {
                photoIndex = _photos.size()
                isNewNotSavedPhoto = true
            } else
                photoIndex = currentIndex!!
        } else {
            photoIndex = index
        }

        CameraDebug.logDebug(TAG, "addPhoto photoIndex: ${photoIndex}  currentIndex: ${currentIndex}  _photos.size: ${_photos.size()}")

        val photoMode = if (_cameraProperties != null) _cameraProperties!!.photoMode else CameraProperties.PHOTO_MODE_SINGLE
        // A replaced entry keeps its id, so its file names stay the same. A new entry takes the
        // camera data's next id, and without camera data the id is 0.
        val photoId = if (_cameraData != null) {
            if (photoIndex >=0 && photoIndex < _photos.size()) {
                val photoData = _photos.get(photoIndex)
                photoData!!.id
            } else {
                _cameraData!!.nextPhotoId
            }
        } else {
            0
        }

        // The old entry is removed, and its files deleted under deletePhoto's rule, before the new
        // one is inserted at the same index, so listeners see onPhotoDeleted first.
        if (photoIndex >=0 && photoIndex < _photos.size()) {
            deletePhoto(photoIndex, true)
        }

        val thumb = ImageTools.createThumbnail(photo, thumbnailWidth, thumbnailHeight)
        val thumbnail = BitmapDrawable(context.resources, thumb)

        var thumbnailPath: String? = null
        // Scene photos go into photoDirectoryName as "<id>", with a separate "<id>_thumb" file; id
        // 7 gives 7 and 7_thumb. Multi mode uses photoPath as the directory. Otherwise photoPath
        // itself is the file when set, else the path comes from the photo directory with no name
        // part.
        val path: String = if (photoMode == CameraProperties.PHOTO_MODE_SCENE) {
            _imageSaver.createImageDirectoryIfNeeded(context, photoDirectoryName)
            _imageSaver.getPath(context, photoDirectoryName, "$photoId")
                .also { thumbnailPath = _imageSaver.getPath(context, photoDirectoryName, "${photoId}_thumb") }
        } else if (photoMode == CameraProperties.PHOTO_MODE_MULTI) {
            _imageSaver.createImageDirectoryIfNeeded(context, photoPath)
            _imageSaver.getPath(context, photoPath, null)
        } else {
            if (photoPath != null)
                 photoPath!!
            else {
                _imageSaver.createImageDirectoryIfNeeded(context, photoDirectoryName)
                _imageSaver.getPath(context, photoDirectoryName, null)
            }
        }

        // Only scene photos carry a quality status: NEW with no problems, ERROR when a stitching
        // error is among them, and WARNING otherwise. All other modes get NONE.
        val photoStatusId: Int = if (_cameraProperties!!.photoMode == CameraProperties.PHOTO_MODE_SCENE) {
            var photoStatus = when {
                photoProblems.count() == 0 -> PhotoStatus.NEW
                photoProblems.contains(QualityWarning.STITCHING_ERROR) -> PhotoStatus.ERROR
                else -> PhotoStatus.WARNING
            }
            photoStatus.statusId
        } else {
            PhotoStatus.NONE.statusId
        }

        // Stitching-variant scenes start at progress 0; every other photo is at 100 from the
        // start.
        val progress: Int = if (_cameraProperties!!.photoMode == CameraProperties.PHOTO_MODE_SCENE) {
            if (_cameraProperties!!.sceneVariant == CameraProperties.SCENE_VARIANT_STICHING)  0 else 100
        } else
            100

        val photoData = PhotoData(photoId, photoIndex, path, thumbnailPath, 0, photoStatusId, progress, photoProblems, thumbnail)
        photoData.currentSession = isNewNotSavedPhoto
        _photos.add(photoIndex, photoData)

        // In scene mode, _lastPictures is kept as [newest, one before]. With no currentIndex the
        // photo goes to the front and the deque is trimmed to two. A retake of the last index
        // replaces the front, a retake of the second-to-last index replaces the back, and older
        // retakes leave the deque alone. Example: with 5 photos after insertion, currentIndex 3
        // equals size - 2 and replaces the back.
        if (photoMode == CameraProperties.PHOTO_MODE_SCENE) {
            if (currentIndex == null) {
                _lastPictures.addFirst(photo)
                if (_lastPictures.size > 2) {
                    _lastPictures.removeLast()
                }
            } else {
                if (currentIndex?.equals(_photos.size() - 1) == true) {
                    if (_lastPictures.size > 0) {
                        _lastPictures.removeFirst()
                    }
                    _lastPictures.addFirst(photo)
                } else if (currentIndex?.equals(_photos.size() - 2) == true) {
                    if (_lastPictures.size > 1) {
                        _lastPictures.removeLast()
                    }
                    _lastPictures.addLast(photo)
                }
            }
        }

        for (onPhotoChangedListener in _onPhotoChangedListenerCollection) {
            CameraDebug.logDebug(TAG, "onPhotoChangedListener.onPhotoAdded photoIndex: ${photoIndex} photoStatusId: ${photoData.statusId}")
            onPhotoChangedListener.onPhotoAdded(photoIndex)
        }

        // The thumbnail file is written only in scene mode, the only mode that sets a
        // thumbnailPath.
        if (photoMode == CameraProperties.PHOTO_MODE_SCENE)
            _imageSaver.saveFile(context, thumb, thumbnailPath, _cameraProperties!!.photoQuality)

        // The full photo is saved at the configured quality, the capture's EXIF attributes are
        // written into that file, and its byte length is stored in photoData.size.
        val fullPhotoSavedFile = _imageSaver.saveFile(context, photo, path, _cameraProperties!!.photoQuality)
        _exifService.updatePhotoExif(fullPhotoSavedFile, photoAttributes)
        photoData.size = fullPhotoSavedFile.length().toInt()

        for (onPhotoChangedListener in _onPhotoChangedListenerCollection) {
            CameraDebug.logDebug(TAG, "onPhotoChangedListener.afterAddPhoto photoIndex: ${photoIndex} photoStatusId: ${photoData.statusId}")
            onPhotoChangedListener.afterAddPhoto(photoIndex)
        }

        return photoData
    }

    /**
     * Decodes the full-size photo from its path on every call. Returns null when the index is out
     * of range or the file no longer exists.
     */
    fun getPhoto(index: Int): Bitmap? {
        if (CameraDebug.isDebug()) Log.d(TAG, "getPhoto index= $index  _photos.size= ${_photos.size()}")

        var bitmap: Bitmap? = null

        if (index >=0 && index < _photos.size()) {
            val photoData = _photos.get(index)
            var internalPhotoPath = photoData?.path
            var photoFile = getPhotoFile(index)

            if (photoFile != null) {
                bitmap = ImageTools.decodeBitmapFromFile(internalPhotoPath, null, null)
            }
        }

        return bitmap
    }

    /**
     * Posts the removal to the photo-add thread, so it runs after any add posted before it. It
     * drops only the entry and its files and notifies no listener, and before initialize the
     * handler is null and nothing is posted.
     */
    fun deleteIncorrectPhoto(index: Int) {
        _photoAddHandler?.post(
            object : Runnable {
                override fun run() {
                    if (index < _photos.size()) {
                        val photoData = _photos.get(index)
                        if (photoData != null) {
                            // Files are deleted only for scene photos and for multi-mode photos
                            // taken in this session; other entries lose only their list entry, and
                            // their files stay on disk.
                            if (_cameraProperties!!.photoMode == CameraProperties.PHOTO_MODE_MULTI && photoData.currentSession
                                    || _cameraProperties!!.photoMode == CameraProperties.PHOTO_MODE_SCENE) {
                                deletePhotoFile(photoData.path)
                                if (photoData.thumbnailPath != null) {
                                    deletePhotoFile(photoData.thumbnailPath)
                                }
                            }

                            _photos.delete(index)
                        }
                    }
                }
            }
        )
    }

    /**
     * Deletes a photo's files under the same rule as deleteIncorrectPhoto, then notifies
     * onPhotoDeleted. With removeFromArray false the entry stays in the list; addPhoto passes true
     * before inserting the replacement.
     */
    @Synchronized
    fun deletePhoto(index: Int, removeFromArray: Boolean) {
        if (CameraDebug.isDebug()) Log.d(TAG, "deletePhoto index= $index  _photos.size= ${_photos.size()}")

        if (index < _photos.size()) {
            val photoData = _photos.get(index)
            if (photoData != null) {
                if (_cameraProperties!!.photoMode == CameraProperties.PHOTO_MODE_MULTI && photoData.currentSession
                    || _cameraProperties!!.photoMode == CameraProperties.PHOTO_MODE_SCENE) {
                    deletePhotoFile(photoData.path)
                    if (photoData.thumbnailPath != null) {
                        deletePhotoFile(photoData.thumbnailPath)
                    }
                }

                if (removeFromArray) {
                    _photos.delete(index)
                }

                for (onPhotoChangedListener in _onPhotoChangedListenerCollection) {
                    onPhotoChangedListener.onPhotoDeleted(index, photoData)
                }
            }
        }
    }

    /**
     * Null or missing paths are skipped, and the result of File.delete is not checked.
     */
    @Synchronized
    private fun deletePhotoFile(path: String?) {
        if (path != null) {
            val file = File(path)
            if (file.exists()) {
                file.delete()
            }
        }
    }

    fun getLastPhoto(): Bitmap? {
        if (CameraDebug.isDebug()) Log.d(TAG, "getLastPhoto  _photos.size= ${_photos.size()}")

        return getPhoto(_photos.size() - 1)
    }

    /**
     * Returns -1 for an empty list; getLastPhoto then passes -1 to getPhoto and gets null.
     */
    fun getLastPhotoIndex(): Int {
        if (CameraDebug.isDebug()) Log.d(TAG, "getLastPhotoIndex  _photos.size= ${_photos.size()}")

        return _photos.size() - 1
    }

    fun getThumbnail(index: Int): BitmapDrawable? {
        if (CameraDebug.isDebug()) Log.d(TAG, "getThumbnail index= $index  _photos.size= ${_photos.size()}")

        var thumbnail: BitmapDrawable? = null

        if (index >=0 && index < _photos.size()) {
            val photoData = _photos.get(index)
            thumbnail = photoData?.thumbnail
        }

        return thumbnail
    }

    /**
     * During a retake this is the thumbnail at currentIndex, otherwise that of the last photo;
     * null when the list is empty.
     */
    val lastThumbnail: BitmapDrawable? get() {
        if (CameraDebug.isDebug()) Log.d(TAG, "getLastThumbnail  currentIndex= $currentIndex  _photos.size= ${_photos.size()}")

        return if (currentIndex != null) {
            getThumbnail(currentIndex!!)
        } else
            getThumbnail(_photos.size() - 1)
    }

    /**
     * Picks the index the same way as lastThumbnail, and is null when that photo's file is
     * missing.
     */
    val lastPhotoFile: File? get() {
        if (CameraDebug.isDebug()) Log.d(TAG, "getLastPhotoFile  currentIndex= $currentIndex  _photos.size= ${_photos.size()}")

        return if (currentIndex != null) {
            getPhotoFile(currentIndex!!)
        } else
            getPhotoFile(_photos.size() - 1)
    }

    fun getPhotoFile(index: Int): File? {
        if (CameraDebug.isDebug()) Log.d(TAG, "getPhotoFile index= $index  _photos.size= ${_photos.size()}")

        var photoFile: File? = null

        if (index >=0 && index < _photos.size()) {
            val photoData = _photos.get(index)
            val internalPhotoPath = photoData?.path
            photoFile = File(internalPhotoPath)

            if (!photoFile.exists()) {
                photoFile = null
            }
        }

        return photoFile
    }

    /**
     * Builds the neighbour previews for the photo about to be taken: at currentIndex during a
     * retake, otherwise at size(), the slot a new photo would take.
     */
    fun getOverlapPhotos(resources: Resources, sceneLayout: Int, verticalOverlapSize: Int, horizontalOverlapSize: Int, previewSize: Size, deviceOrientation: Int): OverlapPhotos {
        var overlapPhotos: OverlapPhotos? = null
        val photoIndex = if (currentIndex != null) currentIndex!! else _photos.size()

        CameraDebug.logDebug(TAG, "getOverlapPhotos sceneLayout: ${sceneLayout} verticalOverlapSize: ${verticalOverlapSize} " +
                "horizontalOverlapSize: ${horizontalOverlapSize} _photos.size: ${_photos.size()} photoIndex: ${photoIndex}")

        overlapPhotos = OverlapPhotos(verticalOverlapSize, horizontalOverlapSize, previewSize, deviceOrientation)

        // Left-to-right scenes show only the previous photo at the start side and the next one at
        // the end side.
        if (sceneLayout == CameraProperties.SCENE_LAYOUT_LEFT_TO_RIGHT) {
            overlapPhotos.setOverlapPhoto(resources, OverlapPhotos.OVERLAP_SIDE.TOP, null)
            overlapPhotos.setOverlapPhoto(resources, OverlapPhotos.OVERLAP_SIDE.START, getPhotoInternal(photoIndex - 1))

            overlapPhotos.setOverlapPhoto(resources, OverlapPhotos.OVERLAP_SIDE.BOTTOM, null)
            overlapPhotos.setOverlapPhoto(resources, OverlapPhotos.OVERLAP_SIDE.END, getPhotoInternal(photoIndex + 1))
        } else {
            // Other layouts treat an even index and the odd one after it as a stacked pair, even
            // on top. An even photo gets index + 1 below it, an odd photo gets index - 1 above it,
            // and both get index - 2 at the start and index + 2 at the end. Index 3 shows 2 on
            // top, 1 at the start and 5 at the end; an index with no photo gives null.
            if (photoIndex % 2 == 0) {
                overlapPhotos.setOverlapPhoto(resources, OverlapPhotos.OVERLAP_SIDE.TOP, null)
                overlapPhotos.setOverlapPhoto(resources, OverlapPhotos.OVERLAP_SIDE.START, getPhotoInternal(photoIndex - 2))

                overlapPhotos.setOverlapPhoto(resources, OverlapPhotos.OVERLAP_SIDE.BOTTOM, getPhotoInternal(photoIndex + 1))
                overlapPhotos.setOverlapPhoto(resources, OverlapPhotos.OVERLAP_SIDE.END, getPhotoInternal(photoIndex + 2))
            } else {
                overlapPhotos.setOverlapPhoto(resources, OverlapPhotos.OVERLAP_SIDE.TOP, getPhotoInternal(photoIndex - 1))
                overlapPhotos.setOverlapPhoto(resources, OverlapPhotos.OVERLAP_SIDE.START, getPhotoInternal(photoIndex - 2))

                overlapPhotos.setOverlapPhoto(resources, OverlapPhotos.OVERLAP_SIDE.BOTTOM, null)
                overlapPhotos.setOverlapPhoto(resources, OverlapPhotos.OVERLAP_SIDE.END, getPhotoInternal(photoIndex + 2))
            }
        }

        return overlapPhotos
    }

    // prefers the in-memory copies of the two most recent pictures, falls back to decoding the file
    private fun getPhotoInternal(index: Int): Bitmap? {
        var bitmap: Bitmap? = null
        val photosSize = _photos.size()

        // Only the last two list positions can come from memory. With 5 photos, index 4 maps to
        // the front of _lastPictures and index 3 to the back; index 0 maps only when it is the
        // sole photo. Any other index, or a null from the deque, falls through to getPhoto.
        if (index == 0 && photosSize == 1) {
            bitmap = _lastPictures.peekFirst()
        } else if (index > 0) {
            when (photosSize - index) {
                1 -> bitmap =  _lastPictures.peekFirst()
                2 -> bitmap =  _lastPictures.peekLast()
            }
        }

        if (bitmap == null) {
            bitmap = getPhoto(index)
        }

        return bitmap
    }

    fun getPhotoData(index: Int): PhotoData? {
        return _photos.get(index)
    }

    /**
     * Folds every status into one: ERROR if any photo has it, else WARNING if any photo is WARNING
     * or has problems without being OK, else OK. The scan stops at the first ERROR and records
     * that photo's index. Example: NEW without problems, WARNING, NEW gives WARNING; NEW, ERROR
     * gives ERROR.
     */
    @Synchronized
    fun getAnyPhotoStatusId(): Int {
        CameraDebug.logDebug(TAG, "getAnyPhotoStatusId")

        var anyPhotoStatusId = PhotoStatus.OK.statusId

        for (photoData in _photos) {
            val photoStatusId = photoData.statusId

            CameraDebug.logDebug(TAG, "getAnyPhotoStatusId index: ${photoData.index} photoStatusId: ${photoStatusId} anyPhotoStatusId: ${anyPhotoStatusId} problemsCount: ${photoData.problems.count()}")

            if (photoStatusId == PhotoStatus.ERROR.statusId || photoStatusId == PhotoStatus.WARNING.statusId)
                anyPhotoStatusId = photoStatusId
            else if (photoStatusId != PhotoStatus.OK.statusId && photoData.problems.count() > 0)
                anyPhotoStatusId = PhotoStatus.WARNING.statusId

            if (photoStatusId == PhotoStatus.ERROR.statusId)
                _firstErrorPhotoIndex = photoData.index

            if (anyPhotoStatusId == PhotoStatus.ERROR.statusId)
                break
        }

        CameraDebug.logDebug(TAG, "getAnyPhotoStatusId anyPhotoStatusId: ${anyPhotoStatusId}")

        return anyPhotoStatusId
    }

    /**
     * Returns the stored index of the first photo, in list order, whose problems include a
     * stitching error, or -1 when no photo has one.
     */
    @Synchronized
    fun getStitchingErrorPhotoIndex(): Int {
        var errorPhotoIndex = -1

        for (photoData in _photos) {
            if (photoData.problems.contains(QualityWarning.STITCHING_ERROR))
                errorPhotoIndex = photoData.index

            if (errorPhotoIndex != -1)
                break
        }

        return errorPhotoIndex
    }

    /**
     * Only a stitching error produces a message: a bold 14 dp title from the problem definition's
     * name, a newline, then the retake text with %s replaced by the 1-based photo number, so index
     * 2 shows 3. Returns null when no photo has a stitching error.
     */
    @Synchronized
    fun getFirstErrorMessage(): SpannableStringBuilder? {
        var stringBuilder: SpannableStringBuilder? = null
        val photoIndex = getStitchingErrorPhotoIndex()

        if (photoIndex != -1) {
            stringBuilder = SpannableStringBuilder()
            val cameraPictureProblemDefinition = CameraPictureProblemDefinitions.get(QualityWarning.STITCHING_ERROR)
            val name = cameraPictureProblemDefinition?.name
            val title = SpannableString(name)
            val length = name?.length ?: 0
            title.setSpan(StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            title.setSpan(AbsoluteSizeSpan(14, true), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            stringBuilder.append(title).append("\n")
            val text = MessageUtils.getMessage(CameraTranslations.RETAKE_PHOTO_NUMBER)?.replace("%s", (photoIndex + 1).toString())
            stringBuilder?.append(text)
        }

        return stringBuilder
    }

    /**
     * Called by the analysis thread after each check, so addAndAnalizePhoto sees an error as soon
     * as it is found, and sees -1 again once a retake's check finds no stitching error.
     */
    @Synchronized
    private fun updateStitchingErrorPhotoIndex() {
        _stitchingErrorPhotoIndex = getStitchingErrorPhotoIndex()
    }

    /**
     * Reports 100 whatever each photo's progress field holds.
     */
    @Synchronized
    fun getAnyPhotoProgress(): Int {
        return 100
    }

    /**
     * Adding a listener that is already registered is ignored, so each listener receives each
     * callback once.
     */
    fun addOnPhotoChangedListener(onPhotoChangedListener: IOnPhotoChangedListener) {
        if (!_onPhotoChangedListenerCollection.contains(onPhotoChangedListener))
            _onPhotoChangedListenerCollection.add(onPhotoChangedListener)
    }

    fun removeOnPhotoChangedListenerCollection(onPhotoChangedListener: IOnPhotoChangedListener) {
        _onPhotoChangedListenerCollection.remove(onPhotoChangedListener)
    }

    /**
     * Sets one photo's status, recomputes the aggregate and sends both to every listener. An index
     * with no entry changes nothing, but the callbacks still fire with the unchanged aggregate.
     */
    @Synchronized
    fun updateStatus(index: Int, photoStatusId: Int) {
        CameraDebug.logDebug(TAG, "updateStatus index: ${index} photoStatusId: ${photoStatusId}")

        val photoData = _photos.get(index)
        photoData?.statusId = photoStatusId

        val anyStatusId = getAnyPhotoStatusId()

        for (onPhotoChangedListener in _onPhotoChangedListenerCollection) {
            CameraDebug.logDebug(TAG, "onPhotoChangedListener.onPhotoChanged index: ${index} photoStatusId: ${photoStatusId}")
            onPhotoChangedListener.onPhotoStatusChanged(index, photoStatusId)
            onPhotoChangedListener.onAnyPhotoStatusChanged(anyStatusId)
        }
    }

    /**
     * Stores the progress on the entry, if it exists, and forwards it to every listener either
     * way.
     */
    @Synchronized
    fun updateProgress(index: Int, progress: Int) {
        CameraDebug.logDebug(TAG, "updateProgress index: ${index} progress: ${progress}")

        val photoData = _photos.get(index)
        photoData?.progress = progress

        for (onPhotoChangedListener in _onPhotoChangedListenerCollection) {
            onPhotoChangedListener.onProgressChanged(index, progress)
        }
    }

    fun addOnActionRequestListener(listener: IOnActionRequestListener)
    {
        if (!_onActionRequestCollection.contains(listener)) {
            _onActionRequestCollection.add(listener)
        }
    }

    fun removeOnActionRequestCollection(listener: IOnActionRequestListener) {
        _onActionRequestCollection.remove(listener)
    }

    /**
     * This request method and those below it fan out to each registered action listener; with none
     * registered they do nothing.
     */
    fun onFinishRequest() {
        for (onActionRequest in _onActionRequestCollection) {
            onActionRequest.finishActivity()
        }
    }

    fun onFinishAndRejectByIrServiceRequest() {
        for (onActionRequest in _onActionRequestCollection) {
            onActionRequest.finishAndRejectByIrService()
        }
    }

    /**
     * Stores whether a result picture exists before forwarding, so hasResultPicture is already set
     * when listeners run.
     */
    fun onAuditResultsReceived(hasResult: Boolean, jsonResults: String?, photoIndex: Int?) {
        hasResultPicture = hasResult

        for (onPhotoChangedListener in _onPhotoChangedListenerCollection) {
            onPhotoChangedListener.auditResultsReceived(hasResultPicture, jsonResults, photoIndex)
        }
    }

    /**
     * After a detection error a result picture is still counted for the scene single-photo and
     * multi-photo variants, and for no other mode or variant; needs initialize for the properties.
     */
    fun onDetectionError() {
        hasResultPicture = _cameraProperties!!.photoMode == CameraProperties.PHOTO_MODE_SCENE
                && (_cameraProperties!!.sceneVariant == CameraProperties.SCENE_VARIANT_SINGLE_PHOTO ||
                _cameraProperties!!.sceneVariant == CameraProperties.SCENE_VARIANT_MULTI_PHOTO)

        for (onPhotoChangedListener in _onPhotoChangedListenerCollection) {
            onPhotoChangedListener.onDetectionError()
        }
    }

    /**
     * Each thread is told to quit safely and is then joined, so pending adds and analyses finish
     * with the scene's properties before these are cleared and the bitmaps below are recycled.
     */
    fun clear() {
        CameraDebug.logDebug(TAG, "clear")

        _backgroundThread?.let { _backgroundThread?.quitSafely() }
        _photoAddThread?.let { _photoAddThread?.quitSafely() }

        // If a join is interrupted, only the exception is logged, and the remaining thread and
        // handler references keep their values.
        try {
            _backgroundThread?.join()
            _backgroundThread = null
            _backgroundHandler = null
            _photoAddThread?.join()
            _photoAddThread = null
            _photoAddHandler = null
        } catch(e: InterruptedException) {
            Log.e(TAG, e.toString())
        }

        // Resets the session state, but the listener lists, sceneId, _cameraData and the receiver
        // id are kept. The properties become null, so initialize must run again before any method
        // that reads them with !!.
        photoDirectoryName = null
        photoPath = null

        _cameraProperties = null

        currentIndex = null
        retake = false
        _onPhotoTaken = null

        // Both held captures are recycled here, so bitmaps obtained from getTakenPhoto must not be
        // drawn after clear.
        _previousTakenPhoto?.recycle()
        _previousTakenPhoto = null
        _takenPhoto?.recycle()
        _takenPhoto = null

        _photos.clear()
        _lastPictures.clear()

        CameraPictureProblemDefinitions.clear()

        _takenPhotoExifAttributes = null
    }

    fun getPermissionForGeolocation() {
        for (onActionRequest in _onActionRequestCollection) {
            onActionRequest.getPermissionForGeolocation()
        }
    }

    fun onAfterCloseOuterDialog() {
        for (onActionRequest in _onActionRequestCollection) {
            onActionRequest.onAfterCloseOuterDialog()
        }
    }

    fun onBeforeShowOuterDialog() {
        for (onActionRequest in _onActionRequestCollection) {
            onActionRequest.onBeforeShowOuterDialog()
        }
    }

    /**
     * Location permission results and screen creation are reported by LocalBroadcastManager
     * intents carrying SCENE_ID and a CameraService action as CAMERA_ACTION. Only receivers in
     * this process whose filter matches get them.
     */
    fun onLocationPermissionGranted(context: Context) {
        val intent = Intent()

        intent.action = "pl.zallatia.camera.intent.action.APP_RECEIVER"
        intent.addCategory("android.intent.category.DEFAULT")
        intent.putExtra("SCENE_ID", sceneId)
        intent.putExtra("CAMERA_ACTION", CameraService.ACTION_LOCATION_PERMISSION_GRANTED)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    fun onLocationPermissionDenied(context: Context) {
        val intent = Intent()

        intent.action = "pl.zallatia.camera.intent.action.APP_RECEIVER"
        intent.addCategory("android.intent.category.DEFAULT")
        intent.putExtra("SCENE_ID", sceneId)
        intent.putExtra("CAMERA_ACTION", CameraService.ACTION_LOCATION_PERMISSION_DENIED)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    fun onCreated(context: Context) {
        val intent = Intent()

        intent.action = "pl.zallatia.camera.intent.action.APP_RECEIVER"
        intent.addCategory("android.intent.category.DEFAULT")
        intent.putExtra("SCENE_ID", sceneId)
        intent.putExtra("CAMERA_ACTION", CameraService.ACTION_CREATED)

        // RECEIVER_ID is attached only after setReceiverId has stored a non-null id.
        _receiverId?.let {
            intent.putExtra("RECEIVER_ID", it)
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    fun showProgress(message: String?) {
        for (onActionRequestListener in _onActionRequestCollection) {
            onActionRequestListener.showProgress(message)
        }
    }

    fun hideProgress() {
        for (onActionRequestListener in _onActionRequestCollection) {
            onActionRequestListener.hideProgress()
        }
    }

    fun waitForSignalOnFinishAndBlock(wait: Boolean) {
        for (onActionRequestListener in _onActionRequestCollection) {
            onActionRequestListener.waitForSignalOnFinishAndBlock(wait)
        }
    }

    fun setReceiverId(id: Int?) {
        _receiverId = id;
    }

    /**
     * Posts the add to the photo-add thread, so successive captures are saved in order off the
     * caller's thread. Unless validation is off, the photo then enters analysis, with the
     * in-memory bitmap kept in the queue entry for the quality check.
     */
    fun addAndAnalizePhoto(context: Context, photo: Bitmap, photoAttributes: Map<String, String>? = null) {
        CameraDebug.logDebug(TAG, "analizePhoto")

        _photoAddHandler?.post(
            object : Runnable {
                override fun run() {
                    // A null index lets addPhoto choose: currentIndex during a retake, otherwise
                    // the end of the list.
                    val photoToAnalize = addPhoto(context, photo, null, PhotoProblems(), photoAttributes)
                    val photoDataToAnalize = TakenPhotoData(photo, photoToAnalize)

                    // The analysis thread takes photos from the same queues, so both work on them
                    // under one lock.
                    synchronized(_photosQueue) {
                        if (_photoValidationMode != PhotoQualityManager.NONE) {
                            // Entries compare by index, so a retaken photo replaces any queued
                            // entry for the same index instead of being checked twice.
                            if (_photosQueue.contains(photoDataToAnalize))
                                _photosQueue.remove(photoDataToAnalize)

                            if (_waitPhotosQueue.contains(photoDataToAnalize))
                                _waitPhotosQueue.remove(photoDataToAnalize)

                            CameraDebug.logDebug(TAG, "analizePhoto _lastErrorPhotoIndex: ${_stitchingErrorPhotoIndex} photoData.index: ${photoToAnalize.index} _waitPhotosQueue.isEmpty: ${_waitPhotosQueue.isEmpty()}")

                            // while an earlier photo has a stitching error, new photos wait for it to be retaken
                            if (_cameraProperties!!.sceneTypeMultiPictureMode != CameraProperties.SCENE_TYPE_MULTI_PICTURE_MODE_STITCHING
                                    || (_stitchingErrorPhotoIndex == -1
                                            || _stitchingErrorPhotoIndex == photoToAnalize.index)) {
                                // A photo runs at once only if nothing is waiting or it is the
                                // retake of the failing index; otherwise it queues behind the
                                // waiting ones, keeping index order. Example: error at 2 with 3
                                // and 4 waiting; a retake of 2 is queued and scheduled, and the
                                // next pass appends 3 and 4 behind it.
                                if (_waitPhotosQueue.isEmpty() || _stitchingErrorPhotoIndex == photoToAnalize.index) {
                                    _photosQueue.addLast(photoDataToAnalize)
                                    checkPhotos()
                                } else
                                    _waitPhotosQueue.addLast(photoDataToAnalize)
                            } else
                                _waitPhotosQueue.addLast(photoDataToAnalize)
                        }
                    }
                }
            }
        )
    }

    /**
     * Listeners are told only that the id changed and read it from sceneId themselves.
     */
    fun updateSceneId(id: Int) {
        sceneId = id

        for (onPhotoChangedListener in _onPhotoChangedListenerCollection) {
            onPhotoChangedListener.onSceneIdSet()
        }
    }

    /**
     * Schedules one analysis pass 500 ms later; each pass handles one photo and schedules the next
     * while photos remain. Without a handler, before initialize or after clear, nothing is
     * scheduled.
     */
    private fun checkPhotos() {
        _backgroundHandler?.postDelayed(_photoAnalyzeRunnable, 500)
    }

    /**
     * Photos already in ERROR are left untouched. Otherwise the problems are replaced, and
     * non-empty problems set ERROR for a stitching error or WARNING for anything else, unless the
     * photo is UPLOADED; empty problems keep the current status. Listeners then get the change
     * flag, the photo's status and the aggregate.
     */
    private fun updatePhotoProblems(index: Int, photoProblems: PhotoProblems) {
        CameraDebug.logDebug(TAG, "updatePhotoProblems index: ${index}")

        val photoData = _photos.get(index)

        if (photoData != null && photoData.statusId != PhotoStatus.ERROR.statusId) {
            photoData.problems = photoProblems

            var updated = false

            if (!photoProblems.isEmpty() && photoData.statusId != PhotoStatus.UPLOADED.statusId) {
                var photoStatus = if (photoProblems.contains(QualityWarning.STITCHING_ERROR)) PhotoStatus.ERROR
                else PhotoStatus.WARNING

                photoData.statusId = photoStatus.statusId
                updated = true
            }

            val anyStatusId = getAnyPhotoStatusId()

            for (onPhotoChangedListener in _onPhotoChangedListenerCollection) {
                CameraDebug.logDebug(TAG, "onPhotoChangedListener.onPhotoChanged photoIndex: ${index} photoStatusId: ${photoData.statusId}")
                onPhotoChangedListener.onPhotoChanged(index, updated, photoProblems)
                onPhotoChangedListener.onPhotoStatusChanged(index, photoData.statusId)
                onPhotoChangedListener.onAnyPhotoStatusChanged(anyStatusId)
            }
        }
    }

    /**
     * Does one analysis step under the queue lock, so an add on the photo-add thread waits for it
     * to finish. It merges waiting photos back, checks the head photo, removes it, then either
     * reschedules or parks the rest.
     */
    private val _photoAnalyzeRunnable = object : Runnable {
        override fun run() {
            synchronized(_photosQueue) {
                if (_photoValidationMode != PhotoQualityManager.NONE) {
                    // Waiting photos are appended behind those already queued, so a queued retake
                    // of the failing index is checked before them.
                    if (!_waitPhotosQueue.isEmpty()) {
                        _photosQueue.addAll(_waitPhotosQueue)
                        _waitPhotosQueue.clear()
                    }

                    var hasStitchingError = false

                    // A photo counts as horizontal in left-to-right scenes, or at an even index
                    // above 1 in other layouts; in those layouts indices 0, 1, 3 and 5 are not
                    // horizontal.
                    _photosQueue.peekFirst()?.let { takenPhoto ->
                        val horizontal =
                            _cameraProperties!!.sceneLayout == CameraProperties.SCENE_LAYOUT_LEFT_TO_RIGHT || (takenPhoto.photoData.index > 1 && takenPhoto.photoData.index % 2 == 0)

                        // bit 2 is kept only for multi-picture mode 2 when there is a neighbouring photo to compare with
                        val photoValidationMode = if (_cameraProperties!!.photoMode == CameraProperties.PHOTO_MODE_SCENE) {
                            // Example for a stitching scene in another layout: index 0 is neither
                            // horizontal nor above 0, so the stitching bit is dropped, while index
                            // 1 keeps it. Outside scene mode the bit is always cleared.
                            var validationMode = if (_cameraProperties!!.sceneTypeMultiPictureMode == CameraProperties.SCENE_TYPE_MULTI_PICTURE_MODE_STITCHING
                                        && (horizontal || takenPhoto.photoData.index > 0))
                                _photoValidationMode or PhotoQualityManager.STITCHING
                            else {
                                if ((_photoValidationMode and PhotoQualityManager.STITCHING) == PhotoQualityManager.STITCHING)
                                    _photoValidationMode xor PhotoQualityManager.STITCHING
                                else
                                    _photoValidationMode
                            }

                            validationMode
                        } else {
                            if ((_photoValidationMode and PhotoQualityManager.STITCHING) == PhotoQualityManager.STITCHING)
                                _photoValidationMode xor PhotoQualityManager.STITCHING
                            else
                                _photoValidationMode
                        }

                        // The previous photo is passed for any index above 0, and the photo two
                        // back only for non-horizontal photos above index 1. Index 3 gets 2 and 1,
                        // index 2 gets only 1; both are decoded from their files.
                        var previousTakenPhoto: Bitmap? = null
                        if (takenPhoto.photoData.index > 0) {
                            previousTakenPhoto = getPhoto(takenPhoto.photoData.index - 1)
                        }

                        var oneBeforeLastTakenPhoto: Bitmap? = null
                        if (!horizontal && takenPhoto.photoData.index > 1) {
                            oneBeforeLastTakenPhoto = getPhoto(takenPhoto.photoData.index - 2)
                        }

                        Log.d(TAG, "horizontal=${horizontal} validatationMode=${photoValidationMode} previousBitmap=${previousTakenPhoto != null} oneBeforeLastPhoto=${oneBeforeLastTakenPhoto != null}")

                        val photoProblems = _photoQualityManager.isCorrect(takenPhoto.bitmap, previousTakenPhoto, oneBeforeLastTakenPhoto,
                            horizontal, photoValidationMode, takenPhoto.photoData)
                        updatePhotoProblems(takenPhoto.photoData.index, photoProblems)

                        if (photoProblems.contains(QualityWarning.STITCHING_ERROR))
                            hasStitchingError = true

                        updateStitchingErrorPhotoIndex()
                    }

                    // The head is removed only after its problems and the cached error index have
                    // been stored.
                    _photosQueue.pollFirst()

                    // With no error, the chain continues while photos remain. On a stitching error
                    // the rest move to the wait queue, and no pass is scheduled until
                    // addAndAnalizePhoto schedules one.
                    if (!hasStitchingError) {
                        if (!_photosQueue.isEmpty())
                            checkPhotos()
                    } else {
                        _waitPhotosQueue.addAll(_photosQueue)
                        _photosQueue.clear()
                    }
                }
            }
        }
    }

    /**
     * Pairs the captured bitmap with its saved entry. Equality and hash use only photoData.index,
     * so two captures for the same index count as one queue entry.
     */
    private class TakenPhotoData(val bitmap: Bitmap, val photoData: PhotoData) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as TakenPhotoData

            if (photoData.index != other.photoData.index) return false

            return true
        }

        override fun hashCode(): Int {
            return photoData.index
        }
    }

}
