/*
 * Fetches the latest base framework description from the store server, decides whether its archive
 * must be downloaded, downloads it into the store's framework directory and unzips it into a
 * per-version directory. getFramework drives the chain: it requests the info (encrypted or plain,
 * depending on the store config), and handleFrameworkInfo validates it. checkFrameworkUpdate then
 * looks for a local archive whose name and MD5 match, and only when none does are
 * downloadFramework and then unzipFramework run. Each stage reports through the caller's
 * onSuccess/onFailure lambdas, mostly from network or background threads. Archive names take the
 * form framework-<version>-<sequence>.zip in both the download and the unzip step, so the two must
 * stay in agreement.
 */
package app.callback

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.AsyncTask
import android.webkit.URLUtil
import app.network.http.allowAllMethods
import app.network.http.setDebug
import app.network.http.setSdkCredentials
import app.network.http.sslSocketFactory
import app.async.doAsync
import app.task.CertUtils
import app.task.ZipCallback
import app.util.getFrameworkBaseDir
import app.util.getFrameworkDirByName
import app.util.closeQuietly
import app.util.computeSign
import app.util.getFileMd5
import app.util.getPrimaryService
import app.util.getSecondaryService
import app.util.unzipFile
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Call as ApiCall
import retrofit2.Callback as ApiCallback
import retrofit2.Response as HttpResponse
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.getResponseError
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * Holds the store config, which supplies directories, servers and credentials; the OkHttp client
 * below is created lazily, once per instance.
 */
class FrameworkManager(private val application: Application,
                       private val finAppConfig: FinAppConfig,
                       private val finStoreConfig: FinStoreConfig) {

    interface FrameworkDownloadCallback

    interface Listener

    /**
     * Receives the result of unzipFramework; onSuccess hands back the same FrameworkInfo that was
     * given to the task.
     */
    interface UnzipCallback {
        fun onSuccess(frameworkInfo: FrameworkInfo)

        fun onFailure(message: String)
    }

    /**
     * Finds the archive and extracts it on an AsyncTask thread; the execute params are ignored,
     * and every outcome goes to callback.
     */
    private class UnzipTask(
            context: Context, finStoreConfig: FinStoreConfig,
            private val frameworkInfo: FrameworkInfo,
            private val callback: UnzipCallback?
    ) : AsyncTask<String, Void, Boolean>() {

        private val targetPath: String
        private val storeDirPath: String

        /**
         * Both paths are resolved in the constructor, on the caller's thread, so doInBackground
         * works only with plain path strings.
         */
        init {
            targetPath = getFrameworkDirByName(
                    context, finStoreConfig.storeName, frameworkInfo.version)
                    .absolutePath

            storeDirPath = getFrameworkBaseDir(context, finStoreConfig.storeName)
        }

        override fun doInBackground(vararg params: String): Boolean {
            val storeDir = File(storeDirPath)
            // listFiles returns null when the directory cannot be listed; that case and an empty
            // directory both end in the missing-archive failure below.
            val zipFiles = if (storeDir.exists()) storeDir.listFiles() else null

            val zipFile = if (zipFiles.isNullOrEmpty()) null else {
                val frameworkVersion = frameworkInfo.version
                val zipFile = if (frameworkVersion.isNotBlank()) {
                    // Only the archive with the exact name downloadFramework writes for this
                    // version and sequence matches.
                    val zipName = "framework-$frameworkVersion-${max(frameworkInfo.sequence, 0)}.zip"
                    zipFiles.firstOrNull { it.name == zipName }
                } else {
                    // With a blank version no name can be built, so the first entry in listFiles
                    // order is used, whatever its name.
                    zipFiles[0]
                }

                zipFile
            }

            // Only a missing archive returns false; it and unzip failures are reported through
            // the callback, not through this result.
            if (zipFile == null) {
                callback?.onFailure("基础库解压失败")
                return false
            }

            FinAppTrace.d("FrameworkManager", "unzip start")
            // The archive password is derived from a fixed prefix plus the version, so extraction
            // needs the same version string the archive was fetched for; files are extracted into
            // the per-version targetPath.
            unzipFile(
                    zipFile.absolutePath, targetPath,
                    CertUtils.getPassword("miniprogram${frameworkInfo.version}"),
                    null,
                    object : ZipCallback {
                        override fun onStarted() {
                            FinAppTrace.d("FrameworkManager", "onStarted")
                        }

                        override fun onProgress(percent: Int) {
                            FinAppTrace.d("FrameworkManager", "onProgress : $percent")
                        }

                        override fun onCancelled() {
                            FinAppTrace.d("FrameworkManager", "onCancelled")
                        }

                        override fun onSuccess() {
                            FinAppTrace.d("FrameworkManager", "onSuccess")
                            callback?.onSuccess(frameworkInfo)
                        }

                        override fun onFailure(message: String?) {
                            FinAppTrace.d("FrameworkManager", "onFailure : $message")
                            callback?.onFailure("基础库解压失败")
                        }
                    }
            )

            // Returning true only means an archive was found and unzipFile was called; it does not
            // mean extraction succeeded.
            return true
        }

        /**
         * Intentionally empty: all results are delivered from doInBackground (a missing archive
         * directly, the rest through the ZipCallback), so the callbacks run on the background thread.
         */
        override fun onPostExecute(success: Boolean) {}
    }

    /**
     * Runs on the shared thread pool instead of the serial default executor, so the unzip can run
     * in parallel with other AsyncTasks rather than queuing behind them.
     */
    fun unzipFramework(frameworkInfo: FrameworkInfo, callback: UnzipCallback) {
        val task = UnzipTask(application, finStoreConfig, frameworkInfo, callback)
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Chooses the request by finStoreConfig.encryptServerData: either the encrypted endpoint from
     * getPrimaryService, whose payload is decrypted with the store's SDK secret, or the plain
     * endpoint from getSecondaryService. Both send the store config as JSON, the organ id,
     * platform, SDK version, a timestamp in seconds and a fresh UUID, signed by computeSign over
     * the JSON and those name=value pairs. Every request or server failure reaches onFailure with
     * a generic message; detailed server errors only go to the log.
     */
    @SuppressLint("CheckResult")
    fun getFramework(appId: String, appType: String, organId: String,
                     onSuccess: ((FrameworkInfo) -> Unit),
                     onFailure: ((String) -> Unit)
    ) {

        // Validates the returned info and runs the update decision. Success ends in onSuccess with
        // this info, either at once when a matching archive is already present or after download
        // and unzip.
        fun handleFrameworkInfo(frameworkInfo: FrameworkInfo) {
            val frameworkVersion = frameworkInfo.version
            // The version becomes part of file and directory names, so it must be a single path
            // segment: 1.4.0 passes, while ../x or a/b fail isPlainFileName.
            if (frameworkVersion.isBlank() || !isPlainFileName(frameworkVersion)) {
                onFailure.invoke("基础库版本号无效")
                return
            }

            var downUrl = frameworkInfo.downUrl
            if (downUrl.isBlank()) {
                onFailure.invoke("基础库下载地址无效")
                return
            }

            // Receives the result of checkFrameworkUpdate, where true means no local archive
            // matched by name and MD5. False skips download and unzip entirely and reports success
            // with the info as received.
            fun handleUpdateDecision(updateIfNeeded: Boolean) {
                if (!updateIfNeeded) {
                    onSuccess(frameworkInfo)
                    return
                }

                // A relative download path is resolved by plain concatenation: the path is
                // appended directly after apiServer, with no separator added.
                if (!URLUtil.isNetworkUrl(downUrl)) {
                    downUrl = finStoreConfig.apiServer + downUrl
                }
                val frameworkArchivesPath = getFrameworkBaseDir(application, finStoreConfig.storeName)

                downloadFramework(
                        downUrl, frameworkInfo.downMd5, frameworkVersion, frameworkInfo.sequence,
                        frameworkArchivesPath, appId, appType,
                        object : FinCallback<Map<String, String>> {
                            override fun onSuccess(result: Map<String, String>) {
                                FinAppTrace.d("FrameworkManager", "downloadFramework onSuccess")

                                // Unzip only starts after downloadFramework has written the
                                // archive and, when an md5 is given, verified it.
                                unzipFramework(frameworkInfo, object : UnzipCallback {
                                    override fun onSuccess(frameworkInfo: FrameworkInfo) {
                                        onSuccess.invoke(frameworkInfo)
                                    }

                                    override fun onFailure(message: String) {
                                        onFailure.invoke(message)
                                    }
                                })
                            }

                            override fun onError(code: Int, error: String) {
                                FinAppTrace.e("FrameworkManager", "downloadFramework : $code, $error")
                                onFailure.invoke(error)
                            }

                            // Download progress is not forwarded to the caller.
                            override fun onProgress(progress: Int, info: String) {
                            }
                        })
            }

            checkFrameworkUpdate(frameworkVersion, frameworkInfo.downMd5, ::handleUpdateDecision)
        }

        if (finStoreConfig.encryptServerData) {
            val fcService = getPrimaryService()
            val jsonStr = gSon.toJson(finStoreConfig)
            val sdkPlat = "Android"
            val sdkVer = "2.34.1"
            // Seconds since the epoch. It and the random UUID are sent as arguments and are also
            // covered by the signature.
            val timestamp = System.currentTimeMillis() / 1000L
            val uuid = UUID.randomUUID().toString()
            fcService.getLatestBasicPack(jsonStr, "", organId, sdkPlat, sdkVer, timestamp, uuid,
                    computeSign(finAppStoreConfigJson = jsonStr, "sdkPlat=$sdkPlat", "sdkVer=$sdkVer", "timestamp=$timestamp", "uuid=$uuid"))
                    .enqueue(object : ApiCallback<ApiResponse<EncryptInfo<FrameworkInfo>>> {
                        override fun onFailure(call: ApiCall<ApiResponse<EncryptInfo<FrameworkInfo>>>, t: Throwable) {
                            FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")
                            FinAppTrace.e("FrameworkManager", "getFramework : ${t.localizedMessage}")
                            onFailure.invoke("基础库详情接口请求失败")
                        }

                        override fun onResponse(call: ApiCall<ApiResponse<EncryptInfo<FrameworkInfo>>>, response: HttpResponse<ApiResponse<EncryptInfo<FrameworkInfo>>>) {
                            if (response.isSuccessful) {
                                val encryptData = response.body()?.data
                                if (encryptData == null) {
                                    onFailure.invoke("基础库详情接口请求失败")
                                    return
                                }
                                val encryptInfo = encryptData
                                        .decryptInfo(finStoreConfig.sdkSecret, FrameworkInfo::class.java)
                                // The decrypted payload must echo the UUID sent with this request,
                                // which ties the response to this call; a mismatch is reported as
                                // a decryption failure.
                                if (encryptInfo.uuid == uuid) {
                                    handleFrameworkInfo(encryptInfo.data)
                                } else {
                                    onFailure.invoke("数据解密失败")
                                }
                            } else {
                                FinAppTrace.d("RestUtil", "response is not successful:$response")
                                val errorBody = response.errorBody()
                                val error = errorBody?.string()
                                // Uses the parsed error field when it is present and non-blank,
                                // otherwise the raw body text. The result is only logged; the
                                // caller gets the generic message.
                                val throwable = Throwable(getResponseError(error)?.error?.run { if (isBlank()) error else this } ?: error)
                                FinAppTrace.e("FrameworkManager", "getFramework : ${throwable.localizedMessage}")
                                onFailure.invoke("基础库详情接口请求失败")
                            }
                        }
                    })

        } else {
            // Same request as above but against the plain endpoint, whose data is a FrameworkInfo
            // with no decryption or UUID check.
            val fcService = getSecondaryService()
            val jsonStr = gSon.toJson(finStoreConfig)
            val sdkPlat = "Android"
            val sdkVer = "2.34.1"
            val timestamp = System.currentTimeMillis() / 1000L
            val uuid = UUID.randomUUID().toString()
            fcService.getLatestBasicPackInfo(jsonStr, "", organId, sdkPlat, sdkVer, timestamp, uuid,
                    computeSign(finAppStoreConfigJson = jsonStr, "sdkPlat=$sdkPlat", "sdkVer=$sdkVer", "timestamp=$timestamp", "uuid=$uuid"))
                    .enqueue(object : ApiCallback<ApiResponse<FrameworkInfo>> {
                        override fun onFailure(call: ApiCall<ApiResponse<FrameworkInfo>>, t: Throwable) {
                            FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")
                            FinAppTrace.e("FrameworkManager", "getFramework : ${t.localizedMessage}")
                            onFailure.invoke("基础库详情接口请求失败")
                        }

                        override fun onResponse(call: ApiCall<ApiResponse<FrameworkInfo>>, response: HttpResponse<ApiResponse<FrameworkInfo>>) {
                            if (response.isSuccessful) {
                                val frameworkInfo = response.body()?.data
                                if (frameworkInfo == null) {
                                    onFailure.invoke("基础库详情接口请求失败")
                                    return
                                }
                                handleFrameworkInfo(frameworkInfo)
                            } else {
                                FinAppTrace.d("RestUtil", "response is not successful:$response")
                                val errorBody = response.errorBody()
                                val error = errorBody?.string()
                                val throwable = Throwable(getResponseError(error)?.error?.run { if (isBlank()) error else this } ?: error)
                                FinAppTrace.e("FrameworkManager", "getFramework : ${throwable.localizedMessage}")
                                onFailure.invoke("基础库详情接口请求失败")
                            }
                        }

                    })
        }
    }


    /**
     * Reports through onComplete, from inside the doAsync block, whether a download is needed. The
     * first file in listFiles order whose name starts with framework-<version> decides: its MD5
     * equal to downMd5 gives false, otherwise true. No match, an empty directory or an unlistable
     * one gives true. For version 1.4.0, framework-1.4.0-2.zip matches whatever its sequence.
     */
    fun checkFrameworkUpdate(frameworkVersion: String, downMd5: String,
                             onComplete: ((Boolean) ->Unit)) {
        // 每次判断使用 framework 之前先判断本地是否已经存在，存在就不再进行下载了
        FinAppTrace.d("FrameworkManager", "checkFrameworkUpdate : $frameworkVersion")
        doAsync {
            val frameArchivesPath = getFrameworkBaseDir(application, finStoreConfig.storeName)
            val files = File(frameArchivesPath).listFiles()
            if (!files.isNullOrEmpty()) {
                for (file in files) {
                    if (file.name.startsWith("framework-$frameworkVersion")) {
                        if (getFileMd5(file) == downMd5) {
                            FinAppTrace.d("FrameworkManager", "A framework with the same version already exists!")

                            onComplete(false)
                        }else {
                            FinAppTrace.d("FrameworkManager", "A framework with the same version md5 check failed")

                            onComplete(true)
                        }
                        // Only the first matching file is examined, and returning here keeps
                        // onComplete from being called a second time below.
                        return@doAsync
                    }
                }
            }
            onComplete(true)
        }
    }

    /**
     * Logs a failed download as an access exception, only when appType is release. The fields that
     * vary are appId, apiServer, url, message and the current time in milliseconds.
     */
    fun recordEvent(url: String, message: String, appId: String, appType: String) {
        if (appType != "release") {
            return
        }
        val eventRecorder = eventRecorder
        eventRecorder.recordAccessException(
                appId,
                "",
                0,
                false,
                "",
                "",
                finStoreConfig.apiServer,
                url,
                message,
                System.currentTimeMillis())

    }

    /**
     * Streams the archive from url to dirPath/framework-<version>-<sequence>.zip. It reports
     * onSuccess with the key frameworkPath, or onError with a code: -1 for a blank url or bad
     * name, -2 for a network failure, -3 when the body was not fully written on HTTP 200, -4 for
     * an MD5 mismatch, -5 for a non-200 status, and -6 for an exception while building or
     * enqueuing the request. An empty md5 skips verification. Only the -2 and -5 paths call
     * recordEvent.
     */
    fun downloadFramework(url: String, md5: String, version: String, sequence: Int, dirPath: String,
                          appId: String, appType: String, callback: FinCallback<Map<String, String>>) {
        if (url.isBlank()) {
            callback.onError(-1, "基础库下载地址无效")
            return
        }
        val frameworkFileName = getFrameworkFileName(version, sequence)
        // Rejects versions that would move the archive out of dirPath. For example, version ../x
        // gives framework-../x-0.zip, whose File name is x-0.zip, so the check fails.
        if (!isPlainFileName(frameworkFileName)) {
            callback.onError(-1, "基础库版本号无效")
            return
        }
        try {
            val requestBuilder = Request.Builder()
            requestBuilder.setSdkCredentials(finStoreConfig.sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType)
            requestBuilder.url(url)
            val request = requestBuilder.build()

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    var message = e.message
                    FinAppTrace.d("FrameworkManager", "onFailure message : $message")
                    callback.onError(-2, "基础库下载失败，$message")
                    message = message ?: ""
                    recordEvent(url, message, appId, appType)
                }

                override fun onResponse(call: Call, response: Response) {
                    // Creates the framework directory if it is missing; getFramework passes this
                    // same directory as dirPath, so the archive is written inside it.
                    val frameworkDir = File(getFrameworkBaseDir(application, finStoreConfig.storeName))
                    if (!frameworkDir.exists()) {
                        try {
                            frameworkDir.mkdirs()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    val frameworkPath = joinPath(dirPath, frameworkFileName)

                    var inputStream: InputStream? = null
                    val buf = ByteArray(4096)
                    var len = 0
                    var fos: FileOutputStream? = null
                    var frameworkFile: File? = null
                    // The body is copied in 4096-byte chunks until read returns -1. frameworkFile
                    // is set only after the whole copy and flush succeed, so a failed write leaves
                    // it null. The body is written before the status code is examined, so a
                    // non-200 response body also ends up at frameworkPath.
                    try {
                        inputStream = response.body!!.byteStream()
                        val file = File(frameworkPath)
                        fos = FileOutputStream(file)
                        len = inputStream.read(buf)
                        while (len >= 0) {
                            fos.write(buf, 0, len)
                            len = inputStream.read(buf)
                        }
                        fos.flush()
                        frameworkFile = file
                    } catch (e: IOException) {
                        e.printStackTrace()
                    } finally {
                        // Both streams are closed whether or not the copy failed.
                        closeQuietly(inputStream, fos)
                    }

                    val code = response.code
                    if (code == 200) {
                        if (frameworkFile == null) {
                            callback.onError(-3, "基础库下载失败，基础库文件不存在")
                        } else {
                            // Compares the MD5 of the file just written with the md5 from the
                            // framework info; an empty expected md5 accepts the file unchecked.
                            if (md5.isEmpty() || getFileMd5(frameworkFile) == md5) {
                                callback.onSuccess(mapOf("frameworkPath" to frameworkPath))
                            } else {
                                callback.onError(-4, "基础库下载失败，MD5校验失败")
                            }
                        }
                    } else {
                        val message = response.message ?: ""
                        FinAppTrace.d("FrameworkManager", "$code, $message")
                        callback.onError(-5, "基础库下载失败，$message")
                        recordEvent(url, message, appId, appType)
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            val msg = e.localizedMessage
            FinAppTrace.d("FrameworkManager", msg)
            callback.onError(-6, "基础库下载失败，$msg")
        }
    }

    /**
     * For version 1.4.0: sequence 2 gives framework-1.4.0-2.zip, -5 gives framework-1.4.0-0.zip,
     * and null gives framework-1.4.0.zip.
     */
    private fun getFrameworkFileName(version: String, sequence: Int?): String {
        return if (sequence == null)
            "framework-$version.zip"
        else
            "framework-$version-${max(sequence, 0)}.zip"
    }

    /**
     * Joins the two parts with a single slash and no normalisation; the file name has already
     * passed isPlainFileName in downloadFramework.
     */
    private fun joinPath(prefix: String, fileName: String): String {
        return "$prefix/$fileName"
    }

    /**
     * True only for a single path segment: File(name).name drops any directory part, so a/b yields
     * b and fails. The names . and .. are excluded explicitly.
     */
    private fun isPlainFileName(fileName: String): Boolean {
        return File(fileName).name == fileName && fileName != "." && fileName != ".."
    }

    /**
     * Built on first use and then shared by every download of this manager, with 100-second
     * connect, read and write timeouts. Debug logging follows finAppConfig.isDebugMode; the method
     * and SSL settings come from the imported http extensions.
     */
    private val client: OkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(100, TimeUnit.SECONDS)
                .readTimeout(100, TimeUnit.SECONDS)
                .writeTimeout(100, TimeUnit.SECONDS)
        builder.setDebug(finAppConfig.isDebugMode)
        builder.allowAllMethods()
        builder.sslSocketFactory()
        builder.build()
    }

}
