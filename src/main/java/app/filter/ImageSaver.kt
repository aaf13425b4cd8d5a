/*
 * Writes a bitmap as a full-quality JPEG into a named folder under the app's external pictures
 * directory: create fixes the folder, setFileName must come before save, and save creates any
 * missing folders first.
 */
package app.filter

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import java.io.File
import java.io.FileOutputStream

/** Saves bitmaps as JPEG files into one folder of the app's pictures storage. */
class ImageSaver private constructor(val directory: File) {
    private var fileName: String = ""
    var filePath: String? = null
        private set

    fun initDirectory(directory: File) {
        if (!directory.exists()) {
            directory.mkdirs()
        }
    }

    fun setFileName(fileName: String) {
        this.fileName = fileName
    }

    fun save(bitmap: Bitmap) {
        initDirectory(directory)
        val file = File(directory, fileName)
        // filePath changes only when compress reports success; after a failed save it keeps the
        // previous file's path, or null.
        if (FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }) {
            filePath = file.absolutePath
        }
    }

    companion object {
        fun create(context: Context, directoryName: String): ImageSaver {
            val pictures = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            return ImageSaver(File(pictures, directoryName))
        }
    }
}
