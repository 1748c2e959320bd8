/*
 * Shows a scrolling strip of thumbnails supplied by an IGalleryAdapter, spread over one or more
 * rows, and lets the user pick one as current. setMaxRows builds the view tree (scroll view, then
 * _content, then row LinearLayouts) and picks horizontal or vertical scrolling and mirroring from
 * the device orientation. refreshGallery then reads thumbnails, statuses and progress from the
 * adapter, and addPhoto deals them out across the rows. Taps go through one shared listener to
 * setCurrentIndex, which moves the selection highlight and notifies OnPhotoClickedListener.
 * setMaxRows must run before photos are added, and any rebuild empties the rows, so refreshGallery
 * has to follow it.
 */
package pl.zallatia.camera.ui.gallery

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.constraintlayout.widget.ConstraintLayout

import pl.zallatia.camera.R
import pl.zallatia.camera.util.CameraDebug
import pl.zallatia.camera.util.PhotoStatus

open class CameraGalleryView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    companion object {
        /**
         * View tag key under which addPhoto stores each thumbnail's adapter index; the click
         * listener reads it back as an Int.
         */
        val PHOTO_INDEX_TAG = R.id.photoIndex
        const val TAG = "CameraGalleryView"
    }

    /**
     * Degrees, compared against 0, 90, 180 and 270; only setDeviceOrientation changes it, and that
     * call rebuilds the layout.
     */
    private var _deviceOrientation: Int = 0
    var heightOneRow: Int = resources.getDimensionPixelSize(R.dimen.gallery_height_one_row)
    var heightTwoRows: Int = resources.getDimensionPixelSize(R.dimen.gallery_height_two_rows)
    var thumbnailSize: Int = resources.getDimensionPixelSize(R.dimen.thumbnail_size)
    var thumbnailMargin: Int = resources.getDimensionPixelSize(R.dimen.thumbnail_margin)
    /**
     * The paddings are read only when setMaxRows builds rows and when addPhoto sets margins, so
     * new values show only after those run again.
     */
    var horizontalPadding = 0
    var verticalPadding = 0
    /**
     * Set by setGalleryAdapter; hasGalleryAdapter lets callers check first, because
     * getGalleryAdapter would otherwise throw on an unset lateinit.
     */
    private lateinit var galleryAdapter: IGalleryAdapter
    private val _content: LinearLayout = LinearLayout(context)
    private val _horizontalScrollView = HorizontalScrollView(context, null, 0)
    private var _verticalScrollView = ScrollView(context, null, 0)
    private val _rows = ArrayList<LinearLayout>()
    var emptyThumbnailBackground: Boolean = true
    var selectedThumbnailForeground = resources.getDrawable(R.drawable.selected_photo_background, null)
    private val _photos = ArrayList<CameraImageView>()
    /**
     * While true, taps on thumbnails are ignored.
     */
    var review: Boolean = false
    /**
     * Chooses how selection is shown: true swaps the image for the selected drawable, false lays
     * that drawable over the image as a foreground.
     */
    var replacePhoto: Boolean = false
    private var _currentIndex: Int = 0
    /**
     * Number of row layouts. addPhoto takes the index modulo this value and indexes _rows, so it
     * must be at least 1 and the rows must exist before photos are added.
     */
    private var _maxRows: Int = 1
    private var _showErroIcon = false
    private val onPhotoClick: View.OnClickListener
    var onPhotoClicked: OnPhotoClickedListener? = null

    init {
        _horizontalScrollView.id = R.id.horizontalScrollView
        _horizontalScrollView.isFillViewport = true
        _verticalScrollView.id = R.id.verticalScrollView
        _verticalScrollView.isFillViewport = true
        _content.id = R.id.galleryContent
        _content.setPadding(0, 0, 0, 0)
        _content.gravity = Gravity.CENTER
        _content.background = resources.getDrawable(R.drawable.gallery_panel_background, null)
        // One listener instance is shared by all thumbnails.
        onPhotoClick = object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!review) {
                    // The bitmap is fetched before setCurrentIndex and passed on even when it is
                    // null; false keeps the gallery from scrolling on a tap.
                    val index: Int = v.getTag(PHOTO_INDEX_TAG) as Int
                    if (_currentIndex != index) {
                        val bitmap: Bitmap? = galleryAdapter.getPhoto(index)
                        setCurrentIndex(index, false)
                        onPhotoClicked?.onClicked(index, bitmap)
                    }
                }
            }
        }
    }

    /**
     * Orientation decides the scroll axis and the mirroring, so the layout is rebuilt here. The
     * rows come back empty, so refreshGallery must run afterward to show photos again.
     */
    fun setDeviceOrientation(deviceOrientation: Int) {
        _deviceOrientation = deviceOrientation
        setMaxRows(_maxRows)
    }

    fun setMaxRows(maxRows: Int) {
        _maxRows = maxRows
        // Old rows are emptied and every container is detached from its parent before reuse,
        // because addView throws for a view that still has a parent.
        for (i in _rows.indices) {
            val linearLayout: LinearLayout = _rows[i]
            linearLayout.removeAllViews()
        }
        _rows.clear()
        _content.removeAllViews()
        _horizontalScrollView.removeAllViews()
        _verticalScrollView.removeAllViews()
        removeAllViews()
        // In horizontal mode the rows stack vertically inside _content and each row runs
        // horizontally; vertical mode swaps the two axes.
        if (isHorizontal) {
            _content.orientation = LinearLayout.VERTICAL
            _content.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        } else {
            _content.orientation = LinearLayout.HORIZONTAL
            _content.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        }
        // 180 flips the content left to right and 270 flips it top to bottom; addPhoto also
        // rotates each thumbnail by the same angle.
        if (_deviceOrientation == 180) {
            _content.scaleX = -1f
            _content.scaleY = 1f
        } else if (_deviceOrientation == 270) {
            _content.scaleX = 1f
            _content.scaleY = -1f
        } else {
            _content.scaleX = 1f
            _content.scaleY = 1f
        }
        var totalContentWidth = 0
        var totalContentHeight = 0
        for (i in 0 until maxRows) {
            val rowLayout = LinearLayout(context)
            if (isHorizontal) {
                rowLayout.orientation = LinearLayout.HORIZONTAL
                // Example with two rows, thumbnailSize 100 and verticalPadding 10: row 0 has top
                // padding 10 and height 120, row 1 has top padding 0 and height 110, so
                // totalContentHeight is 230.
                rowLayout.setPadding(0, (1 - i) * verticalPadding, horizontalPadding, verticalPadding)
                _rows.add(rowLayout)
                val height = thumbnailSize + verticalPadding * (2 - i)
                rowLayout.minimumHeight = height
                val params = LayoutParams(LayoutParams.WRAP_CONTENT, height)
                _content.addView(rowLayout, params)
                totalContentHeight += height
            } else {
                rowLayout.orientation = LinearLayout.VERTICAL
                rowLayout.setPadding((1 - i) * horizontalPadding, 0, horizontalPadding, verticalPadding)
                _rows.add(rowLayout)
                // The same scheme on the other axis: with horizontalPadding 10, row 0 is 120 wide
                // and row 1 is 110.
                val width = thumbnailSize + horizontalPadding * (2 - i)
                rowLayout.minimumWidth = width
                val params = LayoutParams(width, LayoutParams.WRAP_CONTENT)
                _content.addView(rowLayout, params)
                totalContentWidth += width
            }
        }
        _content.minimumWidth = totalContentWidth
        _content.minimumHeight = totalContentHeight
        if (isHorizontal) {
            val scrollViewLayoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            // 0 is ConstraintLayout's parent id, so these four constraints center the scroll view
            // in this layout.
            scrollViewLayoutParams.startToStart = 0
            scrollViewLayoutParams.endToEnd = 0
            scrollViewLayoutParams.topToTop = 0
            scrollViewLayoutParams.bottomToBottom = 0
            _horizontalScrollView.addView(_content, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            addView(_horizontalScrollView, scrollViewLayoutParams)
        } else {
            val scrollViewLayoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            scrollViewLayoutParams.startToStart = 0
            scrollViewLayoutParams.endToEnd = 0
            scrollViewLayoutParams.topToTop = 0
            scrollViewLayoutParams.bottomToBottom = 0
            _verticalScrollView.addView(_content, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            addView(_verticalScrollView, scrollViewLayoutParams)
        }
        invalidate()
    }

    /**
     * Deselects the old thumbnail first: in replacePhoto mode its adapter thumbnail is put back,
     * otherwise its foreground is cleared. An out-of-range index leaves _currentIndex unchanged,
     * so no thumbnail stays highlighted.
     */
    open fun setCurrentIndex(index: Int, scrollToIndex: Boolean) {
        if (_photos.size > _currentIndex) {
            _photos[_currentIndex].isSelected = false
            if (replacePhoto) {
                _photos[_currentIndex].setImageDrawable(galleryAdapter.getThumbnail(_currentIndex))
            } else {
                _photos[_currentIndex].foreground = null
            }
        }
        if (_photos.size > index) {
            _currentIndex = index
            _photos[_currentIndex].isSelected = true
            if (replacePhoto) {
                // mutate() keeps state changes on this drawable from reaching other drawables
                // loaded from the same resource.
                _photos[_currentIndex].setImageDrawable(selectedThumbnailForeground.mutate())
            } else {
                _photos[_currentIndex].foreground = selectedThumbnailForeground.mutate()
            }
        }
        if (scrollToIndex) {
            if (isHorizontal) {
                // Scrolls so the selected column sits near the end of the content. Example:
                // content width 1000, thumbnailSize 100, horizontalPadding 10, 10 photos, 2 rows,
                // current index 2 in column 1: 1000 - 110 * (5 - 1) = 560. The result is not
                // clamped, so it can be negative.
                val scrollX = _content.width -
                    (thumbnailSize + horizontalPadding) *
                    (_photos.size / _maxRows - _currentIndex / _maxRows)
                _horizontalScrollView.scrollTo(scrollX, 0)
            } else {
                // Vertical counterpart: content height 1000, thumbnailSize 100, verticalPadding
                // 10, 10 photos, 2 rows and index 7 give 1000 - 110 * (5 - 3) = 780.
                val scrollY = _content.height -
                    (thumbnailSize + verticalPadding) *
                    (_photos.size / _maxRows - _currentIndex / _maxRows)
                _verticalScrollView.scrollTo(0, scrollY)
            }
        }
    }

    fun hasGalleryAdapter(): Boolean {
        return this::galleryAdapter.isInitialized
    }

    fun getGalleryAdapter(): IGalleryAdapter {
        return galleryAdapter
    }

    /**
     * Replacing the adapter rebuilds every thumbnail at once, so the rows must already exist
     * through setMaxRows.
     */
    open fun setGalleryAdapter(adapter: IGalleryAdapter) {
        galleryAdapter = adapter
        refreshGallery()
    }

    /**
     * Positions whose thumbnail is null get no view. When _showErroIcon is set, it overrides every
     * adapter status, and it only takes effect here, not when showErrorIcon is called.
     */
    open fun refreshGallery() {
        clear()
        val size = galleryAdapter.count
        for (i in 0 until size) {
            val thumbnail = galleryAdapter.getThumbnail(i)
            if (thumbnail != null) {
                val statusId =
                    if (_showErroIcon) PhotoStatus.INACCESIBLE_FILE.statusId else galleryAdapter.getPhotoStatusId(i)
                addPhoto(thumbnail, i, statusId, galleryAdapter.getProgress(i))
            }
        }
        invalidate()
    }

    /**
     * Keeps the row layouts and _currentIndex; only the thumbnail views and the _photos list are
     * dropped.
     */
    fun clear() {
        for (i in _rows.indices) {
            val linearLayout: LinearLayout = _rows[i]
            linearLayout.removeAllViews()
        }
        _photos.clear()
    }

    fun getPhoto(index: Int): Bitmap? {
        return galleryAdapter.getPhoto(index)
    }

    fun getContentWidth(): Int {
        return _content.width
    }

    fun getCameraImageView(index: Int): CameraImageView? {
        return if (index >= 0 && index < _photos.size) _photos[index] else null
    }

    fun showErrorIcon(showError: Boolean) {
        _showErroIcon = showError
    }

    /**
     * True for 0 and 180, or any multiple of 180, which gives a horizontally scrolling gallery.
     */
    private val isHorizontal: Boolean
        get() = _deviceOrientation % 180 == 0

    /**
     * Builds one CameraImageView with the adapter index as its tag, rotates it to the device
     * orientation, and appends it to a row and to _photos. Its outer background is always
     * photo_background; emptyThumbnailBackground picks the inner one.
     */
    private fun addPhoto(thumbnail: Drawable, index: Int, photoStatusId: Int, progress: Int) {
        CameraDebug.logDebug(TAG, "addPhoto index: $index photoStatusId: $photoStatusId progress: $progress")
        val photoImageView = CameraImageView(context)
        photoImageView.setSizes(thumbnailSize, thumbnailMargin)
        photoImageView.setTag(PHOTO_INDEX_TAG, index)
        photoImageView.rotation = _deviceOrientation.toFloat()
        val photoBackground = resources.getDrawable(R.drawable.photo_background, null)
        photoImageView.background = photoBackground.mutate()
        val backgroundResId = if (emptyThumbnailBackground) {
            R.drawable.photo_background
        } else {
            R.drawable.gallery_photo_background
        }
        val imageViewBackground = resources.getDrawable(backgroundResId, null)
        photoImageView.setImageViewBackground(imageViewBackground.mutate())
        photoImageView.setImageDrawable(thumbnail)
        photoImageView.setOnClickListener(onPhotoClick)
        photoImageView.setPhotoStatusId(photoStatusId)
        photoImageView.setProgress(progress)
        // The leading margin spaces thumbnails along a row: a start margin when horizontal, a top
        // margin when vertical.
        val lp = LinearLayout.LayoutParams(thumbnailSize, thumbnailSize)
        if (isHorizontal) {
            lp.setMargins(horizontalPadding, 0, 0, 0)
        } else {
            lp.setMargins(0, verticalPadding, 0, 0)
        }
        photoImageView.layoutParams = lp
        // Rows are filled in reverse order when the content is mirrored by the device orientation
        val row: LinearLayout = if (_deviceOrientation == 0 || _deviceOrientation == 270) {
            _rows[index % _maxRows]
        } else {
            _rows[_maxRows - 1 - index % _maxRows]
        }
        row.addView(photoImageView, lp)
        _photos.add(photoImageView)
    }

    /**
     * Receives the adapter index read from the tag and the adapter's bitmap for it, which may be
     * null.
     */
    interface OnPhotoClickedListener {
        fun onClicked(index: Int, photo: Bitmap?)
    }
}
