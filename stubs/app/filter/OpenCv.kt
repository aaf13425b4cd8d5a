// Stand-in: the OpenCV build that ImageFilter.kt was written against calls its members by short
// names, and no registry serves it. These objects give ImageFilter.kt those names and hand each
// call on to the served OpenCV (org.openpnp:opencv).
package app.filter

import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Size

object Core {
    /** LUT */
    fun a(src: Mat, lut: Mat?, dst: Mat) = org.opencv.core.Core.LUT(src, lut, dst)

    /** bitwise_and */
    fun b(src1: Mat, src2: Mat, dst: Mat) = org.opencv.core.Core.bitwise_and(src1, src2, dst)
}

object CvType {
    val a = org.opencv.core.CvType.CV_8UC1
    val b = org.opencv.core.CvType.CV_8UC3
}

object Imgproc {
    val COLOR_BGR2GRAY = org.opencv.imgproc.Imgproc.COLOR_BGR2GRAY
    val COLOR_RGB2GRAY = org.opencv.imgproc.Imgproc.COLOR_RGB2GRAY
    val COLOR_GRAY2BGR = org.opencv.imgproc.Imgproc.COLOR_GRAY2BGR
    val COLOR_BGR2BGRA = org.opencv.imgproc.Imgproc.COLOR_BGR2BGRA
    val ADAPTIVE_THRESH_MEAN_C = org.opencv.imgproc.Imgproc.ADAPTIVE_THRESH_MEAN_C
    val THRESH_BINARY = org.opencv.imgproc.Imgproc.THRESH_BINARY

    /** cvtColor */
    fun a(src: Mat, dst: Mat, code: Int) = org.opencv.imgproc.Imgproc.cvtColor(src, dst, code)

    /** medianBlur */
    fun b(src: Mat, dst: Mat, ksize: Int) = org.opencv.imgproc.Imgproc.medianBlur(src, dst, ksize)

    /** adaptiveThreshold */
    fun a(src: Mat, dst: Mat, maxValue: Double, method: Int, type: Int, blockSize: Int, c: Double) =
        org.opencv.imgproc.Imgproc.adaptiveThreshold(src, dst, maxValue, method, type, blockSize, c)

    /** resize */
    fun a(src: Mat, dst: Mat, size: Size) = org.opencv.imgproc.Imgproc.resize(src, dst, size)

    /** bilateralFilter */
    fun a(src: Mat, dst: Mat, d: Int, sigmaColor: Double, sigmaSpace: Double) =
        org.opencv.imgproc.Imgproc.bilateralFilter(src, dst, d, sigmaColor, sigmaSpace)

    /** GaussianBlur */
    fun a(src: Mat, dst: Mat, ksize: Size, sigmaX: Double, sigmaY: Double) =
        org.opencv.imgproc.Imgproc.GaussianBlur(src, dst, ksize, sigmaX, sigmaY)

    /** filter2D */
    fun a(src: Mat, dst: Mat, ddepth: Int, kernel: Mat, anchor: Point, delta: Double) =
        org.opencv.imgproc.Imgproc.filter2D(src, dst, ddepth, kernel, anchor, delta)
}

/** cols() */
fun Mat.a(): Int = cols()

/** rows() */
fun Mat.e(): Int = rows()

/** get(row, col) */
fun Mat.a(row: Int, col: Int): DoubleArray = get(row, col)
