/*
 * Copies EXIF date and time tags between photos. exifAttributesToRescue reads up to four timestamp
 * tags from a path, bytes or a stream into a map. updatePhotoExif writes such a map into a file,
 * adding only the tags the file lacks.
 */
package pl.zallatia.camera.util

import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream

class ExifService {
    fun updatePhotoExif(file: File, exifAttributes: Map<String, String>?) {
        // A null or empty map returns before the file is opened.
        if (exifAttributes == null || exifAttributes.isEmpty()) return
        val ei = ExifInterface(file)
        for ((key, value) in exifAttributes) {
            // Existing tags are kept, so values already in the file are never overwritten.
            if (!ei.hasAttribute(key)) {
                ei.setAttribute(key, value)
            }
        }
        // Writes the changes back into the file; ExifInterface may throw IOException here.
        ei.saveAttributes()
    }

    fun updatePhotoExif(path: String, exifAttributes: Map<String, String>?) {
        val file = File(path)
        // A missing file is skipped silently.
        if (file.exists()) updatePhotoExif(file, exifAttributes)
    }

    private fun exifRememberAttribute(
        exifInterface: ExifInterface, key: String,
        attributes: MutableMap<String, String>
    ) {
        val attribute = exifInterface.getAttribute(key)
        // Absent tags are left out, so the map can be empty.
        if (attribute != null) attributes[key] = attribute
    }

    @Throws(IOException::class)
    fun exifAttributesToRescue(path: String): Map<String, String>? {
        return exifAttributesToRescue(ExifInterface(path))
    }

    fun exifAttributesToRescue(bytes: ByteArray): Map<String, String> {
        return exifAttributesToRescue(ExifInterface(ByteArrayInputStream(bytes)))
    }

    @Throws(IOException::class)
    fun exifAttributesToRescue(inputStream: InputStream): Map<String, String> {
        return exifAttributesToRescue(ExifInterface(inputStream))
    }

    private fun exifAttributesToRescue(exifInterface: ExifInterface): Map<String, String> {
        val exifAttributes: MutableMap<String, String> = HashMap()
        exifRememberAttribute(exifInterface, ExifInterface.TAG_DATETIME, exifAttributes)
        exifRememberAttribute(exifInterface, ExifInterface.TAG_SUBSEC_TIME, exifAttributes)
        exifRememberAttribute(exifInterface, ExifInterface.TAG_DATETIME_DIGITIZED, exifAttributes)
        exifRememberAttribute(exifInterface, ExifInterface.TAG_DATETIME_ORIGINAL, exifAttributes)
        return exifAttributes
    }
}
