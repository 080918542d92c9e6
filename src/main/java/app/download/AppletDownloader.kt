/*
 * Downloads applet archives and their packages over HTTP with one shared OkHttp client and saves
 * each file into a version directory chosen by getAppVersionDir. Both public methods check their
 * input synchronously, then enqueue an asynchronous call whose response body is streamed to disk.
 * For status 200, the MD5 check and the result are posted to the main thread. Failures come back
 * as negative error codes through the callback, and network or HTTP-status failures are also
 * passed to recordEvent.
 */
package app.download

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.network.http.allowAllMethods

import app.network.http.setDebug
import app.network.http.setSdkCredentials
import app.util.getAppVersionDir
import app.util.getFileMd5
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.rest.model.Package
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit

class AppletDownloader(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val finStoreConfig: FinStoreConfig
) {

    /**
     * Success, write-failure and MD5 results are posted through this handler, so callers get them
     * on the main thread; blank-input, network and non-200 errors are delivered on the calling or
     * OkHttp callback thread instead.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The client is built on first use and then shared by every download from this instance;
     * finAppConfig.isDebugMode is read only at that moment.
     */
    private val clientLazy = lazy {
        OkHttpClient.Builder()
            .also {
                // the three 100 second timeouts of the builder
                it.connectTimeout(100, TimeUnit.SECONDS)
                it.readTimeout(100, TimeUnit.SECONDS)
                it.writeTimeout(100, TimeUnit.SECONDS)
                it.setDebug(finAppConfig.isDebugMode)
                it.allowAllMethods()
            }.build()
    }

    /**
     * Saves the archive as <version dir>/<appId>.zip and reports its path under the key appPath;
     * codes are -1 blank url, -2 network failure, -3 write failure, -4 MD5 mismatch and -5 non-200
     * status.
     */
    fun downloadApplet(
        finApplet: FinApplet,
        callback: FinCallback<Map<String, String>>
    ) {
        val url = finApplet.url ?: ""
        if (url.isBlank()) {
            callback.onError(-1, "Url is blank")
            return
        }

        val appId = finApplet.id ?: ""
        val appVersion = finApplet.version ?: ""
        // A null sequence becomes -1; this value is used only for event recording.
        val appletVersion = (finApplet.sequence as Int?) ?: -1
        val appType = finApplet.appletType ?: ""
        val fileMd5 = finApplet.fileMd5 ?: ""
        val gray = finApplet.inGrayRelease
        val frameworkVersion = finApplet.frameworkVersion ?: ""
        val groupId = finApplet.groupId ?: ""

        val request = Request.Builder()
            .apply { setSdkCredentials(finStoreConfig.sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType) }
            .url(url)
            .build()
        // enqueue returns at once, and both overrides below run later on an OkHttp thread.
        clientLazy.value.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                val errorMessage = e.message
                callback.onError(-2, errorMessage)
                recordEvent(
                    appId, appVersion, appletVersion, appType, gray,
                    frameworkVersion, groupId, url, errorMessage ?: ""
                )

            }

            override fun onResponse(call: Call, response: Response) {
                // A failure to create the directory is only printed, so the FileOutputStream below
                // then fails and takes the IOException path.
                val archiveRootDir =
                    getAppVersionDir(application, finStoreConfig.storeName, appId, appType, appVersion, fileMd5)
                var archiveDirPath = archiveRootDir.absolutePath + File.separator
                val archiveDir = File(archiveDirPath)
                if (!archiveDir.exists()) {
                    try {
                        archiveDir.mkdirs()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // For appId app1 this gives app1.zip; archiveDirPath already ends with a
                // separator, so joinPath adds no second slash.
                val fileName = appId.toZipName()
                val archiveFilePath = archiveDirPath.joinPath(fileName)
                var archiveFile: File? = null

                var inputStream: InputStream? = null
                var outputStream: FileOutputStream? = null

                // The body is saved before the status code is read, so a non-200 response also
                // writes its body to the archive path.
                try {
                    inputStream = response.body!!.byteStream()
                    archiveFile = File(archiveFilePath)
                    outputStream = FileOutputStream(archiveFile)

                    val buffer = ByteArray(4096)
                    var len: Int
                    // read returns -1 at end of stream; apply stores each count in len before the
                    // comparison, so a zero-length read simply loops again.
                    while (inputStream.read(buffer).apply { len = this } >= 0) {
                        outputStream.write(buffer, 0, len)
                    }
                    outputStream.flush()
                } catch (e: IOException) {
                    e.printStackTrace()
                    // Clearing archiveFile makes the posted check report -3 instead of verifying a
                    // partial file.
                    archiveFile = null
                } finally {
                    // Each stream is closed in its own try and close errors are ignored, so one
                    // failed close does not skip the other.
                    if (inputStream != null) {
                        try {
                            inputStream.close()
                        } catch (e: Exception) {
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close()
                        } catch (e: Exception) {
                        }
                    }
                }

                val statusCode = response.code
                Log.d("FinAppDownloader", "statusCode : $statusCode")
                // Only exactly 200 counts as success; any other code, including other 2xx codes,
                // goes to the -5 branch.
                if (statusCode == 200) {
                    mainHandler.post {
                        // An empty expected MD5 skips verification and accepts the file as
                        // written; otherwise getFileMd5 must equal it exactly.
                        if (archiveFile == null) {
                            callback.onError(-3, "Applet file is null")
                        } else if (fileMd5.isNotEmpty() && getFileMd5(archiveFile) != fileMd5) {
                            callback.onError(-4, "md5 check failed")
                        } else {
                            callback.onSuccess(mapOf("appPath" to archiveFilePath))
                        }
                    }
                } else {
                    val errorMessage = response.message ?: ""
                    callback.onError(-5, errorMessage)
                    recordEvent(
                        appId, appVersion, appletVersion, appType, gray,
                        frameworkVersion, groupId, url, errorMessage
                    )
                }
            }
        })
    }

    /**
     * Saves one package into the version directory of finAppInfo and returns the File; codes are
     * -1 blank url, -2 no usable name, -3 network failure, -4 write failure, -5 MD5 mismatch and
     * -6 non-200 status.
     */
    fun downloadPackage(
        finAppInfo: FinAppInfo,
        pack: Package,
        callback: FinCallback<File>
    ) {
        val fileUrl = pack.fileUrl ?: ""
        if (fileUrl.isBlank()) {
            callback.onError(-1, "File url is blank")
            return
        }

        // Uses filename when it is not blank, otherwise name plus .zip, so a name of core gives
        // core.zip; if both are blank, the return inside the inline run leaves downloadPackage
        // itself.
        val fileName = pack.filename.takeIf { !it.isNullOrBlank() } ?: run {
            val name = pack.name
            if (name.isNullOrBlank()) {
                callback.onError(-2, "Filename is blank")
                return
            }
            name + ".zip"
        }

        val appId = finAppInfo.appId ?: ""
        val appVersion = finAppInfo.appVersion ?: ""
        val appVerCode = (finAppInfo.sequence as Int?) ?: -1
        val appType = finAppInfo.appType ?: ""
        // This app-level MD5 only helps choose the directory; the package file is checked against
        // pack.fileMd5 further down.
        val fileMd5 = finAppInfo.md5 ?: ""
        val gray = finAppInfo.isGrayVersion
        val frameworkVersion = finAppInfo.frameworkVersion ?: ""
        val groupId = finAppInfo.groupId ?: ""

        val request = Request.Builder()
            .apply { setSdkCredentials(finStoreConfig.sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType) }
            .url(fileUrl)
            .build()
        clientLazy.value.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                val errorMessage = e.message
                callback.onError(-3, "Download failed, $errorMessage")
                recordEvent(
                    appId, appVersion, appVerCode, appType, gray,
                    frameworkVersion, groupId, fileUrl, errorMessage ?: ""
                )
            }

            override fun onResponse(call: Call, response: Response) {
                val archiveRootDir =
                    getAppVersionDir(application, finStoreConfig.storeName, appId, appType, appVersion, fileMd5)
                var archiveDirPath = archiveRootDir.absolutePath + File.separator
                val archiveDir = File(archiveDirPath)
                if (!archiveDir.exists()) {
                    try {
                        archiveDir.mkdirs()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // File(fileName).name keeps only the last path segment, so a filename of
                // libs/core.zip is saved as core.zip directly in the version directory.
                val archiveFilePath = archiveDirPath.joinPath(File(fileName).name)
                var archiveFile: File? = null

                var inputStream: InputStream? = null
                var outputStream: FileOutputStream? = null

                try {
                    inputStream = response.body!!.byteStream()
                    archiveFile = File(archiveFilePath)
                    outputStream = FileOutputStream(archiveFile)

                    val buffer = ByteArray(4096)
                    var len: Int
                    while (inputStream.read(buffer).apply { len = this } >= 0) {
                        outputStream.write(buffer, 0, len)
                    }
                    outputStream.flush()
                } catch (e: IOException) {
                    e.printStackTrace()
                    archiveFile = null
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close()
                        } catch (e: Exception) {
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close()
                        } catch (e: Exception) {
                        }
                    }
                }

                val statusCode = response.code
                Log.d("FinAppDownloader", "statusCode : $statusCode")
                if (statusCode == 200) {
                    // As in downloadApplet, an empty pack.fileMd5 skips the MD5 check.
                    val packageMd5 = pack.fileMd5 ?: ""
                    mainHandler.post {
                        if (archiveFile == null) {
                            callback.onError(-4, "Download failed, Package file is null")
                        } else if (packageMd5.isNotEmpty() && getFileMd5(archiveFile) != packageMd5) {
                            callback.onError(-5, "Download failed, Package file md5 check failed")
                        } else {
                            callback.onSuccess(archiveFile)
                        }
                    }
                } else {
                    val errorMessage = response.message ?: ""
                    callback.onError(-6, "Download failed, $errorMessage")
                    recordEvent(
                        appId, appVersion, appVerCode, appType, gray,
                        frameworkVersion, groupId, fileUrl, errorMessage
                    )
                }
            }
        })
    }

    /**
     * Appends .zip to the receiver, so app1 becomes app1.zip.
     */
    private fun String.toZipName(): String {
        return "$this.zip"
    }

    /**
     * Adds a slash only when the receiver has no trailing one: /a/b and /a/b/ joined with x.zip
     * both give /a/b/x.zip.
     */
    private fun String.joinPath(fileOrFolderName: String): String {
        val path = if (this.endsWith("/")) {
            this
        } else {
            "$this/"
        }

        return "$path$fileOrFolderName"
    }

    /**
     * Passes the failure to eventRecorder with the store's apiServer and the current time in
     * milliseconds, but only when appType is exactly release; appType itself is not forwarded, and
     * a null url is sent as an empty string.
     */
    private fun recordEvent(
        appId: String,
        appVersion: String,
        appVersionCode: Int,
        appType: String,
        gray: Boolean,
        frameworkVersion: String,
        groupId: String,
        url: String?,
        error: String
    ) {
        if (appType != "release") {
            return
        }

        eventRecorder.apply {
            recordAccessException(
                appId,
                appVersion,
                appVersionCode,
                gray,
                frameworkVersion,
                groupId,
                finStoreConfig.apiServer,
                url ?: "",
                error,
                System.currentTimeMillis()
            )
        }
    }
}
