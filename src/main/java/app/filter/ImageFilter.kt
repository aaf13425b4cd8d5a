/*
 * Runs four OpenCV filters over one image file and saves what they produce. Each filter decodes
 * the file on its own. startCartoonify runs the filters concurrently on GlobalScope, and each one
 * stores its bitmap under its own key in the shared resultBitmaps. Only after all four finish does
 * it prepare the save directory, write each bitmap through saveBitmap, collect the returned paths
 * in savedPaths, append the source path and pass the list to imageFilterResponse.onSuccess as a
 * JSON array string. The cartoon filter's Boolean result gates that callback, and its catch block
 * is where onFailure is called.
 */
package app.filter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.DisplayMetrics
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import kotlin.math.sqrt
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/**
 * Holds the callback that reports results and the Context used for saving; resultBitmaps and
 * savedPaths belong to the instance and are shared by every filter run on it.
 */
class ImageFilter(val imageFilterResponse: ImageFilterResponse, private val context : Context) {
    // The four filters of startCartoonify store their results into it at once.
    val resultBitmaps: MutableMap<String, Bitmap> = Collections.synchronizedMap(mutableMapOf<String, Bitmap>())
    /**
     * Written only inside startCartoonify after awaitAll returns, so the concurrently running
     * filters never touch it.
     */
    val savedPaths = mutableListOf<String>()

    /**
     * Recolors matImage in place with the table from buildColorLookupTable and returns the same
     * Mat, so callers may ignore the result.
     */
    private fun applyLookupTable(matImage: Mat, numberOfColors: Int): Mat {
        // Create a lookupTable
        val lookupTable = buildColorLookupTable(numberOfColors)
        Core.LUT(matImage, lookupTable, matImage)
        return matImage
    }

    /**
     * Builds a 256-entry 8-bit table that maps each level up to the next multiple of 256 /
     * numberOfColors. For 5 colors the step is 51: 0..51 map to 51, 52..102 to 102, and so on up
     * to 205..255 mapping to 255, which leaves five output levels.
     */
    fun buildColorLookupTable(numberOfColors: Int): Mat? {
        if (numberOfColors < 0 || numberOfColors > 256) {
            println("Invalid Number of Colors. It must be between 0 and 256 inclusive.")
            return null
        }
        // 256 rows, one column
        val lookupTable = Mat.zeros(Size(1.0, 256.0), CvType.CV_8UC1)
        var lastI = 0
        var i = 0
        while (i < 256) {
            lookupTable.put(i, 0, i.toDouble())
            // Entries below this step that are still zero take the step's value
            for (j in lastI..<i) {
                // Only zero entries are overwritten, so the value written at the previous step
                // keeps its own level. Index 0, written as 0 on the first pass, is still zero and
                // so joins the first band.
                if (lookupTable.get(j, 0)[0].toInt() == 0) {
                    lookupTable.put(j, 0, *lookupTable.get(i, 0))
                }
            }
            lastI = i
            // Integer division, so 5 colors give a step of 51.
            i += 256 / numberOfColors
        }
        return lookupTable
    }

    /**
     * Produces a black-and-white line image. The image goes to grayscale, gets a 15-pixel median
     * blur, then a mean threshold over 9×9 blocks with offset 2, so a pixel turns white only when
     * it is brighter than its block mean minus 2. Nothing here is caught, so an OpenCV error
     * reaches startCartoonify's awaitAll.
     */
    fun applyAdaptiveThreshold(path: String, displayMetrics: DisplayMetrics) {
        val bmp = loadBitmapForPath(path, displayMetrics) ?: return
        val matImage = Mat()
        Utils.bitmapToMat(bmp, matImage)
        Imgproc.cvtColor(matImage, matImage, Imgproc.COLOR_BGR2GRAY)
        Imgproc.medianBlur(matImage, matImage, 15)
        Imgproc.adaptiveThreshold(
            matImage,
            matImage,
            255.0,
            Imgproc.ADAPTIVE_THRESH_MEAN_C,
            Imgproc.THRESH_BINARY,
            9,
            2.0
        )
        // matToBitmap expands the single-channel Mat into this ARGB bitmap of the same size.
        val resultBitmap = Bitmap.createBitmap(matImage.cols(), matImage.rows(), Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(matImage, resultBitmap)
        resultBitmaps["AdaptiveThreshold"] = resultBitmap

    }

    /**
     * Keeps the path only when saveBitmap returns a non-empty one.
     */
    private fun recordSavedBitmap(filterName: String, bitmap: Bitmap) {
        val path = saveBitmap(context, filterName, bitmap)
        if (!path.isNullOrEmpty()) {
            savedPaths.add(path) // Save the path if successful
        }
    }

    /**
     * Called once per run before the saves, with the same "Vistago" name that saveBitmap passes to
     * ImageSaver.create.
     */
    private fun initSaveDirectory() {
        val imageSaver = ImageSaver.create(context, "Vistago")
        val directory = imageSaver.directory
        imageSaver.initDirectory(directory)
    }

    fun startCartoonify(path: String, displayMetrics: DisplayMetrics) {
        // The four async children run concurrently on GlobalScope's default dispatcher.
        GlobalScope.launch {
            // Create a list of asynchronous tasks for each filter
            val cartoonifyTask = async { cartoonify(path, displayMetrics) }
            val reduceColorsTask = async { applyGreyShade(path, displayMetrics) }
            val medianFilterTask = async { applyMedianFilter(path, displayMetrics) }
            val adaptiveThresholdTask = async { applyAdaptiveThreshold(path, displayMetrics) }

            // Wait for all tasks to complete
            listOf(
                cartoonifyTask,
                reduceColorsTask,
                medianFilterTask,
                adaptiveThresholdTask
            ).awaitAll()

            // Save all resulting bitmaps
            initSaveDirectory()
            // Reached only if no child threw. applyAdaptiveThreshold and applyMedianFilter catch
            // nothing, so an exception in either stops the run before anything is saved. Each map
            // key becomes part of its file name.
            resultBitmaps.forEach { (key, value) -> recordSavedBitmap(key, value) }
            // The source path goes last, after the filter outputs, which appear in the order the
            // filters stored them because mutableMapOf keeps insertion order.
            savedPaths.add(path)
            val jsonArray = JSONArray(savedPaths)
            val listString: String = jsonArray.toString()
            // After cartoonify has called onFailure, the run reports no success.
            if (cartoonifyTask.await()) imageFilterResponse.onSuccess(listString)
            Log.i("Saved image filter", "$savedPaths")
        }
    }

    /**
     * Decodes the file at full size through decodeBitmap. A file that cannot be decoded yields
     * null, and each filter then returns early.
     */
    private fun loadBitmapForPath(path: String, displayMetrics: DisplayMetrics): Bitmap? {
        return decodeBitmap(path)
    }

    fun decodeBitmap(path: String): Bitmap? {
        val options = BitmapFactory.Options()
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        return BitmapFactory.decodeFile(path, options)
    }

    /**
     * The name is Vistago, then the filter key, a dash and a yyyyMMdd_HHmmss timestamp, ending in
     * .jpg.
     */
    fun saveBitmap(context: Context, name: String, finalBitmap: Bitmap): String? {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val imageName = "Vistago${name}-$timeStamp.jpg"
        val imageSaver = ImageSaver.create(context, "Vistago")
        imageSaver.setFileName(imageName)
        imageSaver.save(finalBitmap)
        return imageSaver.filePath
    }

    /**
     * Combines smoothed colors with dark edge lines. Edges come from an adaptive threshold of the
     * blurred full-size grayscale image, and colors from 15 bilateral passes over a possibly
     * shrunk copy. Returns false after calling onFailure on any exception.
     */
    suspend fun cartoonify(path: String, displayMetrics: DisplayMetrics): Boolean {
        return try {
            // A path that does not decode ends here with true and no Cartoon entry, so
            // startCartoonify still reports success.
            val bmp = loadBitmapForPath(path, displayMetrics) ?: return true
            val matImage = Mat()
            val originalBitmap = bmp.copy(Bitmap.Config.ARGB_8888, true)
            val height = originalBitmap.height
            val width = originalBitmap.width
            val edgeArray = Mat(height, width, CvType.CV_8UC3)
            val grayMat = Mat(height, width, CvType.CV_8UC1)
            val outArray = Mat(height, width, CvType.CV_8UC3)
            val blurArray1 = Mat(height, width, CvType.CV_8UC3)
            val blurArray2 = Mat(height, width, CvType.CV_8UC3)
            var resizedImage = Mat()
            val outputBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true)
            Utils.bitmapToMat(outputBitmap, matImage)
            val byteCount = originalBitmap.allocationByteCount.toDouble()
            // Dividing both sides by ratio shrinks the pixel count by ratio². For example, a
            // 4000×3000 ARGB_8888 bitmap uses 48,000,000 bytes; 48e6 / 1.35e6 ≈ 35.6, so ratio ≈
            // 5.96 and smoothing runs at about 671×503.
            val ratio = sqrt(byteCount / (1500.0 * 900.0))
            // Large images are smoothed at reduced size
            if (ratio > 1.0) {
                val size = Size((width / ratio), (height / ratio))
                Imgproc.resize(matImage, resizedImage, size)
            } else {
                resizedImage = matImage
            }
            Imgproc.cvtColor(matImage, grayMat, Imgproc.COLOR_RGB2GRAY)
            Imgproc.medianBlur(grayMat, grayMat, 7)
            // Shrunk images use a wider 15-pixel block with offset 4, others use 9 with offset 6.
            // In both cases, pixels no brighter than their block mean minus the offset become the
            // black lines.
            if (ratio > 1.0) {
                Imgproc.adaptiveThreshold(
                    grayMat, edgeArray, 255.0, Imgproc.ADAPTIVE_THRESH_MEAN_C,
                    Imgproc.THRESH_BINARY, 15, 4.0
                )
            } else {
                Imgproc.adaptiveThreshold(
                    grayMat, edgeArray, 255.0, Imgproc.ADAPTIVE_THRESH_MEAN_C,
                    Imgproc.THRESH_BINARY, 9, 6.0
                )
            }
            Imgproc.cvtColor(edgeArray, edgeArray, Imgproc.COLOR_GRAY2BGR)
            Imgproc.cvtColor(resizedImage, blurArray1, Imgproc.COLOR_BGRA2BGR)
            // Alternates source and target so that each pass reads the previous output. After i =
            // 14 the result is back in blurArray1, which the extra pass below writes into
            // blurArray2, for 15 passes in all.
            for (i in 1..14) {
                if (i % 2 != 0) {
                    Imgproc.bilateralFilter(blurArray1, blurArray2, 9, 9.0, 7.0)
                } else {
                    Imgproc.bilateralFilter(blurArray2, blurArray1, 9, 9.0, 7.0)
                }
            }
            Imgproc.bilateralFilter(blurArray1, blurArray2, 9, 7.0, 7.0)
            // Both inputs are brought to four channels before Core.bitwise_and combines them.
            Imgproc.cvtColor(blurArray2, blurArray2, Imgproc.COLOR_BGR2BGRA)
            Imgproc.cvtColor(edgeArray, edgeArray, Imgproc.COLOR_BGR2BGRA)
            // Only when the image was shrunk: size is the full width×height that edgeArray has, so
            // both inputs of Core.bitwise_and match.
            if (ratio > 1.0) {
                val size = Size(width.toDouble(), height.toDouble())
                Imgproc.resize(blurArray2, blurArray2, size)
            }
            // Black edge pixels (0) clear every channel, alpha included, while white ones (255)
            // keep the smoothed color.
            Core.bitwise_and(blurArray2, edgeArray, outArray)
            Imgproc.GaussianBlur(outArray, outArray, Size(7.0, 7.0), 0.0, 0.0)
            // outArray is width×height in both branches, matching originalBitmap as matToBitmap
            // requires.
            Utils.matToBitmap(outArray, originalBitmap)
            resultBitmaps["Cartoon"] = originalBitmap
            Log.i("resultBitmap", "convertToCartoonImage$originalBitmap")
            true
        } catch (e: Exception) {
            e.message?.let {
                Log.i("resultBitmap", it)
            }
            imageFilterResponse.onFailure()
            false
        }
    }

    /**
     * Grayscale plus the 5-level table, so every pixel becomes 51, 102, 153, 204 or 255. Errors
     * are only logged, which leaves no GreyShade entry.
     */
    fun applyGreyShade(path: String, displayMetrics: DisplayMetrics) {
        try {
            val bmp = loadBitmapForPath(path, displayMetrics) ?: return
            val matImage = Mat()
            Utils.bitmapToMat(bmp, matImage)
            Imgproc.cvtColor(matImage, matImage, Imgproc.COLOR_BGR2GRAY)
            applyLookupTable(matImage, 5)
            val resultBitmap = Bitmap.createBitmap(matImage.cols(), matImage.rows(), Bitmap.Config.ARGB_8888)
            Utils.matToBitmap(matImage, resultBitmap)
            resultBitmaps["GreyShade"] = resultBitmap
            Log.i("resultBitmap", "reduceImageColorsGray$resultBitmap")
        } catch (e: Exception) {
            e.message?.let {
                Log.i("resultBitmap", it)
            }
        }
    }

    /**
     * Returns an ARGB copy holding the gray value. cvtColor replaces dstMat with a single-channel
     * Mat, and matToBitmap spreads that value over the color channels.
     */
    fun convertToGrayscale(src: Bitmap): Bitmap? {
        val outputBitmap = src.copy(Bitmap.Config.ARGB_8888, true)
        val height: Int = outputBitmap.height
        val width: Int = outputBitmap.width
        val srcMat = Mat(height, width, CvType.CV_8UC3)
        val dstMat = Mat(outputBitmap.height, outputBitmap.width, CvType.CV_8UC3)

        Utils.bitmapToMat(outputBitmap, srcMat)
        Imgproc.cvtColor(srcMat, dstMat, Imgproc.COLOR_RGB2GRAY)
        Utils.matToBitmap(dstMat, outputBitmap)

        return outputBitmap
    }

    /**
     * Applies a 3×3 diagonal gradient kernel to the gray image rather than a median; the result is
     * stored under the MedianFilter key.
     */
    fun applyMedianFilter(path: String, displayMetrics: DisplayMetrics) {
        val bmp = loadBitmapForPath(path, displayMetrics) ?: return
        val originalBitmap = bmp.copy(Bitmap.Config.ARGB_8888, true)
        val height = originalBitmap.height
        val width = originalBitmap.width

        // Convert the bitmap to grayscale
        val greyShadeImage = convertToGrayscale(originalBitmap)

        // 3x3 single-channel float kernel
        val kernelArray = Mat(3, 3, CvType.CV_32F)
        val outputArray = Mat(height, width, CvType.CV_8UC3)
        val greyArray = Mat(height, width, CvType.CV_8UC3)

        Utils.bitmapToMat(greyShadeImage, greyArray)

        // The weights sum to 1, so a flat area, including the constant alpha channel, keeps its
        // value. At a step where the three upper-left cells are 50 and the rest 100, the sum is
        // -100 - 50 - 50 + 100 + 100 + 100 + 200 = 300, which saturates to 255.
        kernelArray.put(0, 0, -2.0)
        kernelArray.put(0, 1, -1.0)
        kernelArray.put(0, 2, 0.0)

        kernelArray.put(1, 0, -1.0)
        kernelArray.put(1, 1, 1.0)
        kernelArray.put(1, 2, 1.0)

        kernelArray.put(2, 0, 0.0)
        kernelArray.put(2, 1, 1.0)
        kernelArray.put(2, 2, 2.0)

        // ddepth -1 keeps 8-bit depth, so results clamp to 0..255. Anchor (-1,-1) is the kernel
        // centre, and filter2D correlates, so the weights apply as laid out, not mirrored.
        Imgproc.filter2D(
            greyArray,
            outputArray,
            -1,
            kernelArray,
            Point(-1.0, -1.0),
            0.0
        )

        // A fresh copy of the gray bitmap, the same size as outputArray, receives the filtered
        // pixels.
        val resultBitmap = greyShadeImage!!.copy(Bitmap.Config.ARGB_8888, true)
        Utils.matToBitmap(outputArray, resultBitmap)

        // Save the result bitmap to the map
        resultBitmaps["MedianFilter"] = resultBitmap
    }
}
