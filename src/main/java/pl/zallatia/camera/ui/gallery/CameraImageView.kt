/*
 * A ConstraintLayout that stacks a photo ImageView, a horizontal progress bar and a status icon.
 * The three children are built and styled in init, but they are attached only by setSizes, so
 * nothing shows until setSizes runs. setPhotoStatusId and setProgress then show or hide the icon
 * and the bar. setProgress reads the status stored by setPhotoStatusId, so the status should be
 * set first. Image and foreground calls are forwarded to the inner ImageView.
 */
package pl.zallatia.camera.ui.gallery

import android.content.Context
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import pl.zallatia.camera.R
import pl.zallatia.camera.util.CameraDebug
import pl.zallatia.camera.util.PhotoStatus

/**
 * Klasa używana do wyświetlania realizacji i zachowania przeznaczonego dla poszczególnych zrobionych zdjęć.
 *
 * @constructor
 *
 * @param context kontekst aplikacji
 * @param attrs atrybuty
 * @param defStyleAttr styl
 */
class CameraImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0):
    ConstraintLayout(context, attrs, defStyleAttr) {

    //region Fields
    private var _imageSize = 0
    /**
     * Margin applied on every side of the image; it is also taken off the progress bar width.
     */
    private var _imageMargin = 0
    private val _imageView = ImageView(context)
    private val _progressBar = ProgressBar(context, null, android.R.style.Widget_ProgressBar_Horizontal)
    private val _statusIcon = ImageView(context)
    /**
     * Remembered so that setProgress can keep the bar hidden while the status is NONE; it starts
     * as OK.
     */
    private var _photoStatusId: Int = PhotoStatus.OK.statusId
    //endregion Fields

    //region Constructors
    init
    {
        // The ids are needed because the progress bar's bottomToBottom constraint refers to
        // _imageView.id, and ConstraintLayout resolves constraints by id.
        _imageView.id = R.id.civImageView
        _progressBar.id = R.id.civProgressBar
        _statusIcon.id = R.id.civWarningIcon

        // mutate() gives this view its own drawable state, so changes are not shared with other
        // users of the same resource.
        _imageView.background =
            resources.getDrawable(R.drawable.photo_background, null).mutate()
        _imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        // Clips the picture to the outline of the background drawable.
        _imageView.clipToOutline = true

        // The bar stays hidden until setProgress gets a value below 100 while the status is not
        // NONE.
        _progressBar.visibility = View.GONE
        _progressBar.isIndeterminate = false
        _progressBar.max = 100
        // The ClipDrawable reveals the fill from the start edge in proportion to its level, and
        // ProgressBar sets that level from the progress value.
        val progressDrawable =
            ClipDrawable(resources.getDrawable(R.drawable.progress_bar_progress, null),
                         Gravity.START,
                         ClipDrawable.HORIZONTAL)
        val backgroundDrawable =
            resources.getDrawable(R.drawable.progress_bar_background, null)
        val progressBarDrawable =
            LayerDrawable(arrayOf(backgroundDrawable, progressDrawable))
        // ProgressBar finds its layers by android.R.id.background and android.R.id.progress;
        // without these ids the fill would not follow the progress.
        progressBarDrawable.setId(0, android.R.id.background)
        progressBarDrawable.setId(1, android.R.id.progress)
        _progressBar.progressDrawable = progressBarDrawable
        // Starts full at 100, which matches the hidden state that setProgress uses.
        _progressBar.progress = 100

        // The icon is hidden here; setPhotoStatusId shows it for statuses other than NONE and OK.
        _statusIcon.visibility = View.GONE
        _statusIcon.scaleType = ImageView.ScaleType.FIT_CENTER
        _statusIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_ir_in_progress, null))
    }
    //endregion Constructors

    companion object
    {
        //region companion fields
        private const val TAG = "CameraImageView"
        //endregion companion fields
    }

    //region Methods
    fun setSizes(imageSize: Int, imageMargin: Int)
    {
        // Side of the square image once the margin is taken off both sides; for example, imageSize
        // 120 and margin 10 give 100.
        _imageSize  = imageSize  - imageMargin * 2
        _imageMargin = imageMargin

        // Clearing the children first lets setSizes be called again without adding the views
        // twice.
        removeAllViews()

        // Square params, centred by all four parent constraints, with the margin on every side.
        var params = LayoutParams(_imageSize, _imageSize)

        with(params) {
            startToStart = LayoutParams.PARENT_ID
            endToEnd     = LayoutParams.PARENT_ID
            topToTop     = LayoutParams.PARENT_ID
            bottomToBottom = LayoutParams.PARENT_ID
            leftMargin   = _imageMargin
            rightMargin  = _imageMargin
            bottomMargin = _imageMargin
            topMargin    = _imageMargin
        }

        addView(_imageView, params)

        // The bar is the image side minus one margin wide and a fifth of the side high; for
        // example, a side of 100 and a margin of 10 give 90 by 20.
        params = LayoutParams(_imageSize - _imageMargin, _imageSize / 5)

        with(params) {
            startToStart = LayoutParams.PARENT_ID
            endToEnd     = LayoutParams.PARENT_ID
            // Anchors the bar to the image's bottom edge, lifted by the progress_bar_margin
            // dimension, so it overlays the lower part of the photo.
            bottomToBottom = _imageView.id
            bottomMargin = resources.getDimensionPixelSize(R.dimen.progress_bar_margin)
        }

        addView(_progressBar, params)

        // The icon is half the image side (50 for a side of 100). It is pinned to the parent's
        // bottom-end corner with no margin, so it overlaps the image's corner.
        params = LayoutParams(_imageSize / 2, _imageSize / 2)

        with(params) {
            endToEnd     = LayoutParams.PARENT_ID
            bottomToBottom = LayoutParams.PARENT_ID
        }

        addView(_statusIcon, params)

        // postInvalidate may be called off the UI thread; it only schedules a redraw.
        postInvalidate()
    }

    fun setImageDrawable(drawable: Drawable?) {
        _imageView.setImageDrawable(drawable)
        postInvalidate()
    }

    /**
     * The foreground goes to the inner image, so overlays draw over the photo and not over the bar
     * or the icon; getForeground reads the same drawable back.
     */
    override fun setForeground(foreground: Drawable?)
    {
        _imageView.foreground = foreground
        postInvalidate()
    }

    override fun getForeground(): Drawable?
    {
        return _imageView.foreground
    }

    /**
     * Replaces the mutated default background; unlike the other setters, it does not request a
     * redraw.
     */
    fun setImageViewBackground(background: Drawable)
    {
        _imageView.background = background
    }

    fun setPhotoStatusId(photoStatusId: Int)
    {
        CameraDebug.logDebug(TAG, "setPhotoStatusId oldPhotoStatusId: $_photoStatusId > newPhotoStatusId: $photoStatusId")
        _photoStatusId = photoStatusId
        // Only UPLOADED, WARNING, ERROR and INACCESIBLE_FILE have an icon; any other id clears the
        // image.
        val drawableId: Int? = when
        {
            _photoStatusId == PhotoStatus.UPLOADED.statusId       -> R.drawable.ic_ir_in_progress
            _photoStatusId == PhotoStatus.WARNING.statusId        -> R.drawable.ic_warning
            _photoStatusId == PhotoStatus.ERROR.statusId          -> R.drawable.ic_error
            _photoStatusId == PhotoStatus.INACCESIBLE_FILE.statusId  -> R.drawable.ic_error_oval
            else                                                  -> null
        }
        val drawable = if (drawableId != null)
            resources.getDrawable(drawableId, null)
        else
            null
        _statusIcon.setImageDrawable(drawable)
        // Visibility is decided apart from the drawable. NONE and OK hide the icon, while any
        // other unmapped id leaves it visible but empty.
        _statusIcon.visibility = if ((_photoStatusId == PhotoStatus.NONE.statusId) ||
                                     (_photoStatusId == PhotoStatus.OK.statusId))
            View.GONE
        else
            View.VISIBLE
    }

    fun setProgress(progress: Int)
    {
        CameraDebug.logDebug(TAG, "setProgress oldProgress: ${_progressBar.progress} > progress: $progress")
        // Clamps the value to 0..100; for example, 150 becomes 100 and hides the bar, and -5
        // becomes 0 and shows it unless the status is NONE.
        _progressBar.progress = when
        {
            progress < 0 -> 0
            progress > 100 -> 100
            else -> progress
        }
        // The status is read only here, so a later setPhotoStatusId does not re-check the bar's
        // visibility.
        _progressBar.visibility = if ((_photoStatusId == PhotoStatus.NONE.statusId) ||
                                      (_progressBar.progress == 100))
            View.GONE
        else
            View.VISIBLE
        _progressBar.postInvalidate()
    }
    //endregion Methods

}
