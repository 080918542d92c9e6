package app.file

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.webkit.MimeTypeMap
import app.api.check.ApiHandlerBase
import app.api.check.ApiManager2
import app.api.check.ApiTag
import app.async.AsyncRunner
import app.task.AsyncTaskChain
import app.task.ResourceStream
import app.util.hexToBytes
import app.util.bytesToHexString
import app.util.copyFile
import app.util.deleteRecursively
import app.util.getFileLength
import app.util.getFileMd5
import app.util.getFileSha1
import app.util.getFileSize
import app.util.getFileSuffix
import app.util.isJsonEmpty
import app.util.openResourceStream
import app.util.saveMediaStream
import app.video.player.MediaDataItem
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.permission.checkPermissions
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.nio.charset.IllegalCharsetNameException
import java.util.ArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipException
import java.util.zip.ZipFile

/**
 * mApiListener is cast to ApiManager2 in every method that resolves paths, so it must be an
 * ApiManager2 at runtime or those casts throw ClassCastException. The context is cast to Activity
 * or BaseActivity by chooseFile and readFileWithCallback.
 */
class FileModuleHandler(
    val context: Context,
    fileModule: ApiHandlerBase,
    val mApiListener: ApiTag
) {

    /**
     * Because this executor has one thread, chosen-file batches from onChooseFileResult are copied
     * one at a time, in the order they were submitted.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * 获取本地文件列表
     */
    fun getSavedFileList(callback: ICallback) {
        // Lists only regular files directly inside the store directory, which getStorePath creates
        // if it is missing. Subdirectories are skipped, and a null listFiles result gives an empty
        // fileList rather than a failure.
        val dir = File(getStorePath())
        val jo = JSONObject()
        val ja = JSONArray()
        dir.listFiles()?.filter { it.isFile }?.forEach {
            val filePath = "finfile://${it.name}"
            val size = getFileSize(it)
            // lastModified is in milliseconds, so integer division by 1000 gives whole seconds,
            // e.g. 5123 becomes 5.
            val createTime = it.lastModified() / 1000

            ja.put(JSONObject().put("filePath", filePath).put("size", size).put("createTime", createTime))
        }
        try {
            jo.put("fileList", ja)
            callback.onSuccess(jo)
        } catch (e: JSONException) {
            FinAppTrace.e(TAG, "getSavedFileList assemble result exception!")
            callback.onFail()
        }
    }

    /**
     * Replies with the size and a digest of an existing file. An empty path, a missing file or an
     * exception while hashing all end in onFail with no payload.
     */
    fun getFileInfo(param: JSONObject, callback: ICallback) {
        val filePath = param.optString("filePath")
        var digest = param.optString("digestAlgorithm")
        // A blank or absent digestAlgorithm falls back to md5. Any value other than exactly md5,
        // such as sha1 or MD5, selects the SHA-1 branch, which is given the path rather than the
        // File.
        if (digest.isNullOrBlank()) {
            digest = "md5"
        }
        if (TextUtils.isEmpty(filePath).not()) {
            val absolutePath = resolveLocalPath(filePath)
            val file = File(absolutePath)
            if (file.exists()) {
                try {
                    val size = getFileSize(file)

                    val jo = JSONObject()
                    jo.put("size", size)
                    if ("md5" == digest) {
                        jo.put("digest", getFileMd5(file))
                    } else {
                        jo.put("digest", getFileSha1(absolutePath))
                    }

                    callback.onSuccess(jo)
                    return
                } catch (e: Exception) {
                    FinAppTrace.e(TAG, "getFileInfo assemble result exception!")
                }
            }
        }
        callback.onFail()
    }

    /**
     * Replies with the size and the createTime in seconds without first testing that the file
     * exists. java.io.File.lastModified returns 0 for an absent file, so createTime is 0 in that
     * case if getFileSize does not throw.
     */
    fun getSavedFileInfo(param: JSONObject, callback: ICallback) {
        val filePath = param.optString("filePath")
        if (TextUtils.isEmpty(filePath).not()) {
            val absolutePath = resolveLocalPath(filePath)
            try {
                val size = getFileSize(File(absolutePath))
                val createTime = File(absolutePath).lastModified() / 1000

                val jo = JSONObject()
                jo.put("size", size)
                jo.put("createTime", createTime)

                callback.onSuccess(jo)
                return
            } catch (e: Exception) {
                FinAppTrace.e(TAG, "getSavedFileInfo assemble result exception!")
            }
        }
        callback.onFail()
    }

    /**
     * Succeeds with a null payload if the resolved path exists, or if it exists after the fallback
     * below. The file is only tested and never opened, and a blank path fails at once.
     */
    fun accessFile(param: JSONObject, callback: ICallback) {
        val filePath = param.optString("filePath")
        if (filePath.isNullOrBlank()) {
            callback.onFail()
            return
        }
        val fileAbsolutePath = resolveLocalPath(filePath)
        var file = File(fileAbsolutePath)
        if (file.exists().not()) {
            // String.replace swaps every occurrence of store for temp in the absolute path. So a
            // file missing from its store location is looked up at the matching temp location
            // before the call fails.
            file = File(fileAbsolutePath.replace("store", "temp"))
            if (file.exists().not()) {
                callback.onFail()
                return
            }
        }
        callback.onSuccess(null)
    }

    fun removeSavedFile(param: JSONObject, callback: ICallback) {
        val filePath = param.optString("filePath")
        // Deletes the resolved file if it is present. It always reports success, whether the file
        // was absent or File.delete returned false.
        val fileAbsolutePath = resolveLocalPath(filePath)
        val file = File(fileAbsolutePath)
        if (file.exists()) {
            file.delete()
        }
        callback.onSuccess(null)
    }

    /**
     * Copies one file into the usr area. The source may be in usr, temp or store. Every scope and
     * resolution check runs before the file system is touched, and every failure message follows
     * the copyFile src -> dest form.
     */
    fun copyFile(event: String, data: JSONObject): Pair<Boolean, JSONObject> {
        val srcPath = data.optString("srcPath")
        val destPath = data.optString("destPath")

        // 源文件须位于 usr、temp 或 store 目录，目标须位于 usr 目录
        if (!(srcPath.isUsrPath() || srcPath.isTempPath() || srcPath.isStorePath())) {
            return false to apiFail(
                event,
                "permission denied, copyFile $srcPath -> $destPath"
            )
        }
        if (!destPath.isUsrPath()) {
            return false to apiFail(
                event,
                "permission denied, copyFile $srcPath -> $destPath"
            )
        }

        // Equal virtual paths succeed at once, before resolution. So copying a file onto itself
        // neither deletes nor rewrites it.
        if (srcPath == destPath) {
            return true to apiOk(event)
        }

        var srcFile: File
        var destFile: File
        val absoluteSrcPath = resolveLocalPath(srcPath)
        // An empty resolved path means the config could not map the virtual path. It is reported
        // as permission denied, the same as the scope checks above.
        if (absoluteSrcPath.isEmpty()) {
            return false to apiFail(
                event,
                "permission denied, copyFile $srcPath -> $destPath"
            )
        }
        srcFile = File(absoluteSrcPath)
        val absoluteDestPath = resolveLocalPath(destPath)
        if (absoluteDestPath.isEmpty()) {
            return false to apiFail(
                event,
                "permission denied, copyFile $srcPath -> $destPath"
            )
        }
        destFile = File(absoluteDestPath)

        if (!srcFile.exists()) {
            return false to apiFail(
                event,
                "no such file or directory, copyFile $srcPath -> $destPath"
            )
        }
        // Directories cannot be copied. Only a regular source file reaches the copy step.
        if (srcFile.isDirectory) {
            return false to apiFail(
                event,
                "illegal operation on a directory, open $srcPath"
            )
        }

        // Proceeds only when the destination's parent already exists as a directory. No
        // directories are created here; a missing parent falls through to the no such file result
        // at the end.
        return destFile.parentFile?.takeIf { it.exists() && it.isDirectory }?.run {
            // An existing destination is removed first because Kotlin's File.copyTo, with
            // overwrite left false, throws FileAlreadyExistsException when the target exists.
            destFile.takeIf { it.exists() }?.run { deleteRecursively(destFile.absolutePath) }
            try {
                srcFile.copyTo(destFile)
                true to apiOk(event)
            } catch (e: Exception) {
                e.printStackTrace()
                // A full disk is recognised only by this exact IOException message text and is
                // mapped to the storage limit message. Any other exception gives a plain fail.
                if (e is IOException && e.message?.contains("No space left on device") == true) {
                    false to apiFail(event, "the maximum size of the file storage limit is exceeded")
                } else {
                    false to apiFail(event)
                }
            }
        } ?: (false to apiFail(event, "no such file or directory, copyFile $srcPath -> $destPath"))
    }

    fun readFileWithCallback(event: String, param: JSONObject, callback: ICallback) {
        // Runs readFileContent through AsyncTaskChain. ReadResult.data holds the content on
        // success and the error text on failure. It becomes the data field of apiOk or the message
        // of apiFail.
        val asyncTaskChain = AsyncTaskChain<JSONObject, ReadResult>(param) {
            readFileContent(it)
        }
        asyncTaskChain.setOnSuccess { success ->
            if (success.success) {
                callback.onSuccess(apiOk(event).also { it.put("data", success.data) })
            } else {
                callback.onFail(apiFail(event, success.data))
            }
        }
        // The context must be a BaseActivity or this cast throws ClassCastException. Binding ties
        // the chain to that activity's lifecycle.
        asyncTaskChain.bindLifecycle(context as BaseActivity)
        asyncTaskChain.start()
    }

    fun readDir(event: String, data: JSONObject): Pair<Boolean, JSONObject> {
        // Lists the names of direct children, files and directories alike, without recursing into
        // subdirectories.
        val dirPath = data.optString("dirPath")

        if (!dirPath.isUsrPath() &&
            !dirPath.isTempPath() &&
            !dirPath.isStorePath() &&
            dirPath != "finfile://usr" &&
            dirPath != "finfile://temp" &&
            dirPath != "finfile://store"
        ) {
            return false to apiFail(
                event,
                "permission denied, open $dirPath"
            )
        }
        val absoluteDirPath = resolveLocalPath(dirPath)
        if (absoluteDirPath.isEmpty()) {
            return false to apiFail(event)
        }
        val dir = File(absoluteDirPath)
        if (!dir.exists()) {
            return false to apiFail(
                event,
                "no such file or directory $dirPath"
            )
        }
        if (!dir.isDirectory) {
            return false to apiFail(event, "not a directory $dirPath")
        }
        return try {
            val ja = JSONArray()
            // A null listFiles result leaves data as an empty array rather than failing the call.
            dir.listFiles()?.forEach { ja.put(it.name) }
            true to apiOk(event).also { it.put("data", ja) }
        } catch (e: Exception) {
            e.printStackTrace()
            false to apiFail(event)
        }
    }

    fun renameFileWithCallback(event: String, param: JSONObject, callback: ICallback) {
        // Like every WithCallback wrapper here, it sends the Pair's JSON to onSuccess when the
        // flag is true and to onFail otherwise. The JSON is the same one the AsJson variants turn
        // into text.
        val result = renameFile(event, param)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    fun removeDirWithCallback(event: String, param: JSONObject, callback: ICallback) {
        val dirPath = param.optString("dirPath")
        // optString turns any JSON value into text. So recursive is false only for the string or
        // boolean false, JSON null, or absence; true, 1 and even 0 all give true.
        val recursive = param.optString("recursive", "").let {
            if (it == "false" || it == "null" || it.isEmpty()) {
                false
            } else {
                true
            }
        }
        // The usr scope is enforced here and in removeDirAsJson because removeDir itself checks no
        // scope. Temp and store directories are refused.
        if (dirPath.isUsrPath().not()) {
            callback.onFail(
                apiFail(
                    event,
                    "permission denied, open $dirPath"
                )
            )
            return
        }
        val result = removeDir(event, dirPath, recursive)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    fun saveTempFileWithCallback(event: String, param: JSONObject, callback: ICallback) {
        val result = saveTempFile(event, param)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    fun unlinkFileWithCallback(event: String, param: JSONObject, callback: ICallback) {
        val result = unlinkFile(event, param)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    fun unzipWithCallback(event: String, param: JSONObject, callback: ICallback) {
        val result = unzip(event, param)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    fun writeFileWithCallback(event: String, param: JSONObject, callback: ICallback) {
        val result = writeFile(event, param)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    fun mkdirAsJson(event: String, param: JSONObject): String {
        // The AsJson variants return only the JSON text and drop the success flag, so callers read
        // the outcome from the JSON content.
        return mkdir(event, param).second.toString()
    }

    fun readDirAsJson(event: String, param: JSONObject): String {
        return readDir(event, param).second.toString()
    }

    fun readFileAsJson(event: String, param: JSONObject): String {
        // Unlike readFileWithCallback, this runs readFileContent synchronously on the calling
        // thread and builds the same apiOk or apiFail reply.
        return readFileContent(param).let { result ->
            if (result.success) {
                apiOk(event).also { it.put("data", result.data) }
            } else {
                apiFail(event, result.data)
            }
        }.toString()
    }

    fun renameFileAsJson(event: String, param: JSONObject): String {
        return renameFile(event, param).second.toString()
    }

    fun removeDirAsJson(event: String, param: JSONObject): String {
        // Parses recursive and enforces the usr scope exactly as removeDirWithCallback does, but
        // answers with apiFailString text instead of a callback.
        val dirPath = param.optString("dirPath")
        val recursive = param.optString("recursive", "").let {
            if (it == "false" || it == "null" || it.isEmpty()) {
                false
            } else {
                true
            }
        }
        if (dirPath.isUsrPath().not()) {
            return apiFailString(
                event,
                "permission denied, open $dirPath"
            )
        }

        return removeDir(event, dirPath, recursive).second.toString()
    }

    fun saveTempFileAsJson(event: String, param: JSONObject): String {
        return saveTempFile(event, param).second.toString()
    }

    fun unlinkFileAsJson(event: String, param: JSONObject): String {
        return unlinkFile(event, param).second.toString()
    }

    fun writeFileAsJson(event: String, param: JSONObject): String {
        return writeFile(event, param).second.toString()
    }

    fun readZipEntries(event: String, data: JSONObject): Pair<Boolean, JSONObject> {
        // Reads entries of an archive in usr, temp or store without extracting it. Any exception,
        // such as a missing or malformed archive, turns the whole call into a plain fail.
        try {
            val filePath = data.optString("filePath")
            if (!filePath.isUsrPath() && !filePath.isTempPath() && !filePath.isStorePath()) {
                return false to apiFail(
                    event,
                    "permission denied, open $filePath"
                )
            }
            val localPath = resolveLocalPath(filePath)
            // An unresolvable path is reported here as no such file, unlike copyFile, which
            // reports permission denied.
            if (localPath.isEmpty()) {
                return false to apiFail(
                    event,
                    "no such file or directory, open $filePath"
                )
            }
            val zipFile = ZipFile(File(localPath))
            // The top-level encoding applies only when entries is not an array. With an array,
            // each item carries its own path, encoding, position and length, defaulting to binary,
            // 0 and -1.
            val encoding = data.optString("encoding", "binary")
            val entries = data.opt("entries")
            val result = apiOk(event)
            val dataJo = JSONObject()
            // Each requested item becomes one key in data. A range or read error is stored under
            // its path as its own apiFail object rather than failing the call. Directories, which
            // give null, are left out.
            if (entries is JSONArray) {
                for (i in 0 until entries.length()) {
                    // getJSONObject throws JSONException when an item is not an object. The outer
                    // catch turns that into a fail for the whole call.
                    val entrie = entries.getJSONObject(i)
                    val relativePath = entrie.optString("path")
                    val subEncoding = entrie.optString("encoding", "binary")
                    val position = entrie.optInt("position", 0)
                    val length = entrie.optInt("length", -1)
                    val entryData =
                        readZipEntry(event, zipFile, relativePath, subEncoding, position, length)
                    if (entryData != null) {
                        dataJo.put(relativePath, entryData)
                    }
                }
            } else {
                // Without an entries array, every archive entry is read whole, at position 0 with
                // length -1, using the top-level encoding and keyed by its entry name.
                val zipEntries = zipFile.entries()
                while (zipEntries.hasMoreElements()) {
                    val zipEntry = zipEntries.nextElement()
                    val entryData = readZipEntry(
                        event,
                        zipFile,
                        zipEntry.name,
                        encoding,
                        0,
                        -1
                    )
                    if (entryData != null) {
                        dataJo.put(zipEntry.name, entryData)
                    }
                }
            }
            result.put("data", dataJo)
            return true to result
        } catch (e: Exception) {
            e.printStackTrace()
            return false to apiFail(event)
        }
    }

    fun saveTempFile(event: String, data: JSONObject): Pair<Boolean, JSONObject> {
        // Copies a temporary file to a lasting location and replies with savedFilePath. It fails
        // early on a blank tempFilePath.
        val tempFilePath = data.optString("tempFilePath")
        if (tempFilePath.isNullOrBlank()) {
            return false to apiFail(event, "tempFilePath is empty")
        }
        var srcPath = tempFilePath
        var destPathRaw = data.optString("filePath")
        // A finfile source is resolved by getFinFileAbsolutePath. A file: source has its
        // five-character prefix stripped and must lie in one of the app's own directories. Any
        // other form is used as a plain file system path.
        if (srcPath.startsWith("finfile://")) {
            srcPath = File(
                (mApiListener as ApiManager2).config.getFinFileAbsolutePath(context, srcPath)
            ).absolutePath
        } else if (srcPath.startsWith("file:")) {
            srcPath = srcPath.substring(5)
            if (!srcPath.isInMiniAppDirs()) {
                return false to apiFail(event, "permission denied, open $tempFilePath")
            }
        }
        val srcFile = File(srcPath)
        // The source must exist and be a regular file; directories and empty paths are refused
        // with the same message.
        if (TextUtils.isEmpty(srcPath) || !srcFile.exists() || !srcFile.isFile) {
            return false to apiFail(event, "tempFilePath file not exist")
        }
        val destPath: String
        val destFileRelativePath: String
        // With no filePath, the copy lands in the store directory under a generated name: store_,
        // then the source MD5, the current milliseconds and the source suffix.
        if (destPathRaw.isEmpty()) {
            val storePath = getStorePath()
            destFileRelativePath =
                "store_${getFileMd5(srcFile)}${System.currentTimeMillis()}${getFileSuffix(srcPath)}"
            destPath = "${storePath}${File.separator}$destFileRelativePath"
        } else {
            if (destPathRaw.startsWith("finfile://usr/")) {
                if (resolveLocalPath(destPathRaw).isEmpty()) {
                    return false to apiFail(event, "permission denied, open $destPathRaw")
                }
                if (destPathRaw.endsWith("/") && destPathRaw.length > 14) {
                    destPathRaw = destPathRaw.substringBeforeLast("/")
                }
                val secondLocDollar = destPathRaw.lastIndexOf("/")
                val endIndex =
                    if (secondLocDollar > 14) {
                        secondLocDollar
                    } else {
                        14
                    }

                val appId = destPathRaw.substring(14, endIndex)
                val sb = StringBuilder()
                // The user-data root and the segment directory beneath it are created when absent.
                // The destination is that directory joined with the file part, which keeps its
                // leading slash.
                sb.append(
                    File((mApiListener as ApiManager2).config.getMiniAppUserDataPath(context))
                        .let { it.takeIf { !it.exists() }?.mkdirs(); it.absolutePath }
                ).append("/").append(appId).toString().let {
                    it.takeIf { !File(it).exists() }?.let { dir -> File(dir).mkdirs() }
                    destFileRelativePath = destPathRaw.substring(destPathRaw.lastIndexOf("/"))
                    destPath = "$it${File.separator}${destFileRelativePath}"
                }
            } else {
                return false to apiFail(
                    event,
                    "permission denied, open $destPathRaw"
                )
            }
        }
        // This two-String call resolves to the imported app.util.copyFile because the member
        // overload needs a JSONObject. The destination is also checked to exist after the copy.
        if (!copyFile(srcPath, destPath) || !File(destPath).exists()) {
            return false to apiFail(event)
        }
        try {
            return true to apiOk(event).also {
                it.put(
                    "savedFilePath",
                    destPathRaw.takeIf { it.isNotEmpty() } ?: "finfile://$destFileRelativePath"
                )
            }
        } catch (e: Exception) {
            FinAppTrace.e("FileModuleHandler", "saveFile assemble result exception!")
        }
        return false to apiFail(event)
    }

    fun renameFile(event: String, data: JSONObject): Pair<Boolean, JSONObject> {
        // Renames or moves within usr only. Both paths must carry the usr prefix, and empty
        // resolutions are reported as permission denied, as in copyFile.
        val oldPath = data.optString("oldPath")
        val newPath = data.optString("newPath")

        if (oldPath.isUsrPath().not()) {
            return false to apiFail(
                event,
                "permission denied, rename $oldPath -> $newPath"
            )
        }
        if (newPath.isUsrPath().not()) {
            return false to apiFail(
                event,
                "permission denied, rename $oldPath -> $newPath"
            )
        }

        var srcFile: File
        var destFile: File
        val absoluteOldPath = resolveLocalPath(oldPath)
        if (absoluteOldPath.isEmpty()) {
            return false to apiFail(
                event,
                "permission denied, rename $oldPath -> $newPath"
            )
        }
        srcFile = File(absoluteOldPath)
        val absoluteNevPath = resolveLocalPath(newPath)
        if (absoluteNevPath.isEmpty()) {
            return false to apiFail(
                event,
                "permission denied, rename $oldPath -> $newPath"
            )
        }
        destFile = File(absoluteNevPath)

        if (!srcFile.exists()) {
            return false to apiFail(
                event,
                "no such file or directory, rename $oldPath -> $newPath"
            )
        }

        // Only the parent's existence is required. An existing destination, file or directory, is
        // deleted before File.renameTo, and a false return becomes a plain fail.
        return destFile.parentFile?.takeIf { it.exists() }?.run {
            destFile.takeIf { it.exists() }?.run { deleteRecursively(destFile.absolutePath) }
            try {
                if (srcFile.renameTo(destFile)) {
                    true to apiOk(event)
                } else {
                    false to apiFail(event)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                false to apiFail(event)
            }
        } ?: (false to apiFail(
            event,
            "no such file or directory, rename $oldPath -> $newPath"
        ))
    }

    fun chooseFile(event: String, param: JSONObject, callback: ICallback) {
        // Without an Activity context the call returns quietly and no callback runs.
        val activity = context as? Activity ?: return
        // Read and write external storage permissions must be granted before the picker opens.
        // Denial and a disabled permission request each answer the callback through their helper.
        activity.checkPermissions(
            *arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ),
            granted = {
                if (param.isJsonEmpty().not()) {
                    // An empty param starts no picker and calls no callback. A count above 1
                    // allows multiple selection, and type chooses the MIME filter, with any other
                    // value matching all types.
                    val count = param.optInt("count")
                    val type = param.optString("type")
                    // extension 参数暂未使用
                    param.optJSONArray("extension")

                    // Request code 1 is the only one onChooseFileResult handles, so the two must
                    // stay equal.
                    val intent = Intent(Intent.ACTION_GET_CONTENT).also {
                        it.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, count > 1)
                    }
                    intent.type = when (type) {
                        "image" -> "image/*"
                        "video" -> "video/*"
                        "file" -> "application/*"
                        else -> "*/*"
                    }
                    (context as Activity).startActivityForResult(intent, 1)
                }
            },
            showRationale = null,
            denied = { unauthorized(callback, event, it) }, disableRequestPermissions = { disableAuthorized(callback, event) }
        )
    }

    fun appendFileWithCallback(event: String, param: JSONObject, callback: ICallback) {
        val result = appendFile(event, param)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    fun copyFileAsJson(event: String, param: JSONObject): String {
        return copyFile(event, param).second.toString()
    }

    fun appendFileAsJson(event: String, param: JSONObject): String {
        return appendFile(event, param).second.toString()
    }

    fun String.isTempPath(): Boolean {
        return startsWith("finfile://temp/")
    }

    fun String.isUsrPath(): Boolean {
        return startsWith("finfile://usr/")
    }

    fun copyFileWithCallback(event: String, param: JSONObject, callback: ICallback) {
        val result = copyFile(event, param)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    fun getStorePath(): String {
        // Creates the store directory on first use, so callers can list or write in it right away.
        return File((mApiListener as ApiManager2).config.getMiniAppStorePath(context)).let {
            it.takeIf { !it.exists() }?.mkdirs()
            it.absolutePath
        }
    }

    fun String.isStorePath(): Boolean {
        return startsWith("finfile://store/")
    }

    fun readDirWithCallback(event: String, param: JSONObject, callback: ICallback) {
        val result = readDir(event, param)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    fun mkdirWithCallback(event: String, param: JSONObject, callback: ICallback) {
        val result = mkdir(event, param)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    /**
     * data holds the decoded content when success is true, and the error message otherwise.
     */
    class ReadResult(val data: String, val success: Boolean)

    /**
     * Handles the picker result: it gathers the chosen items, drops unusable or oversized ones,
     * and hands the rest to handleChosenFiles on the executor. A result code other than RESULT_OK
     * fails at once.
     */
    fun onChooseFileResult(
        requestCode: Int,
        resultCode: Int,
        intent: Intent?,
        callback: ICallback
    ) {
        /**
         * Only request code 1, the one chooseFile sends, is handled. Any other code is ignored
         * without a callback.
         */
        when (requestCode) {
            1 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Items come from MediaDataItem.fromIntent first. When that is null or empty,
                    // the EXTRA_STREAM extra is read instead, either as a single Uri or as a list
                    // whose Uri elements are kept.
                    val items = MediaDataItem.fromIntent(intent).run {
                        if (isNullOrEmpty()) {
                            val extras = intent?.extras
                            if (extras != null) {
                                // The extras' class loader is set before reading so that parcelled
                                // values can be rebuilt with the app's classes.
                                extras.classLoader = MediaDataItem::class.java.classLoader
                                if (extras.containsKey(Intent.EXTRA_STREAM)) {
                                    ArrayList<MediaDataItem>().also { arrayList ->
                                        try {
                                            val o = extras.get(Intent.EXTRA_STREAM)
                                            when (o) {
                                                is Uri -> {
                                                    arrayList.add(MediaDataItem(o))
                                                }
                                                is List<*> -> {
                                                    for (element in o) {
                                                        if (element is Uri) {
                                                            arrayList.add(
                                                                MediaDataItem(
                                                                    element
                                                                )
                                                            )
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (e: Exception) {
                                            Log.e(
                                                MEDIA_DATA_ITEM_TAG,
                                                "Fail to extract the extra stream: ${e.message}"
                                            )
                                        }
                                    }
                                } else {
                                    null
                                }
                            } else {
                                null
                            }
                        } else {
                            this
                        }
                    }?.let { list ->
                        ArrayList<MediaDataItem>().also { linkedList ->
                            for (item in list) {
                                val name = item.getName(context)
                                val mimeType = item.getMimeType(context) ?: ""

                                // Items are skipped in this order: the intent MIME type, a null
                                // Uri, a Uri whose stream cannot be opened, then a size at or
                                // above FILE_MAX_SIZE.
                                if (TEXT_VND_INTENT == mimeType) {
                                    Log.e(
                                        MEDIA_DATA_ITEM_TAG,
                                        "Unsupported mime type: $mimeType, skip $name"
                                    )
                                    continue
                                }

                                val uri = item.getUri() ?: continue

                                if (context.openResourceStream(uri, mimeType) == null) {
                                    FinAppTrace.d(MEDIA_DATA_ITEM_TAG, "file not found")
                                    continue
                                }
                                // The size is read from the OpenableColumns.SIZE column for
                                // content URIs and from File.length for file URIs. The cursor is
                                // closed in the finally block either way.
                                val fileSize: Long = item.getUri()?.let { uri ->
                                    var cursor: Cursor? = null
                                    if (uri.toString().startsWith("content://")) {
                                        try {
                                            cursor =
                                                context.contentResolver.query(
                                                    uri,
                                                    null,
                                                    null,
                                                    null,
                                                    null
                                                )
                                            // getColumnIndex returns -1 when SIZE is absent, and
                                            // getLong then throws. The catch logs that, and the
                                            // size ends up 0.
                                            if (cursor != null && cursor.moveToFirst()) {
                                                return@let cursor.getLong(
                                                    cursor.getColumnIndex(
                                                        OpenableColumns.SIZE
                                                    )
                                                )
                                            }
                                        } catch (e: Exception) {
                                            Log.e(
                                                MEDIA_DATA_ITEM_TAG,
                                                "cursor.getString " + e.message
                                            )
                                        } finally {
                                            cursor?.close()
                                        }
                                    } else if (uri.toString().startsWith("file://")) {
                                        try {
                                            return@let File(uri.path).length()
                                        } catch (e: Exception) {
                                            Log.e(
                                                MEDIA_DATA_ITEM_TAG,
                                                "## getFileName failed ${e.message}"
                                            )
                                        }
                                    }
                                    // Other schemes and failed lookups give 0, which always passes
                                    // the size check below.
                                    return@let 0L
                                } ?: 0L
                                // The limit is inclusive: a file whose size equals FILE_MAX_SIZE
                                // is skipped too.
                                if (fileSize >= FILE_MAX_SIZE) {
                                    FinAppTrace.d(MEDIA_DATA_ITEM_TAG, "file is too large")
                                    continue
                                }
                                linkedList.add(item)
                            }
                        }
                    }
                    // Copying runs on the single-thread executor. A null list becomes empty, so
                    // the callback still receives an empty tempFiles array.
                    executor.execute {
                        handleChosenFiles(items ?: listOf(), callback)
                    }
                } else {
                    callback.onFail()
                }
            }
        }
    }

    fun readZipEntriesWithCallback(event: String, param: JSONObject, callback: ICallback) {
        val result = readZipEntries(event, param)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    fun handleChosenFiles(items: List<MediaDataItem>, callback: ICallback) {
        // Copies each chosen item into the temp directory and replies with tempFiles entries.
        // Every callback is posted to the UI thread because this runs on the executor.
        try {
            val jo = JSONObject()
            val ja = JSONArray()
            for (item in items) {
                val mimeType = item.getMimeType(context)
                // The reported type is image or video by MIME prefix. Anything else, including a
                // null MIME type, is file.
                val fileType = if (mimeType?.startsWith("image") == true) {
                    "image"
                } else if (mimeType?.startsWith("video") == true) {
                    "video"
                } else {
                    "file"
                }
                val resource: ResourceStream? = context.openResourceStream(item.getUri(), mimeType)
                // The name is tmp_ plus the current milliseconds. The extension comes from
                // MimeTypeMap, or else from the text after the last slash; e.g. application/x-foo
                // with no known mapping gives tmp_<millis>.x-foo.
                var tempFileName = "tmp_${System.currentTimeMillis()}"
                var ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
                if (ext.isNullOrBlank()) {
                    if (mimeType!!.lastIndexOf("/") >= 0) {
                        ext = mimeType.substring(mimeType.lastIndexOf("/") + 1)
                    }
                }
                if (!ext.isNullOrBlank()) {
                    tempFileName = "$tempFileName.$ext"
                }
                val savedPath = resource?.inputStream?.saveMediaStream(
                    (mApiListener as ApiManager2).config.getMiniAppTempPath(context),
                    tempFileName,
                    mimeType
                )
                val savedFile = File(savedPath!!)
                val sExists = savedFile.exists()
                FinAppTrace.e(
                    TAG,
                    "handleChooseMessageFileResult savedFile exists : $sExists"
                )
                // One item that did not end up on disk fails the whole batch, and items already
                // copied are not reported.
                if (!sExists) {
                    AsyncRunner.runOnUiThread(context) {
                        callback.onFail()
                    }
                    return
                }
                // time is lastModified in milliseconds, unlike the seconds used by
                // getSavedFileList and getSavedFileInfo.
                ja.put(
                    JSONObject()
                        .put("path", "finfile://$tempFileName")
                        .put("size", getFileLength(savedPath))
                        .put("name", item.getName(context))
                        .put("type", fileType)
                        .put("time", savedFile.lastModified())
                )
            }
            jo.put("tempFiles", ja)
            FinAppTrace.d(
                TAG,
                "handleChooseMessageFileResult : $ja"
            )
            AsyncRunner.runOnUiThread(context) {
                callback.onSuccess(jo)
            }
        } catch (e: Exception) {
            // Any exception in the loop, including a null saved path, ends in onFail on the UI
            // thread.
            FinAppTrace.e(
                TAG,
                "handleChooseMessageFileResult : ${e.localizedMessage}"
            )
            AsyncRunner.runOnUiThread(context) {
                callback.onFail()
            }
        }
    }

    fun readFileAsBase64(param: JSONObject, callback: ICallback) {
        // Reads a whole file and replies with its content as unwrapped Base64. Only finfile and
        // file: URLs are accepted; anything else fails with url is empty or invalid.
        var url: String? = param.optString("url")
        var value: String? = null
        if (!url.isNullOrEmpty() &&
            (url.startsWith("finfile://usr/") || url.startsWith("finfile://") || url.startsWith("file:"))
        ) {
            if (url.startsWith("finfile://usr/")) {
                url = (mApiListener as ApiManager2).config.getUserDataFileAbsolutePath(context, url)
            } else if (url.startsWith("finfile://")) {
                url = (mApiListener as ApiManager2).config.getFinFileAbsolutePath(context, url)
            } else {
                // The five-character file: prefix is stripped, and the remaining path must lie in
                // one of the app's own directories.
                url = url.substring(5)
                if (!url.isInMiniAppDirs()) {
                    val jo = JSONObject()
                    jo.put("errMsg", "fail")
                    callback.onFail(jo)
                    return
                }
            }
            val file = File(url)
            try {
                // The buffer is sized by available() and filled by one read. An empty file gives
                // an empty Base64 string, which is reported as fail.
                FileInputStream(file).use { stream ->
                    val buffer = ByteArray(stream.available())
                    val len = stream.read(buffer)
                    value = Base64.encodeToString(buffer, 0, len, Base64.NO_WRAP)
                }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // File-open and read errors are only printed, so they also arrive here as an empty
            // value and end in the fail reply.
            if (!value.isNullOrEmpty()) {
                val jo = JSONObject()
                jo.put("data", value)
                callback.onSuccess(jo)
                return
            } else {
                val jo = JSONObject()
                jo.put("errMsg", "fail")
                callback.onFail(jo)
                return
            }
        }
        val jo = JSONObject()
        jo.put("errMsg", "url is empty or invalid")
        callback.onFail(jo)
    }

    fun readFileContent(param: JSONObject): ReadResult {
        // getString, unlike optString, throws JSONException when filePath is absent, and this
        // method does not catch it.
        val filePath = param.getString("filePath")
        if (!filePath.startsWith("finfile://")) {
            return ReadResult("permission denied, open $filePath", false)
        }
        // Only finfile paths are read. A null from getLocalFile is reported as permission denied,
        // and a missing file as no such file.
        val file = (mApiListener as ApiManager2).config.getLocalFile(context, filePath)
            ?: return ReadResult("permission denied, open $filePath", false)
        if (!file.exists()) {
            return ReadResult("no such file or directory, open $filePath", false)
        }
        val fileSize = file.length().toInt()
        FinAppTrace.d(TAG, "doReadFile fileSize=$fileSize")
        val encoding = param.optString("encoding").let {
            if (TextUtils.isEmpty(it)) {
                FinAppTrace.d(TAG, "doReadFile empty encoding")
                "binary"
            } else {
                it
            }
        }
        // position must be a whole number with 0 <= position < fileSize. An empty file therefore
        // always fails here, because 0 >= 0.
        val position = param.optDouble("position", 0.0)
        if (position < 0 || position >= fileSize.toDouble() || position % 1 != 0.0) {
            return ReadResult("the value of \"position\" is out of range", false)
        }
        // length defaults to the whole file, so a nonzero position needs an explicit length. With
        // fileSize 10 and position 4, the default 10 fails (4 + 10 > 10), while length 6 passes.
        val length = param.optDouble("length", fileSize.toDouble())
        if (length <= 0 || position + length > fileSize.toDouble() || length % 1 != 0.0) {
            return ReadResult("the value of \"length\" is out of range", false)
        }
        val contentBytes: ByteArray
        try {
            // Skips to position and fills a buffer of exactly length bytes with one read call. Any
            // Throwable becomes a failure carrying its class name and message.
            file.inputStream().let { stream ->
                contentBytes = ByteArray(length.toInt())
                if (position > 0) {
                    stream.skip(position.toLong())
                }
                stream.read(contentBytes)
                stream.close()
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            return ReadResult(
                t.javaClass.name + "(" + t.localizedMessage + ")",
                false
            )
        }
        // binary returns UTF-8 text here, while readZipEntry encodes binary as Base64. An
        // unsupported encoding name fails with an unknown charset message.
        val content = when (encoding) {
            "hex" -> {
                contentBytes.bytesToHexString() ?: ""
            }
            "base64" -> {
                Base64.encodeToString(contentBytes, Base64.NO_WRAP)
            }
            "binary" -> {
                return ReadResult(String(contentBytes, Charsets.UTF_8), true)
            }
            else -> {
                val cs = encoding.charsetFor()
                    ?: return ReadResult("Unknown charset for encoding($encoding)", false)
                String(contentBytes, cs)
            }
        }
        return ReadResult(content, true)
    }

    fun readZipEntry(
        event: String,
        zipFile: ZipFile,
        entryName: String,
        encoding: String,
        position: Int,
        length: Int
    ): JSONObject? {
        // Reads one archive entry and returns its apiOk result, or an apiFail object for a range
        // error, a missing entry or an exception. It returns null only for a directory entry.
        try {
            zipFile.getEntry(entryName)?.let { zipEntry ->
                if (zipEntry.isDirectory) {
                    return null
                }
                val size = zipEntry.size
                val inputStream = zipFile.getInputStream(zipEntry)
                val contentBytes: ArrayList<Byte> = arrayListOf()
                val buf = ByteArray(8192)
                var remain = 0L
                // position must lie in 0..size. Equal to size is allowed and yields empty data. A
                // positive position is skipped on the entry stream.
                when {
                    position < 0 -> {
                        return apiFail(
                            event,
                            "the value of \"position\" is out of range"
                        )
                    }
                    position > size -> {
                        return apiFail(
                            event,
                            "the value of \"position\" is out of range"
                        )
                    }
                    position > 0 -> {
                        inputStream.skip(position.toLong())
                    }
                    else -> {
                    }
                }
                when {
                    // -1 means read to the end of the entry. A positive length must fit in size -
                    // position, e.g. size 100 and position 10 allow at most 90. Zero or other
                    // negatives fail.
                    length == -1 -> {
                    }
                    length > 0 -> {
                        if (length > (size - position.toLong())) {
                            return apiFail(
                                event,
                                "the value of \"length\" is out of range"
                            )
                        }
                    }
                    else -> {
                        return apiFail(
                            event,
                            "the value of \"length\" is out of range"
                        )
                    }
                }
                // remain counts bytes read so far. Each pass reads at most 8192 bytes or what is
                // left of length, e.g. length 10000 reads 8192 and then 1808. The loop stops at
                // end of stream or when the target is reached.
                do {
                    val leftBufSize = if (length == -1) {
                        buf.size
                    } else if (length - remain < buf.size) {
                        (length - remain).toInt()
                    } else {
                        buf.size
                    }
                    val len = inputStream.read(buf, 0, leftBufSize)
                    if (len == -1) {
                        break
                    }
                    remain += len
                    contentBytes.addAll(
                        buf.copyOfRange(
                            0,
                            len
                        ).toList()
                    )
                } while (if (length == -1) {
                        remain < size
                    } else {
                        remain < length
                    }
                )
                inputStream.close()
                // hex gives hex text, while base64 and binary both give unwrapped Base64. Other
                // names use charsetFor, and an unknown one throws, which the catch turns into a
                // plain fail.
                return apiOk(event).also {
                    it.put(
                        "data",
                        when (encoding) {
                            "hex" -> {
                                contentBytes.toByteArray().bytesToHexString()
                            }
                            "base64", "binary" -> {
                                Base64.encodeToString(contentBytes.toByteArray(), Base64.NO_WRAP)
                            }
                            else -> {
                                String(
                                    contentBytes.toByteArray(),
                                    encoding.charsetFor()
                                        ?: throw IllegalCharsetNameException("Unknown charset for encoding($encoding)")
                                )
                            }
                        }
                    )
                }
            } ?: return apiFail(
                event
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return apiFail(
            event
        )
    }

    fun unlinkFile(event: String, data: JSONObject): Pair<Boolean, JSONObject> {
        // Deletes a single file in usr or store; temp paths are refused. Directories are rejected
        // with operation not permitted, and a false File.delete gives a plain fail.
        val filePath = data.optString("filePath")
        if (!filePath.isUsrPath() && !filePath.isStorePath()) {
            return false to apiFail(
                event,
                "permission denied, open $filePath"
            )
        }
        val absoluteFilePath = resolveLocalPath(filePath)
        if (absoluteFilePath.isEmpty()) {
            return false to apiFail(event)
        }
        val file = File(absoluteFilePath)
        if (!file.exists()) {
            return false to apiFail(
                event,
                "no such file or directory $filePath"
            )
        }
        if (file.isDirectory) {
            return false to apiFail(
                event,
                "operation not permitted, unlink $filePath"
            )
        }
        return if (file.delete()) {
            true to apiOk(event)
        } else {
            false to apiFail(event)
        }
    }

    fun unzip(event: String, data: JSONObject): Pair<Boolean, JSONObject> {
        // Extracts an archive from usr, temp or store into usr. The target may also be the usr
        // root, with or without its trailing slash.
        val zipFilePath = data.optString("zipFilePath")
        val targetPath = data.optString("targetPath")
        if (!zipFilePath.isUsrPath() && !zipFilePath.isTempPath() && !zipFilePath.isStorePath()) {
            return false to apiFail(
                event,
                "permission denied, unzip $zipFilePath -> $targetPath"
            )
        }
        if (!targetPath.isUsrPath() && targetPath != "finfile://usr/" && targetPath != "finfile://usr") {
            return false to apiFail(
                event,
                "permission denied, unzip $zipFilePath -> $targetPath"
            )
        }
        val absoluteZipPath = resolveLocalPath(zipFilePath)
        val absoluteTargetPath = resolveLocalPath(targetPath)
        if (absoluteZipPath.isEmpty() || absoluteTargetPath.isEmpty()) {
            return false to apiFail(event)
        }
        var srcFile = File(absoluteZipPath)
        var destFile = File(absoluteTargetPath)

        if (!srcFile.exists()) {
            return false to apiFail(
                event,
                "no such file or directory, unzip $zipFilePath -> $targetPath"
            )
        }

        // The target's parent must already be a directory. The target itself is created by mkdirs,
        // and a missing parent gives the no such file result.
        return destFile.parentFile?.takeIf { it.exists() && it.isDirectory }?.run {
            try {
                destFile.mkdirs()
                val zipFile = ZipFile(srcFile)
                val destCanonicalPath = destFile.canonicalPath
                zipFile.entries().iterator().forEach {
                    // 条目路径不得超出目标目录
                    val entryCanonicalPath = File(destFile, it.name).canonicalPath
                    if (entryCanonicalPath != destCanonicalPath &&
                        !entryCanonicalPath.startsWith(destCanonicalPath + File.separator)
                    ) {
                        throw ZipException("Invalid zip entry: ${it.name}")
                    }
                    // Directory entries are created with all parents. File entries are read fully
                    // into memory and written to a new file under the target.
                    if (it.isDirectory) {
                        File(destFile, it.name).mkdirs()
                    } else {
                        val inputStream = zipFile.getInputStream(it)
                        val file = File(destFile, it.name)
                        file.createNewFile()
                        val writeStream = FileOutputStream(file)
                        writeStream.write(inputStream.readBytes())
                        writeStream.flush()
                        inputStream.close()
                        writeStream.close()
                    }
                }
                true to apiOk(event)
            } catch (e: Exception) {
                e.printStackTrace()
                // ZipException, including the entry-path refusal above, is reported as an invalid
                // format. Any other exception gives a plain fail.
                if (e is ZipException) false to apiFail(
                    event,
                    "Invalid or unsupported zip format"
                ) else false to apiFail(
                    event
                )
            }
        } ?: (false to apiFail(
            event,
            "no such file or directory, unzip $zipFilePath -> $targetPath"
        ))
    }

    fun writeFile(event: String, data: JSONObject): Pair<Boolean, JSONObject> {
        // Writes data to a usr file, replacing any previous content. encoding defaults to utf8
        // when absent.
        val filePathRaw = data.optString("filePath")
        val dataWriting = data.optString("data")
        val encoding = data.optString("encoding", "utf8")
        if (!filePathRaw.isUsrPath()) {
            return false to apiFail(
                event,
                "permission denied, open $filePathRaw"
            )
        }
        val filePath = resolveLocalPath(filePathRaw)
        if (filePath.isEmpty()) {
            return false to apiFail(
                event,
                "permission denied, open $filePathRaw"
            )
        }
        try {
            val file = File(filePath)
            // Missing parent directories are created. A parent that is not a directory, or a
            // target that is a directory, is refused before any write.
            val fileDir = file.parentFile ?: return false to apiFail(
                event,
                "no such file or directory, open $filePathRaw"
            )
            if (!fileDir.exists()) {
                fileDir.mkdirs()
            }

            if (!fileDir.isDirectory) {
                return false to apiFail(
                    event,
                    "no such file or directory, open $filePathRaw"
                )
            }

            if (file.isDirectory) {
                return false to apiFail(
                    event,
                    "illegal operation on a directory, open $filePathRaw"
                )
            }

            if (!file.exists()) {
                file.createNewFile()
            }
            // hex and base64 decode the text into raw bytes, and binary writes its UTF-8 bytes.
            // Any other name goes through charsetFor, and an unknown one fails with invalid
            // coding.
            when (encoding) {
                "hex" -> {
                    val datas = dataWriting.hexToBytes()
                    file.writeBytes(datas)
                }
                "base64" -> {
                    val datas = Base64.decode(dataWriting, Base64.NO_WRAP)
                    file.writeBytes(datas)
                }
                "binary" -> {
                    val datas = dataWriting.toByteArray(Charsets.UTF_8)
                    file.writeBytes(datas)
                }
                else -> {
                    val charset = encoding.charsetFor()
                    if (charset != null) {
                        file.writeText(dataWriting, charset)
                    } else {
                        return false to apiFail(
                            event,
                            "invalid coding $encoding"
                        )
                    }
                }
            }

            return true to apiOk(event)
        } catch (e: Exception) {
            e.printStackTrace()
            // A full disk is detected by message text, as in copyFile. Other errors, such as bad
            // Base64 input, reply with the exception message.
            if (e is IOException && e.message?.contains("No space left on device") == true) {
                return false to apiFail(
                    event,
                    "the maximum size of the file storage limit is exceeded"
                )
            } else {
                return false to apiFail(event, e.message ?: "Unknown error")
            }
        }
    }

    fun resolveLocalPath(filePath: String): String {
        // Returns the config's absolute path for a virtual path, or an empty string when it gives
        // null. Every caller here treats empty as a refusal.
        return (mApiListener as ApiManager2).config.getLocalFileAbsolutePath(
            context,
            filePath
        ).orEmpty()
    }

    private fun String.isInMiniAppDirs(): Boolean {
        // Canonical paths resolve .. segments and symbolic links before the comparison. An
        // IOException while resolving counts as outside.
        return try {
            val config = (mApiListener as ApiManager2).config
            val canonical = File(this).canonicalPath
            listOf(
                config.getMiniAppTempPath(context),
                config.getMiniAppStorePath(context),
                config.getMiniAppUserDataPath(context)
            ).any { base ->
                val basePath = File(base).canonicalPath
                // The path must equal a base or start with the base plus a separator. With base
                // /x/tmp, /x/tmp/a passes but /x/tmpfile does not.
                canonical == basePath || canonical.startsWith(basePath + File.separator)
            }
        } catch (e: IOException) {
            false
        }
    }

    fun fileExists(event: String, data: JSONObject): Pair<Boolean, JSONObject> {
        // Out-of-scope paths get the same no such file message as missing ones, so the caller
        // cannot tell the two apart. Bare roots are accepted as in readDir.
        val path = data.optString("path")
        if (!path.isUsrPath() &&
            !path.isTempPath() &&
            !path.isStorePath() &&
            path != "finfile://usr" &&
            path != "finfile://temp" &&
            path != "finfile://store"
        ) {
            return false to apiFail(
                event,
                "no such file or directory $path"
            )
        }
        val absolutePath = resolveLocalPath(path)
        if (absolutePath.isEmpty()) {
            return false to apiFail(event)
        }
        val file = File(absolutePath)
        return if (file.exists()) {
            true to apiOk(event)
        } else {
            false to apiFail(
                event,
                "no such file or directory $path"
            )
        }
    }

    fun mkdir(event: String, data: JSONObject): Pair<Boolean, JSONObject> {
        val dirPath = data.optString("dirPath")
        // recursive is parsed as in removeDirWithCallback. The directory must be in usr and must
        // not already exist, whether as a file or a directory.
        val recursive = data.optString("recursive", "").let {
            if (it == "false" || it == "null" || it.isEmpty()) {
                false
            } else {
                true
            }
        }
        if (!dirPath.isUsrPath()) {
            return false to apiFail(
                event,
                "permission denied, open $dirPath"
            )
        }
        val absolutePath = resolveLocalPath(dirPath)
        if (absolutePath.isEmpty()) {
            return false to apiFail(event)
        }
        val dir = File(absolutePath)
        if (dir.exists()) {
            return false to apiFail(
                event,
                "file already exists $dirPath"
            )
        }
        try {
            // In recursive mode, mkdirs creates every missing ancestor, and a false return is a
            // plain fail.
            if (recursive) {
                return if (dir.mkdirs()) {
                    true to apiOk(event)
                } else {
                    false to apiFail(event)
                }
            } else {
                // In non-recursive mode the parent must already exist. Otherwise the reply is no
                // such file and nothing is created.
                return dir.parentFile?.takeIf { it.exists() }?.let {
                    if (dir.mkdir()) {
                        true to apiOk(event)
                    } else {
                        false to apiFail(event)
                    }
                } ?: (false to apiFail(
                    event,
                    "no such file or directory $dirPath"
                ))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false to apiFail(event)
        }
    }

    fun appendFile(event: String, data: JSONObject): Pair<Boolean, JSONObject> {
        // Appends to an existing usr file. Unlike writeFile, it creates neither the file nor its
        // parent, and a missing file fails with no such file.
        val filePathRaw = data.optString("filePath")
        val dataWriting = data.optString("data")
        val encoding = data.optString("encoding", "utf8")
        if (!filePathRaw.isUsrPath()) {
            return false to apiFail(
                event,
                "permission denied, open $filePathRaw"
            )
        }
        val filePath = resolveLocalPath(filePathRaw)
        if (filePath.isEmpty()) {
            return false to apiFail(event)
        }
        try {
            val file = File(filePath)
            if (!file.exists()) {
                return false to apiFail(
                    event,
                    "no such file or directory, open $filePathRaw"
                )
            }

            if (file.isDirectory) {
                return false to apiFail(
                    event,
                    "illegal operation on a directory, open $filePathRaw"
                )
            }

            // Applies the same encoding rules as writeFile, but appends the bytes or text to the
            // end of the file instead of replacing it.
            when (encoding) {
                "hex" -> {
                    val datas = dataWriting.hexToBytes()
                    file.appendBytes(datas)
                }
                "base64" -> {
                    val datas = Base64.decode(dataWriting, Base64.NO_WRAP)
                    file.appendBytes(datas)
                }
                "binary" -> {
                    val datas = dataWriting.toByteArray(Charsets.UTF_8)
                    file.appendBytes(datas)
                }
                else -> {
                    val charset = encoding.charsetFor()
                    if (charset != null) {
                        file.appendText(dataWriting, charset)
                    } else {
                        return false to apiFail(
                            event,
                            "invalid coding $encoding"
                        )
                    }
                }
            }

            return true to apiOk(event)
        } catch (e: Exception) {
            e.printStackTrace()
            if (e is IOException && e.message?.contains("No space left on device") == true) {
                return false to apiFail(
                    event,
                    "the maximum size of the file storage limit is exceeded"
                )
            } else {
                return false to apiFail(event)
            }
        }
    }

    /**
     * Maps the accepted encoding names to charsets: ascii, latin1 and utf8 forms are looked up
     * with Charset.forName, and the ucs2 and utf16le forms give UTF-16LE. Any other name gives
     * null, which each caller turns into a failure.
     */
    fun String.charsetFor(): Charset? = when (this) {
        "ascii", "latin1", "utf-8", "utf8" -> {
            Charset.forName(this)
        }
        "ucs2", "utf16le", "utf-16le", "ucs-2" -> {
            Charsets.UTF_16LE
        }
        else -> {
            null
        }
    }

    fun fileExistsWithCallback(event: String, param: JSONObject, callback: ICallback) {
        val result = fileExists(event, param)
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    fun fileExistsAsJson(event: String, param: JSONObject): String {
        return fileExists(event, param).second.toString()
    }

    fun removeDir(event: String, path: String, recursive: Boolean): Pair<Boolean, JSONObject> {
        // Deletes a file or a directory tree. The path comes from the wrappers, which check the
        // usr scope first. An unresolvable or missing path is reported as no such file.
        val dirPath = resolveLocalPath(path)
        if (dirPath.isEmpty()) {
            return false to apiFail(event, "no such file or directory $path")
        }
        val dir = File(dirPath)
        if (!dir.exists()) {
            return false to apiFail(
                event,
                "no such file or directory $path"
            )
        }
        if (dir.isFile) {
            return (try {
                dir.delete()
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }).let {
                if (it) {
                    true to apiOk(event)
                } else {
                    false to apiFail(event)
                }
            }
        } else if (dir.isDirectory) {
            val files = dir.listFiles()
            // Without recursive, a directory that has entries is refused. An empty directory, or
            // one whose listing is null, goes straight to deletion.
            if (!recursive && files?.isNotEmpty() == true) {
                return false to apiFail(
                    event,
                    "directory not empty"
                )
            }
            // Each child is removed through this same method with its absolute path, and its
            // result is discarded.
            files?.forEach {
                removeDir(event, it.absolutePath, recursive)
            }
            // The outcome depends only on deleting the directory itself. File.delete returns false
            // while the directory still holds entries, which gives a plain fail.
            return (try {
                dir.delete()
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }).let {
                if (it) {
                    true to apiOk(event)
                } else {
                    false to apiFail(event)
                }
            }
        } else {
            return false to apiFail(event)
        }
    }

    companion object {
        private const val TAG = "FileModuleHandler"
        private const val MEDIA_DATA_ITEM_TAG = "MediaDataItem"
        private const val TEXT_VND_INTENT = "text/vnd.android.intent"
        /**
         * Inclusive size limit that onChooseFileResult applies to each chosen item; items at or
         * above it are skipped.
         */
        private const val FILE_MAX_SIZE = 1099511627776L
    }
}
