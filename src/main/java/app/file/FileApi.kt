package app.file

import android.content.Context
import android.os.Build
import android.system.Os
import android.util.Base64
import app.api.check.ApiManager2
import app.api.check.ApiTag
import app.util.hexToBytes
import app.util.isJsonEmpty
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.charset.Charset
import kotlin.random.Random

/**
 * Every public operation takes the event name and a JSON parameter object, and builds its reply
 * with apiOk or apiFail for that event.
 */
class FileApi(
    val context: Context,
    val mApiListener: ApiTag,
) {

    /**
     * Holds the open handles keyed by the string fd returned from openFile. Entries are added only
     * by openFile and removed only by close, so an fd stays valid from one to the other.
     */
    val fileHandles = HashMap<String, FileHandle>()

    /**
     * These three prefix checks decide which virtual paths are accepted. Open and stat allow all
     * three roots, while truncate, write, read and ftruncate allow only the usr root.
     */
    fun isStorePath(path: String): Boolean {
        return path.startsWith("finfile://store/")
    }

    fun isTempPath(path: String): Boolean {
        return path.startsWith("finfile://temp/")
    }

    fun isUsrPath(path: String): Boolean {
        return path.startsWith("finfile://usr/")
    }

    /**
     * Requires mApiListener to be an ApiManager2, or the cast throws. Callers treat an empty
     * result as an unresolvable path and reject the call.
     */
    fun getLocalPath(filePath: String): String {
        return (mApiListener as ApiManager2).appConfig.getLocalFileAbsolutePath(context, filePath)
    }

    /**
     * Validates the path prefix and flag, resolves the local path, applies the flag's existence
     * rule, and then registers a handle. A bad prefix and a missing parent directory give the same
     * "no such file or directory" message.
     */
    fun openFile(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = param.optString("filePath")
        val flag = param.optString("flag", "r")

        if (!isUsrPath(filePath) && !isTempPath(filePath) && !isStorePath(filePath)) {
            return Pair(false, apiFail(event,"no such file or directory, open $filePath"))
        }
        if (flag !in setOf("a", "r", "w", "a+", "as", "ax", "r+", "w+", "wx", "as+", "ax+", "wx+")) {
            return Pair(false, apiFail(event,"invalid flag \"$flag\""))
        }

        val localPath = getLocalPath(filePath)
        if (localPath.isEmpty()) {
            return Pair(false, apiFail(event,"no such file or directory, open $filePath"))
        }

        val file = File(localPath)
        val parentFile = file.parentFile

        // The parent directory must already exist, because no code here creates directories.
        if (parentFile == null || !parentFile.exists()) {
            return Pair(false, apiFail(event,"no such file or directory, open $filePath"))
        }

        // Example: "r" on a missing file fails, "w" on an existing file empties it, and "wx" on an
        // existing file fails. All the exclusive variants (ax, wx, ax+, wx+) fall to the else
        // branch.
        when (flag) {
            "r", "r+" -> if (!file.exists()) {
                return Pair(false, apiFail(
                    event,
                    "no such file or directory \"$filePath\""
                ))
            }
            "w", "w+" -> if (file.exists()) file.writeBytes(ByteArray(0))
            "a", "a+", "as", "as+" -> if (!file.exists()) file.createNewFile()
            else -> if (file.exists()) return Pair(false, apiFail(
                event,
                "file already exists, open \"$filePath\""
            ))
        }

        // Draws new 16-character ids until one is unused, so two open handles never share an fd.
        var fd = generateFd()

        while (fileHandles.containsKey(fd)) {
            fd = generateFd()
        }

        // Constructing the handle opens the RandomAccessFile immediately, so the OS file stays
        // open until close.
        fileHandles[fd] = FileHandle(flag, localPath, filePath)

        return Pair(true, apiOk(event).apply {
            put("fd", fd)
        })
    }

    /**
     * Callback adapter: runs the core method and routes its JSON to onSuccess or onFail by the
     * boolean. The other callback overloads below follow the same pattern.
     */
    fun openFile(
        event: String,
        param: JSONObject,
        callback: ICallback,
    ) {
        openFile(event, param).let {
            if (it.first) {
                callback.onSuccess(it.second)
            } else {
                callback.onFail(it.second)
            }
        }
    }

    /**
     * Stats a path without an fd. With recursive set on a directory it returns an array of path
     * and stats entries; otherwise it returns one stats object.
     */
    fun statPath(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val path = param.optString("path")
        val recursiveStr = param.optString("recursive", "")

        // Any non-empty value other than "false" or "null" turns recursion on. optString renders a
        // boolean true as "true", and a value such as "0" also counts as true.
        val isRecursive = if (recursiveStr == "false" ||
            recursiveStr == "null" || recursiveStr.isEmpty()) {
            false
        } else {
            true
        }

        if (!isUsrPath(path) && !isTempPath(path) && !isStorePath(path)) {
            return Pair(false, apiFail(event,"permission denied, open $path"))
        }

        val localPath = getLocalPath(path)
        if (localPath.isEmpty()) {
            return Pair(false, apiFail(event,"permission denied, open $path"))
        }

        val file = File(localPath)

        if (!file.exists()) {
            return Pair(false, apiFail(event," no such file or directory $path"))
        }

        return Pair(true, apiOk(event).apply {
            // The root is listed first as "/". collectStats then adds only regular files, with
            // paths relative to the root, so subdirectories get no entry of their own.
            if (isRecursive && file.isDirectory) {
                val array = JSONArray()
                val first = JSONObject()
                first.put("path", "/")
                first.put("stats", getFileStats(localPath))
                array.put(first)
                collectStats(file, localPath).let {
                    for (i in 0 until it.length()) array.put(it[i])
                }
                putOpt("stats", array)
            } else {
                putOpt("stats", getFileStats(localPath))
            }
        })
    }

    fun statPath(
        event: String,
        param: JSONObject,
        callback: ICallback,
    ) {
        statPath(event, param).let {
            if (it.first) {
                callback.onSuccess(it.second)
            } else {
                callback.onFail(it.second)
            }
        }
    }

    /**
     * Works on a path, not an fd, and only under the usr root. The file must already exist and
     * must not be a directory.
     */
    fun truncate(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val filePath = param.optString("filePath")
        val length = param.optLong("length")

        if (length < 0L) {
            return Pair(false, apiFail(event,"illegal length \"$length\""))
        }

        if (!isUsrPath(filePath)) {
            return Pair(false, apiFail(event,"permission denied, open $filePath"))
        }

        val localPath = getLocalPath(filePath)
        if (localPath.isEmpty()) {
            return Pair(false, apiFail(event,"permission denied, open $filePath"))
        }

        val file = File(localPath)
        val parentFile = file.parentFile

        if (parentFile == null || !parentFile.exists()) {
            return Pair(false, apiFail(event,"no such file or directory, open $filePath"))
        }

        if (!file.exists()) {
            return Pair(false, apiFail(event,"no such file or directory, open $filePath"))
        }

        if (file.isDirectory) {
            return Pair(false, apiFail(
                event,
                "illegal operation on a directory, open \"$filePath\""
            ))
        }

        try {
            // setLength shrinks or grows the file to exactly length bytes, so length 0 empties it.
            // use closes this separate file object even when setLength throws.
            RandomAccessFile(file, "rw").use { it.setLength(length) }
            return Pair(true, apiOk(event))
        } catch (e: Exception) {
            e.printStackTrace()
            // A disk-full IOException is recognised only by its message text. Any other failure
            // gives an apiFail with no message.
            if (e is IOException && e.message?.contains("No space left on device") == true) {
                return Pair(false, apiFail(event,"the maximum size of the file storage limit is exceeded"))
            }
            return Pair(false, apiFail(event))
        }
    }

    fun truncate(
        event: String,
        param: JSONObject,
        callback: ICallback,
    ) {
        truncate(event, param).let {
            if (it.first) {
                callback.onSuccess(it.second)
            } else {
                callback.onFail(it.second)
            }
        }
    }

    /**
     * Writes data through an open fd. It checks fd and numeric ranges, re-resolves and checks the
     * handle's virtual path, decodes data by encoding, and then writes at the chosen position.
     */
    fun writeFd(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val fd = param.optString("fd")
        val data = param.optString("data")
        // optLong returns 0 for a missing key, so a missing offset, length or position passes the
        // range checks below.
        val offset = param.optLong("offset")
        val length = param.optLong("length")
        val encoding = param.optString("encoding")
        val position = param.optLong("position")

        val fileHandle: FileHandle? = fileHandles[fd]

        if (fileHandle == null) {
            return Pair(false, apiFail(event,"bad file descriptor"))
        }

        if (offset < 0L) {
            return Pair(false, apiFail(event,"The value of \"offset\" is out of range."))
        }

        if (length < 0L) {
            return Pair(false, apiFail(event,"The value of \"length\" is out of range."))
        }

        if (position < 0L) {
            return Pair(false, apiFail(event,"The value of \"position\" is out of range."))
        }

        val path = fileHandle.finFilePath

        // Only handles opened under the usr root may be written, even though openFile accepts the
        // temp and store roots.
        if (!isUsrPath(path)) {
            return Pair(false, apiFail(event,"permission denied"))
        }

        val localPath = getLocalPath(path)
        if (localPath.isEmpty()) {
            return Pair(false, apiFail(event,"permission denied"))
        }

        val file = File(localPath)
        val parentFile = file.parentFile

        if (parentFile == null || !parentFile.exists()) {
            return Pair(false, apiFail(event,"no such file or directory, write $path"))
        }

        if (file.isDirectory) {
            return Pair(false, apiFail(event,"illegal operation on a directory, write \"$path\""))
        }

        // The hex and base64 encodings ignore offset and length. Only binary slices the decoded
        // bytes.
        val bytes = when (encoding) {
            "hex" -> data.hexToBytes()
            "base64" -> {
                Base64.decode(data, Base64.NO_WRAP)
            }
            "binary" -> {
                val fullByteArray = Base64.decode(data, Base64.NO_WRAP)

                // Example: with 10 decoded bytes, offset 10 fails; offset 4 with length 6 writes
                // bytes 4 to 9; offset 4 with length 7 fails; length 0 writes from offset to the
                // end.
                if (fullByteArray.size <= offset) {
                    return Pair(
                        false,
                        apiFail(event,"the value of \"offset\" is out of range")
                    )
                }

                if (length > 0) {
                    if (fullByteArray.size - offset < length) {
                        return Pair(
                            false,
                            apiFail(event,"the value of \"length\" is out of range")
                        )
                    }
                    fullByteArray.drop(offset.toInt()).take(length.toInt()).toByteArray()
                } else {
                    fullByteArray.drop(offset.toInt()).toByteArray()
                }
            }
            else -> {
                // Only the listed spellings are accepted, and any other encoding, including an
                // empty one, is rejected. The utf-16le family maps to the built-in UTF-16LE
                // constant, and the rest are looked up by name.
                val charset = when (encoding) {
                    "utf-8", "utf8" -> Charset.forName(encoding)
                    "ascii" -> Charset.forName(encoding)
                    "utf16le", "utf-16le", "ucs2", "ucs-2" -> Charsets.UTF_16LE
                    "latin1" -> Charset.forName(encoding)
                    else -> return Pair(false, apiFail(event,"invalid coding $encoding"))
                }
                data.toByteArray(charset)
            }
        }

        // Every flag except "r" opens the file in "rw" mode, so only "r" must be refused here.
        if (fileHandle.flag== "r") {
            return Pair(false, apiFail(event,"operation not permitted, write"))
        }

        try {
            val raf = fileHandle.file

            // Append flags always write at the current end of file and ignore position. Otherwise,
            // when position is absent, the write continues from the handle's file pointer left by
            // earlier reads and writes.
            if (fileHandle.flag.startsWith("a")) {
                raf?.seek(file.length())
            } else if (param.has("position")) {
                raf?.seek(position)
            }

            raf?.write(bytes)
            // bytesWritten reports the size of the decoded array, not a count returned by the
            // file.
            return Pair(true, apiOk(event).apply {
                putOpt("bytesWritten", bytes.size)
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return Pair(false, apiFail(event))
    }

    fun writeFd(
        event: String,
        param: JSONObject,
        callback: ICallback,
    ) {
        writeFd(event, param).let {
            if (it.first) {
                callback.onSuccess(it.second)
            } else {
                callback.onFail(it.second)
            }
        }
    }

    /**
     * Same result as openFile, but the fd is moved under the key "data". The JSONObject returned
     * by openFile is changed in place before it is serialized.
     */
    fun openJson(event: String, param: JSONObject): String {
        return openFile(event, param).let {
            it.second.apply {
                if (has("fd")) {
                    put("data", optString("fd"))
                    remove("fd")
                }
            }.toString()
        }
    }

    /**
     * Builds a new object holding only errMsg and, when bytes were read, a data object with
     * bytesRead and the base64 buffer.
     */
    fun readJson(event: String, param: JSONObject): String {
        return readFd(event, param).let {
            JSONObject().apply {
                put("errMsg", it.second.opt("errMsg"))
                val obj = JSONObject()

                if (it.second.has("bytesRead")) obj.put("bytesRead", it.second.opt("bytesRead"))
                if (it.second.has("bytesRead")) obj.put("base64", it.second.opt("base64"))

                if (!obj.isJsonEmpty()) {
                    put("data", obj)
                }
            }.toString()
        }
    }

    /**
     * Moves stats under "data", in the same way as fstatJson.
     */
    fun statJson(event: String, param: JSONObject): String {
        return statPath(event, param).let {
            it.second.apply {
                if (has("stats")) {
                    put("data", opt("stats"))
                    remove("stats")
                }
            }.toString()
        }
    }

    fun truncateJson(event: String, param: JSONObject): String {
        return truncate(event, param).second.toString()
    }

    fun writeFdJson(event: String, param: JSONObject): String {
        return writeFd(event, param).second.toString()
    }

    /**
     * Builds a 16-character id from alphanumeric characters chosen by kotlin.random.Random.
     */
    fun generateFd(): String {
        val chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
        val randomDateSB = StringBuilder()
        for (i in 0..15) {
            randomDateSB.append(chars[Random.nextInt(0, 61)])
        }
        return randomDateSB.toString()
    }

    /**
     * The handle is removed before the file is closed, so the fd is released even if close throws,
     * and a second close on the same fd reports a bad file descriptor.
     */
    fun close(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val fd = param.optString("fd")

        val fileHandle = fileHandles.remove(fd)

        if (fileHandle == null) {
            return Pair(false, apiFail(event,"bad file descriptor"))
        }

        try {
            // file is null for handles opened on a directory, so nothing is closed then.
            fileHandle.file?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return Pair(true, apiOk(event))
    }

    /**
     * Uses the local path stored at open time and does not check that the file still exists. If
     * stat fails, the reply carries an empty stats object.
     */
    fun fstat(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val fd = param.optString("fd")
        val fileHandle = fileHandles[fd]

        if (fileHandle == null) {
            return Pair(false, apiFail(event,"bad file descriptor"))
        }

        val path = fileHandle.finFilePath
        if (!isUsrPath(path) && !isTempPath(path) && !isStorePath(path)) {
            return Pair(false, apiFail(event,"permission denied"))
        }

        return Pair(true, apiOk(event).apply {
            putOpt("stats", getFileStats(fileHandle.localPath))
        })
    }

    fun fstat(
        event: String,
        param: JSONObject,
        callback: ICallback,
    ) {
        fstat(event, param).let {
            if (it.first) {
                callback.onSuccess(it.second)
            } else {
                callback.onFail(it.second)
            }
        }
    }

    fun close(
        event: String,
        param: JSONObject,
        callback: ICallback,
    ) {
        close(event, param).let {
            if (it.first) {
                callback.onSuccess(it.second)
            } else {
                callback.onFail(it.second)
            }
        }
    }

    /**
     * Reads up to length bytes from the fd into a fresh buffer of arrayBufferLength bytes,
     * starting at index offset, and returns the whole buffer as base64.
     */
    fun readFd(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val fd = param.optString("fd")
        // optInt defaults to 0. Negative values are rejected below, and zero is a legal buffer
        // size.
        val arrayBufferLength = param.optInt("arrayBufferLength")
        val offset = param.optInt("offset")
        val length = param.optInt("length")
        val position = param.optLong("position")

        val fileHandle = fileHandles[fd]

        if (fileHandle == null) {
            return Pair(false, apiFail(event,"bad file descriptor"))
        }

        if (arrayBufferLength < 0) {
            return Pair(false, apiFail(event,"The value of \"arrayBufferLength\" is out of range."))
        }

        if (offset < 0) {
            return Pair(false, apiFail(event,"The value of \"offset\" is out of range."))
        }

        if (length < 0) {
            return Pair(false, apiFail(event,"The value of \"length\" is out of range."))
        }

        if (position < 0L) {
            return Pair(false, apiFail(event,"The value of \"position\" is out of range."))
        }

        val path = fileHandle.finFilePath

        if (!isUsrPath(path)) {
            return Pair(false, apiFail(event,"permission denied"))
        }

        val localPath = getLocalPath(path)
        if (localPath.isEmpty()) {
            return Pair(false, apiFail(event,"permission denied"))
        }

        val file = File(localPath)
        val parentFile = file.parentFile

        if (parentFile == null || !parentFile.exists()) {
            return Pair(false, apiFail(event,"no such file or directory, read $path"))
        }

        if (file.isDirectory) {
            return Pair(false, apiFail(event,"illegal operation on a directory, read \"$path\""))
        }

        // Only these flags may read. a, w, as, ax and wx are refused even though their file is
        // open in "rw" mode.
        when (fileHandle.flag) {
            "r", "r+", "a+", "w+", "ax+", "as+", "wx+" -> {

            }
            else -> {
                return Pair(false, apiFail(event,"operation not permitted, read"))
            }
        }

        // The sum is computed as a Long so that two large Ints cannot wrap. Example: offset 4,
        // length 8 and arrayBufferLength 10 give 12 > 10, which fails.
        if (offset.toLong() + length > arrayBufferLength) {
            return Pair(false, apiFail(event,"The value of \"length\" or \"offset\" is out of range."))
        }

        try {
            // A very large arrayBufferLength can exhaust memory. That OutOfMemoryError is caught
            // below and reported as an out-of-range length.
            val buf = ByteArray(arrayBufferLength)
            return Pair(true, apiOk(event).apply {
                val raf = fileHandle.file
                // A zero length returns an all-zero buffer without seeking or reading.
                if (length == 0) {
                    putOpt("bytesRead", 0)
                    putOpt("base64", Base64.encodeToString(buf, Base64.NO_WRAP))
                } else {
                    if (param.has("position")) {
                        raf?.seek(position)
                    }

                    // read fills buf from index offset. The bytes outside offset to offset+length
                    // stay zero but are still encoded, and the end of file (-1) is reported as 0
                    // bytes read.
                    val bytesRead = raf?.read(buf, offset, length) ?: -1

                    putOpt("bytesRead", if (bytesRead == -1) 0 else bytesRead)
                    putOpt("base64", Base64.encodeToString(buf, Base64.NO_WRAP))
                }
            })
        } catch (e: OutOfMemoryError) {
            return Pair(false, apiFail(event,"The value of \"arrayBufferLength\" is out of range."))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return Pair(false, apiFail(event))
    }

    fun readFd(
        event: String,
        param: JSONObject,
        callback: ICallback,
    ) {
        readFd(event, param).let {
            if (it.first) {
                callback.onSuccess(it.second)
            } else {
                callback.onFail(it.second)
            }
        }
    }

    /**
     * Same as truncate, but the path comes from the handle. A separate RandomAccessFile does the
     * resize, so the handle's own file pointer is not moved, and after shrinking it can lie past
     * the new end.
     */
    fun ftruncate(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        val fd = param.optString("fd")
        val length = param.optLong("length")

        val fileHandle = fileHandles[fd]

        if (fileHandle == null) {
            return Pair(false, apiFail(event,"bad file descriptor"))
        }

        if (length < 0L) {
            return Pair(false, apiFail(event,"illegal length \"$length\""))
        }

        val path = fileHandle.finFilePath

        if (!isUsrPath(path)) {
            return Pair(false, apiFail(event,"permission denied, open $path"))
        }

        val localPath = getLocalPath(path)
        if (localPath.isEmpty()) {
            return Pair(false, apiFail(event,"permission denied, open $path"))
        }

        val file = File(localPath)
        val parentFile = file.parentFile

        if (parentFile == null || !parentFile.exists()) {
            return Pair(false, apiFail(event,"no such file or directory, open $path"))
        }

        if (!file.exists()) {
            return Pair(false, apiFail(event,"no such file or directory, open $path"))
        }

        if (file.isDirectory) {
            return Pair(false, apiFail(event,"illegal operation on a directory, open \"$path\""))
        }

        try {
            RandomAccessFile(file, "rw").use { it.setLength(length) }
            return Pair(true, apiOk(event))
        } catch (e: Exception) {
            e.printStackTrace()
            if (e is IOException && e.message?.contains("No space left on device") == true) {
                return Pair(false, apiFail(event,"the maximum size of the file storage limit is exceeded"))
            }
            return Pair(false, apiFail(event))
        }
    }

    fun ftruncate(
        event: String,
        param: JSONObject,
        callback: ICallback,
    ) {
        ftruncate(event, param).let {
            if (it.first) {
                callback.onSuccess(it.second)
            } else {
                callback.onFail(it.second)
            }
        }
    }

    /**
     * The remaining Json variants serialize the core reply unchanged, except fstatJson, which
     * moves stats under "data".
     */
    fun ftruncateJson(event: String, param: JSONObject): String {
        return ftruncate(event, param).second.toString()
    }

    fun closeJson(event: String, param: JSONObject): String {
        return close(event, param).second.toString()
    }

    fun fstatJson(event: String, param: JSONObject): String {
        return fstat(event, param).let {
            it.second.apply {
                if (has("stats")) {
                    put("data", opt("stats"))
                    remove("stats")
                }
            }.toString()
        }
    }

    /**
     * Returns mode, size, and access and modification times (whole seconds, as StructStat gives
     * them). It returns an empty object below API 21 or when Os.stat throws, for example for a
     * missing path.
     */
    fun getFileStats(path: String): JSONObject {
        return JSONObject().apply {
            if (Build.VERSION.SDK_INT >= 21) {
                try {
                    val status = Os.stat(path)
                    putOpt("mode", status.st_mode)
                    putOpt("size", status.st_size)
                    putOpt("lastAccessedTime", status.st_atime)
                    putOpt("lastModifiedTime", status.st_mtime)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Recurses depth-first and lists only non-directories. Example: with basePath /data/x, the
     * file /data/x/a/b.txt is listed as "a/b.txt", because the substring skips basePath and one
     * separator.
     */
    fun collectStats(file: File, basePath: String): JSONArray {
        val root = JSONArray()

        if (file.isDirectory) {
            // listFiles returns null when the directory cannot be listed, and then that subtree
            // adds nothing.
            file.listFiles()?.forEach {
                collectStats(it, basePath).let {
                    for (i in 0 until it.length()) root.put(it[i])
                }
            }
        } else {
            root.put(JSONObject().apply {
                putOpt("path", file.absolutePath.substring(basePath.length + 1))
                putOpt("stats", getFileStats(file.absolutePath))
            })
        }

        return root
    }

    /**
     * Inner class holding the open flag, the resolved local path and the original virtual path,
     * which the fd methods check again on every call.
     */
    inner class FileHandle(
        val flag: String,
        val localPath: String,
        val finFilePath: String,
    ) {
        /**
         * The file is opened as soon as the handle is built. Directories get null. "r" and unknown
         * flags open read-only, and that throws if the file is missing, which is why openFile
         * checks existence first. All other flags open "rw", which creates a missing file.
         */
        val file: RandomAccessFile? = if (File(localPath).isDirectory) null else {
            when (flag) {
                // 表示读取。如果文件不存在，会抛出异常。
                "r" -> RandomAccessFile(localPath, "r")
                "a",
                "w",
                "a+",
                "as",
                "ax",
                "r+",
                "w+",
                "wx",
                "as+",
                "ax+",
                "wx+" -> RandomAccessFile(localPath, "rw")

                else -> RandomAccessFile(localPath, "r")
            }
        }
    }
}
