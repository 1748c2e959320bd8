/*
 * An IGalleryAdapter that supplies placeholder or error thumbnails but no photos. It reads
 * statuses from PhotoHolder, ignores removal, and reports status NONE and progress 100 for every
 * index, which would hide a CameraImageView's icon and bar.
 */
package pl.zallatia.camera.ui.gallery

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import pl.zallatia.camera.util.PhotoHolder
import pl.zallatia.camera.util.PhotoStatus

class SceneHelperAdapter: IGalleryAdapter
{
    private var _defaultThumbnail: Drawable? = null
    var errorIRDrawable: Drawable? = null
    var errorMTDrawable: Drawable? = null
    var canAddPhotos = true

    fun setDefaultThumbnail(thumbnail: Drawable)
    {
        _defaultThumbnail = thumbnail
    }

    // Adds one extra slot when PhotoHolder has no current index and canAddPhotos is true; for
    // example, 3 photos give a count of 4.
    override val count: Int
        get() = if ((PhotoHolder.INSTANCE.currentIndex == null) && canAddPhotos)
        {
            PhotoHolder.INSTANCE.photosCount() + 1
        }
        else
        {
            PhotoHolder.INSTANCE.photosCount()
        }

    override fun getThumbnail(index: Int): Drawable?
    {
        // ERROR picks errorIRDrawable, and WARNING or a non-empty problem list picks
        // errorMTDrawable; each falls back to the default. An index with no data, such as the
        // extra slot, gets the default.
        val photoData = PhotoHolder.INSTANCE.getPhotoData(index)
        return if (photoData != null)
            when
            {
                (photoData.statusId == PhotoStatus.ERROR.statusId)   -> errorIRDrawable ?: _defaultThumbnail
                (photoData.statusId == PhotoStatus.WARNING.statusId) ||
                        (!photoData.problems.isEmpty())     -> errorMTDrawable ?: _defaultThumbnail
                else                                           -> _defaultThumbnail
            }
        else
            _defaultThumbnail
    }

    override fun removePhoto(index: Int)
    {
        return
    }

    override fun getPhoto(index: Int): Bitmap?
    {
        return null
    }

    override fun getPhotoStatusId(index: Int): Int
    {
        return PhotoStatus.NONE.statusId
    }

    override fun getProgress(index: Int): Int
    {
        return 100
    }

}
