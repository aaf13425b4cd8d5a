package app.filter

import android.util.DisplayMetrics
import java.io.File
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBitmapFactory

/**
 * The app's part, for trying the library by hand (not one of the tests):
 * `mvn -q test -Dtest=Example -Dimage=photo.jpg [-Dout=folder]`.
 * The saved JPEGs are copied to target/filtered (or -Dout), since Robolectric's storage goes
 * when the run ends.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        nu.pattern.OpenCV.loadLocally()
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val path = File(System.getProperty("image") ?: error("name the image: -Dimage=photo.jpg")).absolutePath
        val out = File(System.getProperty("out") ?: "target/filtered")
        val done = CountDownLatch(1)
        var json = "[]"
        val response = object : ImageFilterResponse {
            override fun onSuccess(result: String) {
                println("onSuccess: $result")
                json = result
                done.countDown()
            }

            override fun onFailure() {
                println("onFailure")
                done.countDown()
            }
        }
        ImageFilter(response, RuntimeEnvironment.getApplication()).startCartoonify(path, DisplayMetrics())
        done.await()
        val saved = JSONArray(json)
        for (i in 0 until saved.length() - 1) {
            val file = File(saved.getString(i))
            println("copied to " + file.copyTo(File(out, file.name), overwrite = true).absolutePath)
        }
    }
}
