// Stand-in for OpenCV's Android-only Utils (native code that the desktop build lacks): copies
// pixels between a Bitmap and an 8-bit Mat through the bitmap's ARGB values.
package org.opencv.android

import android.graphics.Bitmap
import org.opencv.core.CvType
import org.opencv.core.Mat

object Utils {
    /** Fills [mat] with the bitmap's pixels as 8-bit RGBA (CV_8UC4). */
    fun bitmapToMat(bitmap: Bitmap?, mat: Mat) {
        requireNotNull(bitmap) { "Bitmap is null" }
        val width = bitmap.width
        val height = bitmap.height
        val argb = IntArray(width * height)
        bitmap.getPixels(argb, 0, width, 0, 0, width, height)
        val bytes = ByteArray(argb.size * 4)
        for (i in argb.indices) {
            val p = argb[i]
            bytes[i * 4] = (p shr 16).toByte()
            bytes[i * 4 + 1] = (p shr 8).toByte()
            bytes[i * 4 + 2] = p.toByte()
            bytes[i * 4 + 3] = (p ushr 24).toByte()
        }
        mat.create(height, width, CvType.CV_8UC4)
        mat.put(0, 0, bytes)
    }

    /** Writes an 8-bit Mat of 1 (grey), 3 (RGB) or 4 (RGBA) channels into the bitmap of its size. */
    fun matToBitmap(mat: Mat, bitmap: Bitmap) {
        val channels = mat.channels()
        require(mat.depth() == CvType.CV_8U && channels in listOf(1, 3, 4)) { "Mat must be 8-bit, 1, 3 or 4 channels" }
        require(mat.cols() == bitmap.width && mat.rows() == bitmap.height) { "Mat and Bitmap differ in size" }
        val bytes = ByteArray((mat.total() * channels).toInt())
        mat.get(0, 0, bytes)
        val argb = IntArray(mat.total().toInt())
        for (i in argb.indices) {
            val o = i * channels
            val r = bytes[o].toInt() and 0xff
            val g = if (channels == 1) r else bytes[o + 1].toInt() and 0xff
            val b = if (channels == 1) r else bytes[o + 2].toInt() and 0xff
            val a = if (channels == 4) bytes[o + 3].toInt() and 0xff else 0xff
            argb[i] = (a shl 24) or (r shl 16) or (g shl 8) or b
        }
        bitmap.setPixels(argb, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    }
}
