/*
 * Robolectric tests of ImageFilter, checked through the bitmaps it leaves in resultBitmaps or the
 * JSON it reports to onSuccess. Each test writes its own PNG with image(), runs one filter step or
 * the whole startCartoonify run, and checks pixels, sizes or saved JPEGs. The shared response
 * appends each onSuccess result and releases done, while onFailure only counts, so a failing run
 * never releases the latch. OpenCV's native library is loaded in setUp, before any filter runs.
 */
package app.filter

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.DisplayMetrics
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ImageFilterTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Counted by onFailure alone; tests that expect no error assert it is still 0 after the run.
     */
    private var failures = 0
    private val results = mutableListOf<String>()
    /**
     * Single-use latch released by onSuccess; JUnit builds a new test instance for each test, so
     * each test gets a fresh one.
     */
    private val done = CountDownLatch(1)
    private val filter = ImageFilter(object : ImageFilterResponse {
        override fun onSuccess(result: String) {
            results.add(result)
            done.countDown()
        }

        override fun onFailure() {
            failures++
        }
    }, context)
    private val metrics = DisplayMetrics()

    @Before
    fun setUp() {
        nu.pattern.OpenCV.loadLocally()
        // With invalid image data refused, decoding a file that is no image yields null instead of
        // a placeholder bitmap, which the not-an-image test relies on.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
    }

    /** Writes a PNG of coloured blocks: the left half [left], the right half [right], a dark bar below. */
    private fun image(width: Int, height: Int, left: Int = 0xffd03c28.toInt(), right: Int = 0xff28963c.toInt()): String {
        // Row-major index to coordinates: for 64 x 48, rows 37 to 47 (y > 36) are the dark bar,
        // and above it x 0 to 31 take left, x 32 to 63 right.
        val pixels = IntArray(width * height) { i ->
            val x = i % width
            val y = i / width
            if (y > height * 3 / 4) 0xff101010.toInt() else if (x < width / 2) left else right
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        val file = File.createTempFile("input", ".png", context.cacheDir)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.absolutePath
    }

    private fun pixels(bitmap: Bitmap): IntArray {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return pixels
    }

    /**
     * Infix and binds tighter than ==, so this compares the blue byte with green and with red; all
     * three equal means grey.
     */
    private fun isGrey(p: Int) = p and 0xff == (p shr 8) and 0xff && p and 0xff == (p shr 16) and 0xff

    private fun assertJpeg(path: String, width: Int, height: Int) {
        // A JPEG starts with the bytes FF D8, whatever the file's extension.
        assertEquals(listOf(0xff.toByte(), 0xd8.toByte()), File(path).readBytes().take(2))
        val saved = BitmapFactory.decodeFile(path)
        assertEquals(width, saved.width)
        assertEquals(height, saved.height)
    }

    private fun startAndWait(path: String): JSONArray {
        filter.startCartoonify(path, metrics)
        // await returns false after 120 seconds without onSuccess, failing here rather than
        // hanging; single() then requires exactly one success report.
        assertTrue(done.await(120, TimeUnit.SECONDS))
        return JSONArray(results.single())
    }

    @Test
    fun startCartoonifySavesFourJpegsAndReportsTheirPathsThenTheInput() {
        val path = image(64, 48)
        val json = startAndWait(path)
        assertEquals(5, json.length())
        assertEquals(path, json.getString(4))
        // Saved names look like VistagoCartoon-<stamp>.jpg; the prefix before the dash names the
        // step, and comparing sets ignores their order.
        val names = (0 until 4).map { File(json.getString(it)).name.substringBefore('-') }
        assertEquals(setOf("VistagoCartoon", "VistagoGreyShade", "VistagoMedianFilter", "VistagoAdaptiveThreshold"), names.toSet())
        for (i in 0 until 4) {
            assertEquals("Vistago", File(json.getString(i)).parentFile!!.name)
            assertJpeg(json.getString(i), 64, 48)
        }
        assertEquals(0, failures)
    }

    @Test
    fun cartoonifyKeepsTheSizeOfSmallAndLargeImages() = runBlocking {
        // 700 x 500 = 350,000 pixels, over 337,500: smoothed at reduced size and scaled back.
        for ((width, height) in listOf(64 to 48, 700 to 500)) {
            filter.cartoonify(image(width, height), metrics)
            // Removing the entry means the second size must produce its own Cartoon bitmap rather
            // than the first one's being read again.
            val cartoon = filter.resultBitmaps.remove("Cartoon")!!
            assertEquals(width, cartoon.width)
            assertEquals(height, cartoon.height)
            assertTrue(pixels(cartoon).toSet().size > 1)
        }
        assertEquals(0, failures)
    }

    @Test
    fun cartoonifyReportsAnErrorToOnFailureAlone() {
        // One pixel wide and large: the reduced width rounds to 0, which OpenCV's resize refuses.
        filter.startCartoonify(image(1, 400_000), metrics)
        // The run logs its saved paths last, after any onSuccess.
        val deadline = System.currentTimeMillis() + 120_000
        // onFailure does not release done, so the test polls the log instead, giving up after two
        // minutes.
        while (ShadowLog.getLogsForTag("Saved image filter").isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(1, ShadowLog.getLogsForTag("Saved image filter").size)
        assertEquals(1, failures)
        assertNull(filter.resultBitmaps["Cartoon"])
        assertTrue(results.isEmpty())
    }

    @Test
    fun greyShadeHoldsOnlyFiveGreyLevels() {
        filter.applyGreyShade(image(64, 48, 0xff8899aa.toInt(), 0xfff0f0f0.toInt()), metrics)
        val result = pixels(filter.resultBitmaps["GreyShade"]!!)
        assertTrue(result.all(::isGrey))
        val levels = result.map { it and 0xff }.toSet()
        assertTrue(levels.size > 1)
        // Five levels over 255 are steps of 51, so every grey must be one of these five values.
        assertTrue(setOf(51, 102, 153, 204, 255).containsAll(levels))
    }

    @Test
    fun colorLookupTableMapsEachStepUpAndRefusesCountsOutOfRange() {
        val table = filter.buildColorLookupTable(5)!!
        assertEquals(256, table.rows())
        for (i in 0..255) {
            // Each entry rounds up to the next step: 0 gives 51, 52 gives 102, 205 gives 255.
            val expected = when {
                i <= 51 -> 51
                i <= 102 -> 102
                i <= 153 -> 153
                i <= 204 -> 204
                else -> 255
            }
            assertEquals("entry $i", expected, table.get(i, 0)[0].toInt())
        }
        // A count of 257 gets no table, only null.
        assertNull(filter.buildColorLookupTable(257))
    }

    @Test
    fun medianFilterKeepsAFlatGreyAndMarksEdges() {
        val grey = 0xff808080.toInt()
        filter.applyMedianFilter(image(32, 32, grey, grey), metrics)
        // The dark bar below is an edge; the flat rows above it keep their grey.
        val result = pixels(filter.resultBitmaps["MedianFilter"]!!)
        // The first 20 rows (32 * 20 pixels) lie well above the bar, which starts at row 25 (y >
        // 24).
        assertTrue(result.take(32 * 20).all { it == grey })
        // Some pixel that is neither the grey nor the bar's colour shows the edge was marked.
        assertTrue(result.any { it != grey && it != 0xff101010.toInt() })
    }

    @Test
    fun convertToGrayscaleReturnsAGreyCopy() {
        val src = BitmapFactory.decodeFile(image(16, 16))
        val before = pixels(src)
        val grey = filter.convertToGrayscale(src)!!
        assertTrue(pixels(grey).all(::isGrey))
        assertTrue(pixels(grey).toSet().size > 1)
        // The source's pixels are unchanged, so the grey result is a separate bitmap.
        assertTrue(before.contentEquals(pixels(src)))
    }

    @Test
    fun adaptiveThresholdGivesBlackAndWhiteOfTheInputSize() {
        filter.applyAdaptiveThreshold(image(64, 48), metrics)
        val result = filter.resultBitmaps["AdaptiveThreshold"]!!
        assertEquals(64, result.width)
        assertEquals(48, result.height)
        assertEquals(setOf(0xff000000.toInt(), 0xffffffff.toInt()), pixels(result).toSet())
    }

    @Test
    fun aFileThatIsNoImageStoresNothingAndReportsOnlyTheInput() = runBlocking {
        val path = File.createTempFile("text", ".jpg", context.cacheDir).apply { writeText("not an image") }.path
        assertNull(filter.decodeBitmap(path))
        // Each step given an undecodable file leaves resultBitmaps empty and calls no onFailure.
        filter.cartoonify(path, metrics)
        filter.applyGreyShade(path, metrics)
        filter.applyMedianFilter(path, metrics)
        filter.applyAdaptiveThreshold(path, metrics)
        assertTrue(filter.resultBitmaps.isEmpty())
        // The full run still succeeds once, reporting a JSON array with only the input path.
        assertEquals(listOf(path), startAndWait(path).let { json -> (0 until json.length()).map { json.getString(it) } })
        assertEquals(0, failures)
    }

    @Test
    fun saveBitmapWritesANamedJpeg() {
        val bitmap = BitmapFactory.decodeFile(image(16, 8))
        val path = filter.saveBitmap(context, "X", bitmap)
        // Vistago, the given name, a dash, eight digits, an underscore, six digits, then .jpg.
        assertTrue(Regex("VistagoX-\\d{8}_\\d{6}\\.jpg").matches(File(path!!).name))
        assertJpeg(path, 16, 8)
    }
}
