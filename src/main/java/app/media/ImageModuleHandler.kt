package app.media

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.webkit.MimeTypeMap
import app.api.check.ApiManager2
import app.api.check.ApiTag
import app.task.MD5Utils
import app.util.closeQuietly
import app.util.compressImageToTargetSize
import app.util.copyFile
import app.util.copyStreamToFile
import app.util.createCameraFile
import app.util.decodeBitmapFile
import app.util.encodeFileToBase64
import app.util.getBase64Content
import app.util.getFileExtension
import app.util.getFileLength
import app.util.getFilePathFromUri
import app.util.getFileSuffix
import app.util.getFileUriForProvider
import app.util.getMimeType
import app.util.insertImageToGallery
import app.util.isBase64ImageUrl
import app.util.isJsonEmpty
import app.util.saveBase64ToFile
import app.util.saveBitmapToFile
import app.util.saveFileToGallery
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.model.FileInfo
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import com.syvonix.lib.applet.modules.permission.checkPermissions
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class ImageModuleHandler(private val mActivity: Activity,
                         private val mApiListener: ApiTag) {

    /**
     * Set by the camera branch of SourceSheetListener before the capture intent starts, and read
     * by onActivityResult for REQUEST_CODE_CAPTURE; it holds the uri the camera writes to and the
     * path resolved from that uri.
     */
    private var captureFile: FileInfo? = null

    /**
     * Lazy, so the resolver is first fetched on whichever thread uses it, normally the executor
     * thread inside assembleChooseResult.
     */
    private val contentResolver: ContentResolver by lazy {
        mActivity.contentResolver
    }

    /**
     * One worker thread, so copies from successive picks run one at a time in submission order and
     * file I/O stays off the main thread.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Written by showSourceSheet on the UI thread and read later by assembleChooseResult on the
     * executor thread, so each result uses whatever the most recent sheet set.
     */
    private var compressEnabled = false

    /**
     * The nested saveToAlbum runs only after both storage permissions are granted; a denial goes
     * to unauthorized and a disabled request goes to disableAuthorized, both reporting through
     * callback with event.
     */
    fun saveImage(event: String, param: JSONObject, callback: ICallback) {

        fun saveToAlbum() {
            if (param.isJsonEmpty()) {
                callback.onFail()
                return
            }
            val filePath = param.optString("filePath")
            if (filePath.isBlank()) {
                callback.onFail()
                return
            }
            // getLocalFile may return null, and the `!= true` comparison treats a null file and a
            // missing file the same way.
            val localFile =
                (mApiListener as ApiManager2).config.getLocalFile(mActivity, filePath)
            if (localFile?.exists() != true) {
                callback.onFail()
                return
            }
            // The type comes from the file's uri and must start with "image/", so an existing
            // video file still fails here.
            val mimeTypeString = getMimeType(mActivity, Uri.fromFile(localFile))
            if (mimeTypeString.isNullOrBlank() || !mimeTypeString.startsWith("image/")) {
                callback.onFail()
                return
            }

            val descDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            // File(parent, child) puts "/Camera" under DCIM despite the leading slash; the mkdirs
            // result is ignored, and saveFileToGallery's return value alone decides success.
            val destDir = File(descDir, "/Camera")
            if (!destDir.exists()) {
                destDir.mkdirs()
            }
            // The new name is the current millisecond count plus the suffix of the original path;
            // for example 12345 and "a.png" give "12345" followed by the suffix getFileSuffix
            // returns.
            val tagFileName = System.currentTimeMillis().toString() + getFileSuffix(filePath)
            val saveSuccess = saveFileToGallery(mActivity, localFile, destDir, tagFileName, mimeTypeString)
            if (saveSuccess) {
                callback.onSuccess(null)
            } else {
                callback.onFail()
            }
        }

        mActivity.checkPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, granted = {
            saveToAlbum()
        }, denied = {
            unauthorized(callback, event, it)
        }, disableRequestPermissions = {
            disableAuthorized(callback, event)
        })
    }

    /**
     * Converts every non-empty URL into something the viewer can open and finds the start index by
     * matching "current" against the raw URLs.
     */
    fun previewImage(param: JSONObject, callback: ICallback) {
        val paramCurrent = param.optString("current", "")
        val paramUrls = param.optJSONArray("urls")
        if (paramUrls == null || paramUrls.length() == 0) {
            FinAppTrace.w(TAG, "urls is null")
            callback.onFail()
            return
        }
        val showMenu = param.optBoolean("showmenu", true)
        val urls = List(paramUrls.length()) {
            paramUrls.optString(it)
        }

        var startPosition = 0
        val uris = ArrayList<String?>(urls.size)
        // A later match overwrites startPosition, so for duplicate URLs the last one wins; urls
        // [a, b, a] with current a start at 2.
        urls.forEachIndexed { index, url ->
            if (!TextUtils.isEmpty(url)) {
                if (url == paramCurrent) {
                    startPosition = index
                }
                when {
                    url.startsWith("finfile://usr/") -> {
                        uris.add((mApiListener as ApiManager2).config.getLocalFileAbsolutePath(mActivity, url))
                    }
                    url.startsWith("finfile://") -> {
                        uris.add((mApiListener as ApiManager2).config.getFinFileAbsolutePath(mActivity, url))
                    }
                    url.isBase64ImageUrl() -> {
                        // The temp name hashes "previewImage_" plus the whole data URL, so the
                        // same image always maps to the same file and overwrites it; if the save
                        // fails, null is added to uris.
                        val destFile =
                                (mApiListener as ApiManager2).config.getMiniAppTempPath(mActivity) + "tmp_" + MD5Utils.getMD5String("previewImage_$url")
                        val realFile = url.getBase64Content().saveBase64ToFile(destFile)
                        uris.add(realFile?.absolutePath)
                    }
                    else -> {
                        // http(s) URLs and plain paths are passed to the viewer unchanged.
                        uris.add(url)
                    }
                }
            }
        }

        // Type 1 marks every entry as an image, matching the 1 = image, 2 = video convention used
        // in previewMedia.
        val dataList = uris.mapTo(ArrayList()) { MediaViewerData(1, it, showMenu) }
        val saveDirectory = (mApiListener as ApiManager2).config.getMiniAppStorePath(mActivity)
        MediaViewerActivity.start(mActivity, dataList, startPosition, null, saveDirectory)
        // Success is reported as soon as the viewer is launched, not when it closes.
        callback.onSuccess(null)
    }

    /**
     * Entries that are not JSON objects are skipped; "current" defaults to 0 through optInt.
     */
    fun previewMedia(param: JSONObject, callback: ICallback) {
        val paramSources = param.optJSONArray("sources")
        if (paramSources == null) {
            callback.onFail()
            return
        }
        val count = paramSources.length()
        if (count < 1) {
            callback.onFail()
            return
        }
        val showMenu = param.optBoolean("showmenu", true)
        val currentIndex = param.optInt("current")
        val sources = ArrayList<MediaViewerData>()
        for (index in 0 until count) {
            val item = paramSources[index]
            if (item is JSONObject) {
                val originUrl = item.optString("url")
                // A missing type counts as "image", and any value other than exactly "image", such
                // as "video" or "IMAGE", gives type 2.
                val customType = item.optString("type", "image")
                val posterUrl = item.optString("poster")
                var realUrl = originUrl
                // 1: image, 2: video
                val type = if (customType == "image") 1 else 2
                // Same prefix order as previewImage; a failed base64 save yields an empty string
                // rather than null, and the poster URL is never resolved.
                if (originUrl.startsWith("finfile://usr/")) {
                    realUrl = (mApiListener as ApiManager2).config.getLocalFileAbsolutePath(mActivity, originUrl)
                } else if (originUrl.startsWith("finfile://")) {
                    realUrl = (mApiListener as ApiManager2).config.getFinFileAbsolutePath(mActivity, originUrl)
                } else if (originUrl.isBase64ImageUrl()) {
                    val destFile =
                            (mApiListener as ApiManager2).config.getMiniAppTempPath(mActivity) + "tmp_" + MD5Utils.getMD5String("previewMedia_$originUrl")
                    val realFile = originUrl.getBase64Content().saveBase64ToFile(destFile)
                    realUrl = realFile?.absolutePath ?: ""
                }
                sources.add(MediaViewerData(type, realUrl, posterUrl, showMenu))
            }
        }
        val saveDirectory = (mApiListener as ApiManager2).config.getMiniAppStorePath(mActivity)
        // currentIndex is passed straight through to the viewer together with the stored-files
        // directory.
        MediaViewerActivity.start(mActivity, sources, currentIndex, null, saveDirectory)
        callback.onSuccess(null)
    }

    /**
     * Any non-OK result cancels before the request code is checked, so backing out of the picker
     * or camera gives onCancel; unknown request codes also cancel.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel()
            return
        }
        when (requestCode) {
            REQUEST_CODE_GET_CONTENT -> {
                if (data == null) {
                    callback.onFail()
                } else {
                    val fileInfoList: List<FileInfo?>
                    // 支持多选回来的是ClipData，单选返回的是uri
                    if (data.clipData == null) {
                        //单选模式
                        fileInfoList = listOf(FileInfo(data.data, getFilePathFromUri(mActivity, data.data)))
                    } else {
                        // clipData is read again on each access, so its item count falls back to 0
                        // if it is null; each uri is turned into a path here on the calling
                        // thread.
                        fileInfoList = List(data.clipData?.itemCount ?: 0) { index ->
                            val uri = data.clipData?.getItemAt(index)?.uri
                            FileInfo(uri, getFilePathFromUri(mActivity, uri))
                        }
                    }
                    // Only the copying and assembly run on the executor; assembleChooseResult
                    // switches back to the UI thread for the callback.
                    executor.execute {
                        assembleChooseResult(fileInfoList, callback)
                    }

                }
            }
            REQUEST_CODE_CAPTURE -> {
                // captureFile is set only by the camera branch of the source sheet; without it
                // there is no file to read.
                if (captureFile == null) {
                    callback.onFail()
                    return
                }
                executor.execute {
                    assembleChooseResult(listOf(captureFile), callback)
                }
            }
            else -> callback.onCancel()
        }
    }

    fun getImageBase64(param: JSONObject, callback: ICallback) {
        val path = param.optString("path")
        if (path.isNullOrBlank()) {
            callback.onFail()
            return
        }
        val localFile = (mApiListener as ApiManager2).config.getLocalFile(mActivity, path)
        if (localFile?.exists() != true) {
            // The failure result includes errMsg with the requested path.
            callback.onFail(JSONObject().put("errMsg", "图片不存在, path:$path"))
            return
        }
        var imgType = path.getFileExtension()
        if (imgType.isNullOrBlank()) {
            imgType = "*"
        }
        val result = JSONObject()
        callback.onSuccess(result.put("localData", "data:image/$imgType;base64,${encodeFileToBase64(localFile)}"))
    }

    /**
     * Copies each pick into the temp directory and builds the tempFilePaths and tempFiles arrays
     * in the same order. Entries with a null FileInfo, a null uri or a blank path are skipped
     * silently, so the arrays can be shorter than the input.
     */
    private fun assembleChooseResult(fileInfoList: List<FileInfo?>, callback: ICallback) {
        val tempFilePathList = JSONArray()
        val tempFileList = JSONArray()
        try {
            fileInfoList.forEach {
                it ?: return@forEach
                val uri = it.uri
                val path = it.path
                if (uri == null || path.isNullOrBlank()) {
                    return@forEach
                }
                val tempFile = JSONObject()
                // The name hashes "chooseImage_" plus the source path, so picking the same file
                // again overwrites the same temp file.
                val destFile = File(
                        (mApiListener as ApiManager2).config.getMiniAppTempPath(mActivity),
                        "tmp_" + MD5Utils.getMD5String("chooseImage_" + path) + getFileSuffix(path)
                )
                // On Android 10 and later the bytes are read from the uri through the
                // ContentResolver; older versions copy directly from the resolved path.
                val copySuccess = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val inputStream = contentResolver.openInputStream(uri)
                    copyStreamToFile(inputStream, destFile.absolutePath)
                } else {
                    copyFile(path, destFile.absolutePath)
                }
                if (copySuccess) {
                    val size = destFile.length()
                    FinAppTrace.d(TAG, "handleResult compressWhenChooseImage : $compressEnabled")
                    // Compression rewrites the temp file in place, using the same source and
                    // destination path. Only the extensions "png" and "PNG" keep PNG format; every
                    // other extension is written as JPEG, and both use the same 524288L target.
                    if (compressEnabled) {
                        if (destFile.name.getFileExtension() == "png" || destFile.name.getFileExtension() == "PNG") {
                            compressImageToTargetSize(
                                destFile.absolutePath, destFile.absolutePath,
                                Bitmap.CompressFormat.PNG, 524288L
                            )
                        } else {
                            compressImageToTargetSize(
                                destFile.absolutePath,
                                destFile.absolutePath,
                                Bitmap.CompressFormat.JPEG,
                                524288L
                            )
                        }
                    }
                    // The sizes before and after compression are only logged.
                    val dstSize = destFile.length()
                    FinAppTrace.d(TAG, "result: file:${destFile.absolutePath} dstFile:${destFile.absolutePath}")
                    FinAppTrace.d(TAG, "result: size:$size dstSize:$dstSize")
                    FinAppTrace.d(TAG, "handleResult tempFilePaths1=$tempFilePathList destFile=$destFile")
                    tempFilePathList.put("finfile://" + destFile.name)
                    FinAppTrace.d(TAG, "handleResult tempFilePaths2=$tempFilePathList")
                    tempFile.put("path", "finfile://" + destFile.name)
                    tempFile.put("size", getFileLength(destFile.absolutePath))
                } else {
                    // If the copy fails, the original path is reported with a "file:" prefix and
                    // the original file's size.
                    tempFilePathList.put("file:${path}")
                    tempFile.put("path", "file:${path}")
                    tempFile.put("size", getFileLength(path))
                }
                tempFileList.put(tempFile)
            }
            val resultData = JSONObject()
            resultData.put("tempFilePaths", tempFilePathList)
            resultData.put("tempFiles", tempFileList)
            Log.v(TAG, "resultData=$resultData")
            // The callback runs on the UI thread. An exception anywhere in the loop discards any
            // partial results and fails the whole call.
            mActivity.runOnUiThread {
                callback.onSuccess(resultData)
            }
        } catch (e: Exception) {
            FinAppTrace.e(TAG, "chooseImage assemble result exception!")
            mActivity.runOnUiThread {
                callback.onFail()
            }
        }
    }

    /**
     * Adds a menu item only for "album" or "camera", using its index in sourceType as the item id,
     * and always appends a cancel item with id count. For example, ["camera","album"] gives camera
     * 0, album 1 and cancel 2, and unrecognised entries leave only cancel.
     */
    fun showSourceSheet(event: String, param: JSONObject, callback: ICallback) {

        val sourceType = param.optJSONArray("sourceType")
        if (sourceType == null) {
            callback.onFail()
            return
        }
        val count = sourceType.length()
        if (count < 1) {
            callback.onFail()
            return
        }
        val menuItems = ArrayList<MenuItem>()
        for (i in 0 until count) {
            val item = sourceType.optString(i)
            when (item) {
                "album" -> menuItems.add(
                    BottomSheetMenuItem(
                        mActivity,
                        i,
                        mActivity.getString(R.string.fin_applet_album),
                        null
                    )
                )
                "camera" -> menuItems.add(
                    BottomSheetMenuItem(
                        mActivity,
                        i,
                        mActivity.getString(R.string.fin_applet_camera),
                        null
                    )
                )
            }
        }
        menuItems.add(BottomSheetMenuItem(mActivity, count, mActivity.getString(R.string.fin_applet_cancel), null))

        // 处理图片压缩
        val sizeType = param.optJSONArray("sizeType")
        // Compression stays on unless sizeType has exactly one entry equal to "original";
        // ["original","compressed"] keeps it on.
        compressEnabled = true
        if ( sizeType != null &&
                sizeType.length() == 1 &&
                sizeType[0] == "original") {
            compressEnabled = false
        }

        // count defaults to 9 and is used only to decide whether the album picker allows multiple
        // selection (count > 1); it does not limit how many results are returned.
        val count1 = param.optInt("count", 9)
       
        BottomSheet.Builder(mActivity)
                .setMenuItems(menuItems)
                .setListener(SourceSheetListener(count1, callback, event))
                .show()
    }

    /**
     * The selected action is chosen by comparing the item title with localized strings, not by
     * item id; the cancel item matches neither branch and does nothing.
     */
    private inner class SourceSheetListener(val count: Int, private val callback: ICallback, private val event: String) : BottomSheetListener {
        override fun onSheetItemSelected(bottomSheet: BottomSheet, menuItem: MenuItem, `object`: Any?) {
            val title = menuItem.title.toString()

            if (mActivity.getString(R.string.fin_applet_album) == title) {
                // 处理打开相册
                mActivity.checkPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, granted = {
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.type = "image/*"
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*"))
                            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, count > 1)
                    mActivity.startActivityForResult(intent, REQUEST_CODE_GET_CONTENT)
                }, denied = {
                    unauthorized(callback, event, it)
                }, disableRequestPermissions = {
                    disableAuthorized(callback, event)
                })
            } else if (mActivity.getString(R.string.fin_applet_camera) == title) {
                // 处理启动相机
                mActivity.checkPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, granted = {
                    val imageUri: Uri?
                    //处理安卓10与androidx提供图片文件的操作
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        imageUri = insertImageToGallery(mActivity, System.currentTimeMillis().toString() + ".jpg", "image/jpg")
                        captureFile = FileInfo(imageUri, getFilePathFromUri(mActivity, imageUri))
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        val file = createCameraFile(System.currentTimeMillis().toString() + ".jpg")
                        imageUri = mActivity.getFileUriForProvider(file)
                        captureFile = FileInfo(imageUri, file.absolutePath)
                    } else {
                        val file = createCameraFile(System.currentTimeMillis().toString() + ".jpg")
                        imageUri = Uri.fromFile(file)
                        captureFile = FileInfo(imageUri, file.absolutePath)
                    }
                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            .putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                    mActivity.startActivityForResult(intent, REQUEST_CODE_CAPTURE)
                }, denied = {
                    unauthorized(callback, event, it)
                }, disableRequestPermissions = {
                    disableAuthorized(callback, event)
                })
            }
        }

        /**
         * Dismissing the sheet without choosing an item sends nothing to the callback.
         */
        override fun onSheetDismissed(bottomSheet: BottomSheet, `object`: Any?, dismissEvent: Int) {
        }

        override fun onSheetShown(bottomSheet: BottomSheet, `object`: Any?) {
        }
    }

    /**
     * The source must have an extension whose MIME type starts with "image/". It is resolved as a
     * finfile user path, a finfile path, or a path relative to the mini-app source directory; a
     * relative path whose canonical form leaves that directory fails, so "img/a.png" is accepted
     * and "../x.png" is rejected.
     */
    fun compressImage(param: JSONObject, callback: ICallback) {
        val srcPath = param.optString("src")
        if (srcPath.isBlank()) {
            callback.onFail()
            return
        }
        val extension = srcPath.getFileExtension()
        if (MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)?.startsWith("image/") != true) {
            callback.onFail()
            return
        }
        val config = (mApiListener as ApiManager2).config
        val realSrcPath = when {
            srcPath.startsWith("finfile://usr/") -> {
                config.getUserDataFileAbsolutePath(mActivity, srcPath)
            }
            srcPath.startsWith("finfile://") -> {
                config.getFinFileAbsolutePath(mActivity, srcPath)
            }
            else -> {
                val sourcePath = config.getMiniAppSourcePath(mActivity)
                val candidatePath = sourcePath + srcPath.removePrefix("/")
                if (!isInsideDirectory(sourcePath, candidatePath)) {
                    callback.onFail()
                    return
                }
                candidatePath
            }
        }
        // The temp name hashes "compressImage_" plus the resolved path, so compressing the same
        // source again overwrites the earlier output.
        val fileName = "tmp_${MD5Utils.getMD5String("compressImage_$realSrcPath")}.$extension"
        val tempPath = File((mApiListener as ApiManager2).config.getMiniAppTempPath(mActivity),
                fileName).absolutePath
        var stream: FileOutputStream? = null
        var saved = false
        if (extension == "png" || extension == "PNG") {
            // PNGs are decoded with inSampleSize 2, which halves each dimension (2000x1000 becomes
            // 1000x500), and are saved at quality 100; the "quality" parameter is ignored for
            // them.
            saved = saveBitmapToFile(File(tempPath), BitmapFactory.Options().let {
                it.inJustDecodeBounds = false
                it.inSampleSize = 2
                BitmapFactory.decodeFile(realSrcPath, it)
            }, Bitmap.CompressFormat.PNG, 100)
        } else {
            // Without a "quality", JPEG output uses quality 80.
            val quality = param.optInt("quality", 80)
            // If decodeBitmapFile returns null, saved stays false and the call fails; the stream
            // is closed in finally on every path.
            try {
                stream = FileOutputStream(tempPath)
                File(realSrcPath).decodeBitmapFile(null)?.let {
                    it.compress(Bitmap.CompressFormat.JPEG, quality, stream)
                    stream.flush()
                    saved = true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                closeQuietly(stream)
            }
        }
        if (!saved) {
            callback.onFail()
            return
        }
        val results = JSONObject()
        results.put("tempFilePath", "finfile://$fileName")
        callback.onSuccess(results)
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. Appending the
     * separator stops "/a/src" from matching "/a/src2". Any exception counts as outside.
     */
    private fun isInsideDirectory(basePath: String, path: String): Boolean {
        return try {
            val base = File(basePath).canonicalFile
            val target = File(path).canonicalFile
            target == base || target.path.startsWith(base.path + File.separator)
        } catch (e: Exception) {
            false
        }
    }

    companion object {
        private const val TAG = "ImageModuleHandler"
        /**
         * These codes tell picker results apart from camera results in onActivityResult, so the
         * host must pass them through unchanged.
         */
        private const val REQUEST_CODE_GET_CONTENT = 1
        private const val REQUEST_CODE_CAPTURE = 2
    }
}
