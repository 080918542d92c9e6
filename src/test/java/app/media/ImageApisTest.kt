package app.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import app.api.AppletHome
import app.api.AppletHome.answer
import app.api.AppletHome.invoke
import app.applet.load.FinAppState
import com.sun.net.httpserver.HttpServer
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class ImageApisTest {

    private fun png(width: Int, height: Int): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /** Puts a PNG in the applet's temp folder and gives its finfile path. */
    private fun FinAppHomeActivity.tempImage(width: Int, height: Int): String {
        File(mAppConfig.getMiniAppTempPath(this)).mkdirs()
        File(mAppConfig.getMiniAppTempPath(this), "tmp_pic.png").writeBytes(png(width, height))
        return "finfile://tmp_pic.png"
    }

    @Test
    fun getImageInfoOfALocalImage() {
        val activity = AppletHome.launch()
        val result = activity.invoke("getImageInfo", JSONObject().put("src", activity.tempImage(6, 4)))!!
        assertEquals(6, result.getInt("width"))
        assertEquals(4, result.getInt("height"))
    }

    @Test
    fun getImageInfoOfAServedImage() {
        val body = png(5, 3)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/pic.png") { exchange ->
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val activity = AppletHome.launch()
            val url = "http://127.0.0.1:${server.address.port}/pic.png"
            var result = activity.invoke("getImageInfo", JSONObject().put("src", url), 2)
            val end = System.currentTimeMillis() + 10_000
            while (result == null && System.currentTimeMillis() < end) {
                Thread.sleep(50)
                AppletHome.idle()
                result = activity.answer(2)
            }
            assertEquals(5, result!!.getInt("width"))
            assertEquals(3, result.getInt("height"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun compressImageWritesASmallerCopy() {
        val activity = AppletHome.launch()
        val src = activity.tempImage(64, 64)
        val result = activity.invoke("compressImage", JSONObject().put("src", src).put("quality", 50))!!
        val path = result.getString("tempFilePath")
        val file = File(FinAppState.appConfig.getFinFileAbsolutePath(activity, path))
        assertTrue(file.exists())
        // a PNG is read at half size
        assertEquals(32, BitmapFactory.decodeFile(file.path).width)
    }
}
