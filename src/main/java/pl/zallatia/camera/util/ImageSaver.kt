package pl.zallatia.camera.util

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * Saves the photos as JPEG files. A directory is either absolute or a name under the app's
 * pictures folder; saved files are handed to the media scanner when scanFiles is set.
 */
class ImageSaver {
    private var _scanFiles = false

    fun setScanFiles(scanFiles: Boolean) {
        _scanFiles = scanFiles
    }

    private fun getDirectory(context: Context, directory: String?): File {
        // A leading separator marks an absolute path used as is; "photos" goes under the pictures
        // folder.
        if (directory != null && directory.startsWith(File.separator)) return File(directory)
        // getExternalFilesDir gives null when external storage is unavailable; internal files are
        // used then.
        val pictures = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir
        return if (directory.isNullOrEmpty()) pictures else File(pictures, directory)
    }

    fun createImageDirectoryIfNeeded(context: Context, directory: String?) {
        // mkdirs returns false when the folder already exists; the result is not needed.
        getDirectory(context, directory).mkdirs()
    }

    /**
     * The path of name.jpg in the directory; a null name gives a new unique one.
     */
    fun getPath(context: Context, directory: String?, name: String?): String =
        File(getDirectory(context, directory), (name ?: UUID.randomUUID().toString()) + ".jpg").path

    fun saveFile(context: Context, bitmap: Bitmap, path: String?, quality: Int): File {
        val file = File(path!!)
        // use closes the stream even when compress throws; quality is the JPEG quality, 0 to 100.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        // Scanning runs asynchronously, after the file has been written and closed.
        if (_scanFiles) MediaScannerConnection.scanFile(context, arrayOf(file.path), arrayOf("image/jpeg"), null)
        return file
    }
}
