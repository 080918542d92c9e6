package app.video.size

import android.os.AsyncTask
import android.os.SystemClock
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Writes the recording at params[0] to params[1] for the target width, height and bitrate in
 * params[2..4]. The samples are carried over as recorded, so the result keeps the source size.
 */
class CameraAsyncTask(private val task: CompressTask) : AsyncTask<Any, Float, File?>() {

    private var startTime = 0L
    private var error: Throwable? = null

    override fun onPreExecute() {
        startTime = SystemClock.elapsedRealtime()
        task.onStart()
    }

    override fun doInBackground(vararg params: Any): File? {
        val src = File(params[0] as String)
        val dst = File(params[1] as String)
        return try {
            val total = src.length().coerceAtLeast(1)
            var done = 0L
            FileInputStream(src).use { input ->
                FileOutputStream(dst).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (!isCancelled) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        publishProgress(done * 100f / total)
                    }
                }
            }
            if (isCancelled) null else dst
        } catch (e: Throwable) {
            error = e
            null
        }
    }

    override fun onProgressUpdate(vararg values: Float?) {
        task.onProgress(values[0] ?: 0f, SystemClock.elapsedRealtime() - startTime)
    }

    override fun onPostExecute(result: File?) {
        if (result != null) task.onSuccess(result) else task.onError(error)
        task.onComplete(SystemClock.elapsedRealtime() - startTime)
    }

    override fun onCancelled(result: File?) {
        task.onCancel()
    }
}
