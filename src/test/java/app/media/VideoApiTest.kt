/*
 * Checks previewVideo, saveVideoToPhotosAlbum and chooseVideo on a launched applet activity.
 * tempVideo writes a 1024-byte file into the applet temp folder, so tests can name it by finfile
 * path. previewVideo is checked by the intent it starts, and saving by the bytes that reach the
 * MediaStore provider taken from ImageApisTest. chooseVideo is checked by clicking through the
 * source dialog, answering the document picker, and then reading the metadata and copied file in
 * the result.
 */
package app.media

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.View
import android.provider.MediaStore
import app.api.AppletHome
import app.api.AppletHome.invoke
import app.api.check.AppletBridge
import app.applet.load.FinAppState
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoApiTest {

    /** Puts a video in the applet's temp folder and gives its finfile path. */
    private fun FinAppHomeActivity.tempVideo(): String {
        // The folder is made first because the temp folder may not exist yet on a fresh launch.
        File(mAppConfig.getMiniAppTempPath(this)).mkdirs()
        // Byte values that count up and wrap let the byte comparisons below tell the content apart
        // from empty or zeroed output.
        File(mAppConfig.getMiniAppTempPath(this), "tmp_clip.mp4").writeBytes(ByteArray(1024) { it.toByte() })
        return "finfile://tmp_clip.mp4"
    }

    @Test
    fun previewVideoOpensTheViewerOnTheFile() {
        val activity = AppletHome.launch()
        val path = activity.tempVideo()
        assertEquals("previewVideo:ok", activity.invoke("previewVideo", JSONObject().put("url", path))!!.getString("errMsg"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MediaViewerActivity::class.java.name, intent.component!!.className)
        val data = intent.getParcelableArrayListExtra(MediaViewerActivity.EXTRA_MEDIA_DATA, MediaViewerData::class.java)!!.single()
        assertEquals(MediaViewerData.MEDIA_TYPE_VIDEO, data.type)
        // The viewer is given the absolute file path, not the finfile path.
        assertEquals(FinAppState.appConfig.getFinFileAbsolutePath(activity, path), data.url)
    }

    @Test
    fun saveVideoToPhotosAlbumStoresTheFile() {
        // Both storage permissions are granted up front, so the save does not stop at a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The provider is registered under the MediaStore authority, so the save's writes land in
        // its files list.
        val mediaStore = Robolectric.setupContentProvider(ImageApisTest.MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        val activity = AppletHome.launch()
        val result = activity.invoke("saveVideoToPhotosAlbum", JSONObject().put("filePath", activity.tempVideo()))!!
        assertEquals("saveVideoToPhotosAlbum:ok", result.getString("errMsg"))
        // Exactly one file is stored, and it holds the same bytes as the temp video.
        assertArrayEquals(ByteArray(1024) { it.toByte() }, mediaStore.files.single().readBytes())
    }

    @Test
    fun chooseVideoFromTheAlbumAnswersThePicksFileAndMetadata() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val bridge = AppletBridge()
        val activity = bridge.activity
        val picked = File(activity.cacheDir, "picked.mp4").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        val uri = Uri.fromFile(picked)
        // The retriever shadow answers by uri string: a duration of 4000 and a 320x240 frame,
        // which come back as width and height.
        ShadowMediaMetadataRetriever.addMetadata(uri.toString(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000")
        ShadowMediaMetadataRetriever.addFrame(app, uri, -1, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888))

        // start returns an id, and the answer for that id is read later with result.
        val id = bridge.start("chooseVideo", JSONObject().put("sourceType", JSONArray().put("album")))
        val rows = ArrayList<View>()
        // The source choice is a dialog; its album row is found by its text and clicked.
        ShadowDialog.getLatestDialog().window!!.decorView
            .findViewsWithText(rows, activity.getString(R.string.fin_applet_album), View.FIND_VIEWS_WITH_TEXT)
        rows.single().performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // Handing the picked uri back as the picker's result lets chooseVideo continue.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))

        val result = bridge.result(id)
        // size is the 2048 bytes of the picked file.
        assertEquals(listOf(4000, 2048, 320, 240),
            listOf("duration", "size", "width", "height").map { result.getInt(it) })
        // The answer's tempFilePath names a copy in applet space that holds the same bytes as the
        // picked file.
        val copy = File(FinAppState.appConfig.getFinFileAbsolutePath(activity, result.getString("tempFilePath")))
        assertArrayEquals(picked.readBytes(), copy.readBytes())
    }
}
