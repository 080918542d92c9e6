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
     * Handles the path-based file calls and the chooser result; it receives this module as its
     * owner.
     */
    private val invokeSync = FileModuleHandler(context, this, apiListener)
    /**
     * Handles the descriptor-based calls: open, close, stat, truncate, read and write.
     */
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
     * Asynchronous entry. Results go through callback, and an unmatched event still gets onFail,
     * so the caller always hears back.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // The whole param is logged, including any file content passed in it.
        FinAppTrace.d("FileModule", "invoke(async) event=$event param=$param")
        when (event) {
            "saveFile" -> invokeSync.saveTempFileWithCallback(event, param, callback)
            "removeSavedFile" -> invokeSync.removeSavedFile(param, callback)
            "getFileInfo" -> invokeSync.getFileInfo(param, callback)
            "getSavedFileList" -> invokeSync.getSavedFileList(callback)
            "getSavedFileInfo" -> invokeSync.getSavedFileInfo(param, callback)
            "openDocument" -> invokeSync.accessFile(param, callback)
            "chooseMessageFile" -> invokeSync.chooseFile(event, param, callback)
            "fileToBase64" -> invokeSync.readFileAsBase64(param, callback)
            "writeFile" -> invokeSync.writeFileWithCallback(event, param, callback)
            "readFile" -> invokeSync.callWhenActivityReady(event, param, callback)
            "access" -> invokeSync.fileExistsWithCallback(event, param, callback)
            "appendFile" -> invokeSync.overwriteFileWithCallback(event, param, callback)
            "mkdir" -> invokeSync.mkdirWithCallback(event, param, callback)
            "rmdir" -> invokeSync.renameFileWithCallback(event, param, callback)
            "rename" -> invokeSync.readZipEntriesAsCallback(event, param, callback)
            "copyFile" -> invokeSync.copyFileWithCallback(event, param, callback)
            "readdir" -> invokeSync.readDirWithCallback(event, param, callback)
            "readZipEntry" -> invokeSync.readZipEntriesWithCallback(event, param, callback)
            "unlink" -> invokeSync.unlinkFileWithCallback(event, param, callback)
            "unzip" -> invokeSync.unzipWithCallback(event, param, callback)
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
     * Synchronous entry. It returns the result as a JSON string, or null for any event not matched
     * below.
     */
    override fun invokeSync(event: String, param: JSONObject): String? {
        FinAppTrace.d("FileModule", "invoke(sync) event=$event param=$param")
        return when (event) {
            "unlinkSync" -> invokeSync.unlinkFileAsJson(event, param)
            "writeFileSync" -> invokeSync.writeFileAsJson(event, param)
            "accessSync" -> invokeSync.fileExistsAsJson(event, param)
            "appendFileSync" -> invokeSync.overwriteFileAsJson(event, param)
            "rmdirSync" -> invokeSync.removeDirAsJson(event, param)
            "renameSync" -> invokeSync.renameFileAsJson(event, param)
            "copyFileSync" -> invokeSync.copyFileAsJson(event, param)
            "readdirSync" -> invokeSync.readDirAsJson(event, param)
            "saveFileSync" -> invokeSync.saveTempFileAsJson(event, param)
            "mkdirSync" -> invokeSync.mkdirAsJson(event, param)
            "readFileSync" -> invokeSync.readFileAsJson(event, param)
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
        // The base handling runs first. Every activity result, with its request code, is then
        // passed on for the chooseMessageFile flow.
        super.onActivityResult(requestCode, resultCode, data, callback)
        invokeSync.onChooseFileResult(requestCode, resultCode, data, callback)
    }
}
