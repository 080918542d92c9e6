package app.media

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import app.util.closeRetriever
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

internal class StopRecordCallback(
    private val cameraModule: CameraModule,
    private val callback: ICallback?
) : ((String) -> Unit) {
    @Suppress("SpellCheckingInspection")
    fun processRecordedVideo(abPath: String) {
        val tempFile = File(abPath)
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(abPath)
        val frameAtTime = retriever.getFrameAtTime(0L)
        val dir = tempFile.parentFile
        // For video.mp4 the thumbnail becomes tmp_thumb_video.jpg in the same folder. A name
        // without .mp4 keeps its own extension after the prefix.
        val tempThumb = File(
            dir,
            "tmp_thumb_${tempFile.name.replace(".mp4", ".jpg")}"
        )
        val fileOutputStream = FileOutputStream(tempThumb)
        frameAtTime.compress(Bitmap.CompressFormat.JPEG, 75, fileOutputStream)
        fileOutputStream.flush()
        fileOutputStream.close()
        retriever.closeRetriever()
        frameAtTime.recycle()
        val tempThumbPath = "finfile://${tempThumb.name}"
        val tempFileNew = File(dir, "tmp_${tempFile.name}")
        tempFile.renameTo(tempFileNew)

        val tempVideoPath = "finfile://${tempFileNew.name}"
        cameraModule.mainHandler.post {
            callback?.also {
                val result = JSONObject()
                result.put("errMsg", "stopRecord:ok")
                result.put("tempThumbPath", tempThumbPath)
                result.put("tempVideoPath", tempVideoPath)
                it.onSuccess(result)
            }
        }
    }

    override fun invoke(output: String) {
        processRecordedVideo(output)
    }

}
