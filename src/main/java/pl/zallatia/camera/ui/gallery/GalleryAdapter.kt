package pl.zallatia.camera.ui.gallery

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import pl.zallatia.camera.util.PhotoHolder
import pl.zallatia.camera.util.PhotoStatus

/**
 * Implementacja interfejsu IGalleryAdapter, definiującą właściwości i metody, jakie galeria oczekuje od klasy
 * dostarczającej zdjęcia do wyświetlenia.
 * W tym adapterze zdjęcia pochodzą z PhotoHolder.
 */
class GalleryAdapter: IGalleryAdapter {
    /**
     * Reads PhotoHolder live, so the count follows additions and deletions without caching.
     */
    override val count: Int
        get() = PhotoHolder.INSTANCE.photosCount()

    override fun getThumbnail(index: Int): Drawable? =
        PhotoHolder.INSTANCE.getThumbnail(index)

    override fun removePhoto(index: Int) {
        PhotoHolder.INSTANCE.deletePhoto(index, true)
    }

    override fun getPhoto(index: Int): Bitmap? =
            PhotoHolder.INSTANCE.getPhoto(index)
    /**
     * ERROR, WARNING and UPLOADED win over problems; any other status with problems shows as
     * WARNING.
     */
    override fun getPhotoStatusId(index: Int): Int {
        val photoData = PhotoHolder.INSTANCE.getPhotoData(index)
        // zdjęcia z problemami są wyświetlane z komunikatem warning
        return if (photoData != null)
            when {
                photoData.statusId == PhotoStatus.ERROR.statusId ||
                        photoData.statusId == PhotoStatus.WARNING.statusId ||
                        photoData.statusId == PhotoStatus.UPLOADED.statusId -> photoData.statusId
                (!photoData.problems.isEmpty()) -> PhotoStatus.WARNING.statusId
                else -> photoData.statusId
            }
        else PhotoStatus.OK.statusId
    }

    override fun getProgress(index: Int): Int {
        val photoData = PhotoHolder.INSTANCE.getPhotoData(index)
        // Missing data counts as complete, so no progress bar is shown.
        return photoData?.progress ?: 100
    }

}
