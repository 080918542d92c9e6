/*
 * Receives the finished recording file from the camera device. It either passes the file straight
 * to the StopRecordCallback or first re-encodes it into a cps- prefixed copy in the same folder.
 * The compression path reads the original dimensions and starts a CameraAsyncTask with the target
 * width, height and bitrate taken from VideoSize. It also stores the task in the module's
 * currentTask. The task's listener hands the compressed copy on, reports failure through the
 * callback, deletes the original and clears currentTask.
 */
package app.media

import android.media.MediaMetadataRetriever
import android.text.format.Formatter
import app.camera.CameraDevice
import app.util.closeRetriever
import app.video.size.CameraAsyncTask
import app.video.size.CompressTask
import app.video.size.VideoSize
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import java.io.File
import java.text.DecimalFormat

internal class StopRecordAction(
    private val recorder: CameraModule,
    private val compress: Boolean,
    private val frameSaver: StopRecordCallback,
    private val callback: ICallback?
) : CameraDevice.FileReadyCallback {

    override fun onFileReady(filePath: String) {
        if (compress) {
            // compress the recorded video
            val recordedFile = File(filePath)
            // The original width and height serve only the size comparison logged after
            // compression, and this retriever is closed before the task starts.
            val mmRetriever = MediaMetadataRetriever()
            mmRetriever.setDataSource(recordedFile.absolutePath)
            val originWidth = mmRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            val originHeight = mmRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            mmRetriever.closeRetriever()
            // The output sits beside the recording, so video.mp4 gets a sibling named
            // cps-video.mp4.
            val compressedFile = File(recordedFile.parentFile, "cps-${recordedFile.name}")
            val videoSize = VideoSize.fromPath(recordedFile.absolutePath)
            val compressTask = CameraAsyncTask(object : CompressTask {
                override fun onStart() {
                    FinAppTrace.d(CameraModule.TAG, "stopRecord VideoSlimmer.compress start")
                }

                override fun onSuccess(result: File) {
                    FinAppTrace.d(CameraModule.TAG, "stopRecord VideoSlimmer.compress onSuccess")
                    val mmRetriever = MediaMetadataRetriever()
                    mmRetriever.setDataSource(result.absolutePath)
                    val width = mmRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    val height = mmRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    mmRetriever.closeRetriever()
                    // The percentage is compressed length times 100 over original length with two
                    // decimals, so 4,000,000 bytes shrunk to 1,000,000 logs 25.00%.
                    FinAppTrace.d(CameraModule.TAG, "stopRecord compressResult from(${Formatter.formatFileSize(recorder.context, recordedFile.length())}, [$originWidth x $originHeight]) --> to(${Formatter.formatFileSize(recorder.context, compressedFile.length())}, [$width x $height]) [${DecimalFormat("0.00").format((compressedFile.length() * 100.0f / recordedFile.length()))}%]")
                    // Passes on compressedFile, the destination path given to execute below,
                    // rather than the result argument.
                    frameSaver.processRecordedVideo(compressedFile.absolutePath)
                }

                override fun onProgress(percent: Float, timeCost: Long) {
                }

                override fun onCancel() {
                    FinAppTrace.d(CameraModule.TAG, "stopRecord VideoSlimmer.compress onCancel")
                    // Cancelling fails the caller and clears currentTask but deletes neither file.
                    callback?.onFail()
                    recorder.currentTask = null
                }

                override fun onError(e: Throwable?) {
                    FinAppTrace.d(CameraModule.TAG, "stopRecord VideoSlimmer.compress onError(${e?.message ?: "Unknown error"})")
                    // Unlike onCancel, this handler leaves currentTask as it is.
                    callback?.onFail()
                }

                override fun onComplete(timeCost: Long) {
                    FinAppTrace.d(CameraModule.TAG, "stopRecord VideoSlimmer.compress onComplete(timeCost:${timeCost/1000}s)")
                    // The original recording is deleted only here; the compressed copy is kept and
                    // renamed later by processRecordedVideo.
                    recordedFile.delete()
                    recorder.currentTask = null
                }

            })
            // Arguments are positional: source path, destination path, then target width, height
            // and bitrate.
            compressTask.execute(recordedFile.absolutePath, compressedFile.absolutePath,
                    videoSize.width, videoSize.height, videoSize.bitrate)
            recorder.currentTask = compressTask
        } else {
            // process the video file directly
            frameSaver.processRecordedVideo(filePath)
        }
    }

}
