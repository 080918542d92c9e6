/*
 * Checks the applet's image APIs under Robolectric: reading an image's size, compressing, choosing
 * from the album, saving to the photo album and previewing. Images come from png and noiseJpeg,
 * and tempImage writes them to the applet's temp folder. A loopback HttpServer serves a remote
 * image, and MediaStoreProvider is registered under the media store's authority so saved bytes can
 * be read back. APIs that answer later, after a worker, a picker or a permission request, are
 * awaited by idling the main looper until the answer for their callback id appears.
 */
package app.media

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import app.api.AppletHome
import app.api.AppletHome.answer
import app.api.AppletHome.invoke
import androidx.viewpager.widget.ViewPager
import app.applet.load.FinAppState
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.sun.net.httpserver.HttpServer
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ImageApisTest {

    private fun png(width: Int, height: Int): ByteArray {
        // A solid-colour bitmap, so equal sizes give equal PNG bytes, which the save tests
        // compare.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /** A square of random pixels at JPEG quality 100: it compresses badly, so its file is big. */
    private fun noiseJpeg(size: Int): ByteArray {
        // The fixed seed makes the noise, and so the JPEG bytes, the same on every call.
        val random = java.util.Random(1)
        // or Color.BLACK sets the alpha byte to 0xFF, so every pixel is opaque.
        val bitmap = Bitmap.createBitmap(IntArray(size * size) { random.nextInt() or Color.BLACK }, size, size, Bitmap.Config.ARGB_8888)
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }.toByteArray()
    }

    /** Puts a PNG in the applet's temp folder and gives its finfile path. */
    private fun FinAppHomeActivity.tempImage(width: Int, height: Int): String {
        File(mAppConfig.getMiniAppTempPath(this)).mkdirs()
        // The fixed name means each call overwrites the previous temp image.
        File(mAppConfig.getMiniAppTempPath(this), "tmp_pic.png").writeBytes(png(width, height))
        return "finfile://tmp_pic.png"
    }

    /** Runs the main looper until the answer for this callback id comes back from a worker thread. */
    private fun FinAppHomeActivity.await(callbackId: Int): JSONObject {
        // Gives up after 10 seconds, and result!! then throws if no answer came.
        val end = System.currentTimeMillis() + 10_000
        var result = answer(callbackId)
        while (result == null && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            AppletHome.idle()
            result = answer(callbackId)
        }
        return result!!
    }

    /**
     * Both storage permissions, granted by the tests that read or write the album.
     */
    private val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /** Stands in for the media store: each insert is a file in the cache folder, written through openFile. */
    class MediaStoreProvider : ContentProvider() {
        val files = mutableListOf<File>()
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // Each insert appends a file named by DISPLAY_NAME, so its id is its 1-based position:
            // the first insert gets id 1 and files[0].
            files += File(context!!.cacheDir, values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
            return ContentUris.withAppendedId(uri, files.size.toLong())
        }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(files[ContentUris.parseId(uri).toInt() - 1], ParcelFileDescriptor.parseMode(mode))
        // The remaining operations are not used by these tests and do nothing.
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun getImageInfoOfALocalImage() {
        val activity = AppletHome.launch()
        // A 6x4 PNG reports its pixel size.
        val result = activity.invoke("getImageInfo", JSONObject().put("src", activity.tempImage(6, 4)))!!
        assertEquals(6, result.getInt("width"))
        assertEquals(4, result.getInt("height"))
    }

    @Test
    fun getImageInfoOfAServedImage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*storage)
        // Registered under MediaStore.AUTHORITY, so inserts from the saving code reach this
        // provider.
        val mediaStore = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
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
            // A remote source is answered later, so the call gets callback id 2 and the test waits
            // for it.
            activity.invoke("getImageInfo", JSONObject().put("src", url), 2)
            val result = activity.await(2)
            assertEquals(5, result.getInt("width"))
            assertEquals(3, result.getInt("height"))
            // the saved copy's path can go on to the album
            val saved = activity.invoke("saveImageToPhotosAlbum", JSONObject().put("filePath", result.getString("path")), 3)!!
            assertEquals("saveImageToPhotosAlbum:ok", saved.getString("errMsg"))
            // The album copy matches the served bytes exactly, so the downloaded file is stored
            // unchanged.
            assertArrayEquals(body, mediaStore.files.single().readBytes())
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
        // The result is a finfile path, resolved to a real file through the app config.
        val file = File(FinAppState.appConfig.getFinFileAbsolutePath(activity, path))
        assertTrue(file.exists())
        // a PNG is read at half size
        assertEquals(32, BitmapFactory.decodeFile(file.path).width)
        // other images are written again as JPEG at the given quality
        File(activity.mAppConfig.getMiniAppTempPath(activity), "tmp_pic.jpg").writeBytes(noiseJpeg(64))
        val jpeg = activity.invoke("compressImage", JSONObject().put("src", "finfile://tmp_pic.jpg").put("quality", 50))!!
        val small = File(FinAppState.appConfig.getFinFileAbsolutePath(activity, jpeg.getString("tempFilePath")))
        // Noise at quality 100 is large; rewritten at 50, the copy is smaller but still 64 pixels
        // wide.
        assertTrue(small.length() < noiseJpeg(64).size)
        assertEquals(64, BitmapFactory.decodeFile(small.path).width)
        // without a quality, 80 is used
        val smallLength = small.length()
        activity.invoke("compressImage", JSONObject().put("src", "finfile://tmp_pic.jpg"))
        // small is re-read after this call, so the default-quality copy must be written to the
        // same path and, at 80, is bigger than the quality-50 one.
        assertTrue(small.length() > smallLength)
    }

    /** Calls chooseImage, picks the album in the sheet and answers the picker with this file. */
    private fun FinAppHomeActivity.chooseFromAlbum(picked: File, params: JSONObject): JSONObject {
        // chooseImage answers only after the picker returns, so invoke gives null.
        assertNull(invoke("chooseImage", params.put("sourceType", JSONArray().put("album"))))
        val rows = ArrayList<View>()
        // Finds the sheet row labelled with the album string.
        ShadowDialog.getLatestDialog().window!!.decorView
            .findViewsWithText(rows, getString(R.string.fin_applet_album), View.FIND_VIEWS_WITH_TEXT)
        rows.single().performClick()
        val picker = shadowOf(this).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // Returns the picked file's Uri as the picker's result, as a user's choice would.
        shadowOf(this).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The answer arrives on callback 1.
        return await(1)
    }

    @Test
    fun chooseImageFromTheAlbumCopiesThePickIntoTheTempFolder() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*storage)
        val activity = AppletHome.launch()
        val picked = File(activity.cacheDir, "picked.png").apply { writeBytes(png(8, 8)) }
        val result = activity.chooseFromAlbum(picked, JSONObject().put("sizeType", JSONArray().put("original")))
        val path = result.getJSONArray("tempFilePaths").getString(0)
        // Both result lists name the same copy.
        assertEquals(path, result.getJSONArray("tempFiles").getJSONObject(0).getString("path"))
        val copy = File(FinAppState.appConfig.getFinFileAbsolutePath(activity, path))
        // Canonical paths keep links or relative parts from spoiling the folder comparison.
        assertEquals(File(activity.mAppConfig.getMiniAppTempPath(activity)).canonicalFile, copy.canonicalFile.parentFile)
        // With original requested, the copy is byte for byte the pick.
        assertArrayEquals(picked.readBytes(), copy.readBytes())
    }

    @Test
    fun chooseImageCompressesUnlessOriginal() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*storage)
        val activity = AppletHome.launch()
        val picked = File(activity.cacheDir, "picked.jpg").apply { writeBytes(noiseJpeg(600)) }
        val path = activity.chooseFromAlbum(picked, JSONObject()).getJSONArray("tempFilePaths").getString(0)
        val copy = File(FinAppState.appConfig.getFinFileAbsolutePath(activity, path))
        // 524288 bytes is 512 KiB: the 600x600 noise JPEG exceeds it, and without original the
        // copy is brought within it.
        assertTrue(picked.length() > 524288 && copy.length() <= 524288)
    }

    @Test
    fun saveImageToPhotosAlbumStoresTheFile() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*storage)
        val mediaStore = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        val activity = AppletHome.launch()
        val result = activity.invoke("saveImageToPhotosAlbum", JSONObject().put("filePath", activity.tempImage(4, 4)))!!
        assertEquals("saveImageToPhotosAlbum:ok", result.getString("errMsg"))
        // png(4, 4) is repeatable, so the stored bytes equal a fresh encoding of the same image.
        assertArrayEquals(png(4, 4), mediaStore.files.single().readBytes())
    }

    @Test
    fun previewImageOpensTheViewerOnTheCurrentImage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*storage)
        val mediaStore = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        val activity = AppletHome.launch()
        // One image is a base64 data URL and one a temp file; current picks the second.
        val urls = listOf("data:image/png;base64," + Base64.encodeToString(png(3, 3), Base64.NO_WRAP), activity.tempImage(7, 5))
        val params = JSONObject().put("urls", JSONArray(urls)).put("current", urls[1])
        assertEquals("previewImage:ok", activity.invoke("previewImage", params)!!.getString("errMsg"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MediaViewerActivity::class.java.name, intent.component!!.className)
        val data = intent.getParcelableArrayListExtra(MediaViewerActivity.EXTRA_MEDIA_DATA, MediaViewerData::class.java)!!
        // The data URL is decoded to a file whose bytes are the original PNG.
        assertArrayEquals(png(3, 3), File(data[0].url).readBytes())
        // EXTRA_INDEX is the position of current in urls.
        assertEquals(1, intent.getIntExtra(MediaViewerActivity.EXTRA_INDEX, 0))
        val viewer = Robolectric.buildActivity(MediaViewerActivity::class.java, intent).setup().get()
        val pager = viewer.findViewById<ViewPager>(R.id.view_pager)
        // The visible page is the child whose left edge sits at the pager's scroll offset.
        val page = (0 until pager.childCount).map { pager.getChildAt(it) }
            .single { it.left == pager.scrollX }
        val image = page.findViewById<SubsamplingScaleImageView>(R.id.image)
        val end = System.currentTimeMillis() + 10_000
        // Polls with the main looper until done holds or the shared 10-second deadline passes.
        val waitUntil = { done: () -> Boolean ->
            while (!done() && System.currentTimeMillis() < end) {
                Thread.sleep(50)
                AppletHome.idle()
            }
        }
        // The image loads asynchronously; sWidth stays 0 until it has.
        waitUntil { image.sWidth != 0 }
        assertEquals(7, image.sWidth)
        assertEquals(5, image.sHeight)
        // Robolectric draws nothing, and the view takes touches only once its first draw set it up
        image.draw(Canvas(Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)))
        waitUntil { image.isReady }
        // holding a finger on the image offers saving; the image lands in the media store
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val rows = ArrayList<View>()
        ShadowDialog.getLatestDialog().window!!.decorView
            .findViewsWithText(rows, viewer.getString(R.string.fin_applet_save_image), View.FIND_VIEWS_WITH_TEXT)
        // The save row in the sheet.
        rows.single().performClick()
        waitUntil { mediaStore.files.isNotEmpty() }
        assertArrayEquals(png(7, 5), mediaStore.files.single().readBytes())
        val pictures = viewer.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.absolutePath
        val saved = viewer.getString(R.string.fin_applet_saved_into_directory, viewer.getString(R.string.fin_applet_image), pictures)
        // The toast names the image type and the external pictures folder.
        assertEquals(saved, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aDeniedPermissionAnswersUnauthorized() {
        val activity = AppletHome.launch()
        // No permission has been granted, so the call waits on the permission request and answers
        // nothing yet.
        assertNull(activity.invoke("saveImageToPhotosAlbum", JSONObject().put("filePath", activity.tempImage(4, 4))))
        // Every permission asked for is denied.
        activity.fragmentManager.findFragmentByTag("com.syvonix.lib.applet.modules.permission.PermissionsFragment")
            .onRequestPermissionsResult(42, storage, IntArray(storage.size) { PackageManager.PERMISSION_DENIED })
        AppletHome.idle()
        val denied = activity.answer(1)!!.getString("errMsg")
        assertTrue(denied.startsWith("saveImageToPhotosAlbum:fail unauthorized"))

        // an interrupted request gives no results, and answers as a denial of all it asked
        assertNull(activity.invoke("saveImageToPhotosAlbum", JSONObject().put("filePath", activity.tempImage(4, 4)), 2))
        // Empty permission and result arrays, as an interrupted request delivers.
        activity.fragmentManager.findFragmentByTag("com.syvonix.lib.applet.modules.permission.PermissionsFragment")
            .onRequestPermissionsResult(42, emptyArray(), IntArray(0))
        AppletHome.idle()
        // The answer must match the earlier denial exactly.
        assertEquals(denied, activity.answer(2)!!.getString("errMsg"))
    }
}
