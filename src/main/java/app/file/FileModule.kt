/*
 * Routes file-system calls from the applet to two handlers by event name. Path-based operations
 * such as save, read, write, mkdir and unzip go to a FileModuleHandler, and descriptor-based ones
 * such as open, close, stat, truncate, read and write go to a FileApi. The asynchronous names are
 * served by invoke, which reports through the callback. The names ending in Sync go through
 * invokeSync, which returns a JSON string directly. apis() advertises both sets together. Activity
 * results are forwarded to the path handler after the base class has seen them.
 */
package app.file

import android.content.Context
import android.content.Intent
import app.api.check.ApiHandlerBase
import app.api.check.ApiTag
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * 文件API
 *
 */
internal class FileModule(
    context: Context,
    apiListener: ApiTag
) : ApiHandlerBase(context) {

    /**
     * The path handler gets this module as well as the context and listener, while the descriptor
     * handler below gets only the context and listener; both are created once and shared by invoke
     * and invokeSync.
     */
    private val pathApi = FileModuleHandler(context, this, apiListener)
    private val descriptorApi = FileApi(context, apiListener)

    /**
     * A name listed here with no branch in invoke gets onFail, and one with no branch in
     * invokeSync returns null.
     */
    override fun apis(): Array<String> =
        arrayOf(
            "saveFile",
            "removeSavedFile",
            "getFileInfo",
            "getSavedFileList",
            "getSavedFileInfo",
            "openDocument",
            "chooseMessageFile",
            "fileToBase64",
            "writeFileSync",
            "writeFile",
            "readFileSync",
            "readFile",
            "access",
            "accessSync",
            "appendFile",
            "appendFileSync",
            "mkdir",
            "mkdirSync",
            "rmdir",
            "rmdirSync",
            "rename",
            "renameSync",
            "copyFile",
            "copyFileSync",
            "readdir",
            "readdirSync",
            "readZipEntry",
            "saveFileSync",
            "unlink",
            "unlinkSync",
            "unzip",
            "open",
            "openSync",
            "close",
            "closeSync",
            "stat",
            "statSync",
            "fstat",
            "fstatSync",
            "truncate",
            "truncateSync",
            "ftruncate",
            "ftruncateSync",
            "write",
            "writeSync",
            "read",
            "readSync"
        )

    /**
     * Async entry: each case hands the callback to one handler, which then owns calling it. A name
     * that reaches else, including a Sync name sent here by mistake, fails at once.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("FileModule", "invoke(async) event=$event param=$param")
        // Most path cases also pass the event name. removeSavedFile, getFileInfo,
        // getSavedFileList, getSavedFileInfo, openDocument and fileToBase64 do not, and
        // openDocument and saveFile map to differently named handler methods.
        when (event) {
            "saveFile" -> pathApi.saveTempFileWithCallback(event, param, callback)
            "removeSavedFile" -> pathApi.removeSavedFile(param, callback)
            "getFileInfo" -> pathApi.getFileInfo(param, callback)
            "getSavedFileList" -> pathApi.getSavedFileList(callback)
            "getSavedFileInfo" -> pathApi.getSavedFileInfo(param, callback)
            "openDocument" -> pathApi.accessFile(param, callback)
            "chooseMessageFile" -> pathApi.chooseFile(event, param, callback)
            "fileToBase64" -> pathApi.readFileAsBase64(param, callback)
            "writeFile" -> pathApi.writeFileWithCallback(event, param, callback)
            "readFile" -> pathApi.readFileWithCallback(event, param, callback)
            "access" -> pathApi.fileExistsWithCallback(event, param, callback)
            "appendFile" -> pathApi.appendFileWithCallback(event, param, callback)
            "mkdir" -> pathApi.mkdirWithCallback(event, param, callback)
            "rmdir" -> pathApi.removeDirWithCallback(event, param, callback)
            "rename" -> pathApi.renameFileWithCallback(event, param, callback)
            "copyFile" -> pathApi.copyFileWithCallback(event, param, callback)
            "readdir" -> pathApi.readDirWithCallback(event, param, callback)
            "readZipEntry" -> pathApi.readZipEntriesWithCallback(event, param, callback)
            "unlink" -> pathApi.unlinkFileWithCallback(event, param, callback)
            "unzip" -> pathApi.unzipWithCallback(event, param, callback)
            "open" -> descriptorApi.openFile(event, param, callback)
            "close" -> descriptorApi.close(event, param, callback)
            "stat" -> descriptorApi.statPath(event, param, callback)
            "fstat" -> descriptorApi.fstat(event, param, callback)
            "truncate" -> descriptorApi.truncate(event, param, callback)
            "ftruncate" -> descriptorApi.ftruncate(event, param, callback)
            "write" -> descriptorApi.writeFd(event, param, callback)
            "read" -> descriptorApi.readFd(event, param, callback)
            else -> callback.onFail()
        }
    }

    /**
     * Sync entry: returns the handler's JSON string as the immediate result. Unknown names,
     * including async names sent here, return null rather than throwing.
     */
    override fun invokeSync(event: String, param: JSONObject): String? {
        FinAppTrace.d("FileModule", "invoke(sync) event=$event param=$param")
        return when (event) {
            "unlinkSync" -> pathApi.unlinkFileAsJson(event, param)
            "writeFileSync" -> pathApi.writeFileAsJson(event, param)
            "accessSync" -> pathApi.fileExistsAsJson(event, param)
            "appendFileSync" -> pathApi.appendFileAsJson(event, param)
            "rmdirSync" -> pathApi.removeDirAsJson(event, param)
            "renameSync" -> pathApi.renameFileAsJson(event, param)
            "copyFileSync" -> pathApi.copyFileAsJson(event, param)
            "readdirSync" -> pathApi.readDirAsJson(event, param)
            "saveFileSync" -> pathApi.saveTempFileAsJson(event, param)
            "mkdirSync" -> pathApi.mkdirAsJson(event, param)
            "readFileSync" -> pathApi.readFileAsJson(event, param)
            "openSync" -> descriptorApi.openJson(event, param)
            "closeSync" -> descriptorApi.closeJson(event, param)
            "statSync" -> descriptorApi.statJson(event, param)
            "fstatSync" -> descriptorApi.fstatJson(event, param)
            "truncateSync" -> descriptorApi.truncateJson(event, param)
            "ftruncateSync" -> descriptorApi.ftruncateJson(event, param)
            "writeSync" -> descriptorApi.writeFdJson(event, param)
            "readSync" -> descriptorApi.readJson(event, param)
            else -> null
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        callback: ICallback
    ) {
        // Every result, whatever its request code, goes first to the base class and then unchanged
        // to the path handler, together with this same callback.
        super.onActivityResult(requestCode, resultCode, data, callback)
        pathApi.onChooseFileResult(requestCode, resultCode, data, callback)
    }
}
