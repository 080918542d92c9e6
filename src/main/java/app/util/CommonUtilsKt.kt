/*
 * Gathers top-level helpers for the applet runtime: window and status-bar styling, unit
 * conversion, string and color parsing, network type lookup, file and stream copying, hashing,
 * URI-to-path resolution, gallery saving, zip extraction support, and the on-disk folder layout
 * for applets. Most functions stand alone, but several form chains. The folder helpers build on
 * getFinAppletDir, getUserDir and getEnvironmentDir, and they create folders as they go.
 * getMimeType falls through getFileDirFromUri, getFilePathFromUri and queryDataPath, and the image
 * and gallery savers reuse saveBitmapToFile and copyFile. The only shared state read is
 * FinAppState's config, and stream helpers close what they open through closeQuietly.
 */
@file:JvmName("CommonUtilsKt")

package app.util

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.ActivityManager
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.hardware.Camera
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.core.content.FileProvider

import app.task.AsyncTaskChain
import app.task.BlockAdapter
import app.task.MD5Utils
import app.task.ResourceStream
import app.task.SchedulerUtil
import app.task.UnzipProgressHandler
import app.task.ZipCallback
import okhttp3.HttpUrl
import okio.Buffer
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException
import net.lingala.zip4j.io.inputstream.ZipStandardSplitFileInputStream
import net.lingala.zip4j.io.inputstream.NumberedSplitFileInputStream
import net.lingala.zip4j.io.inputstream.SplitFileInputStream
import net.lingala.zip4j.model.Zip64ExtendedInfo
import net.lingala.zip4j.model.FileHeader
import net.lingala.zip4j.model.LocalFileHeader
import net.lingala.zip4j.model.ZipModel
import net.lingala.zip4j.model.enums.CompressionMethod
import net.lingala.zip4j.util.InternalZipConstants
import net.lingala.zip4j.util.FileUtils
import app.net.http.RetrofitProvider
import app.network.api.ApiService
import app.applet.load.FinAppState
import app.async.AsyncRunner
import app.common.util.CharSequenceToastTask
import app.common.util.IntToastTask
import app.common.util.NotActivityCheck

import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.common.gSon

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.io.Serializable
import java.nio.charset.Charset
import java.nio.charset.UnsupportedCharsetException
import java.nio.file.Files
import java.nio.file.attribute.FileTime
import java.security.MessageDigest
import java.util.Calendar
import java.util.Locale

import kotlin.math.ceil
import kotlin.math.sqrt

import org.json.JSONArray
import org.json.JSONObject

/**
 * Colors the status bar for the running API level. On Lollipop and later it sets the window's
 * statusBarColor. On KitKat it makes the bar translucent and paints a view placed under it,
 * reusing the view found by R.id.fake_status_bar_view or adding a new one. statusBarColor only
 * picks the icon style through isLightColor, while color is what gets painted.
 */
fun Activity.setStatusBarColor(statusBarColor: Int, color: Int) {
    window?.let {
        val decorView: ViewGroup = it.decorView as ViewGroup
        // Translucent flags are cleared first, because FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS has no
        // visible effect while the bar is translucent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            it.clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            )
            it.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // With alpha 0, blendColorAlpha returns color unchanged, so the bar gets exactly the
            // color passed in.
            it.statusBarColor = blendColorAlpha(color, 0)
            // A light statusBarColor keeps only LAYOUT_STABLE. A dark one asks for
            // LIGHT_STATUS_BAR, but only from M on, because that flag does not exist below M.
            if (isLightColor(statusBarColor)) {
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                } else {
                    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            it.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            // Looking the view up by its fixed id first means repeated calls recolor one view
            // instead of stacking new views in the decor.
            val fakeStatusBarView: View? = decorView.findViewById(R.id.fake_status_bar_view)
            if (fakeStatusBarView != null) {
                if (fakeStatusBarView.visibility == View.GONE) {
                    fakeStatusBarView.visibility = View.VISIBLE
                }
                fakeStatusBarView.setBackgroundColor(blendColorAlpha(color, 0))
            } else {
                // The new view is sized to the real status bar height from getStatusBarHeight, so
                // it covers exactly the translucent strip.
                val statusBarView = View(this)
                statusBarView.layoutParams =
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getStatusBarHeight())
                statusBarView.setBackgroundColor(blendColorAlpha(color, 0))
                statusBarView.id = R.id.fake_status_bar_view
                decorView.addView(statusBarView)
            }

            // 让内容布局的子ViewGroup适配系统窗口
            val contentView: ViewGroup? = findViewById(android.R.id.content)
            // Only direct ViewGroup children of android.R.id.content are changed. Setting
            // fitsSystemWindows pads them below the translucent bar, and clipToPadding keeps their
            // drawing out of that strip.
            if (contentView != null) {
                val childCount: Int = contentView.childCount
                if (childCount >= 1) {
                    for (i in 0 until childCount) {
                        val view: View = contentView.getChildAt(i)
                        if (view is ViewGroup) {
                            view.fitsSystemWindows = true
                            view.clipToPadding = true
                        }
                    }
                }
            }
        }
    }
}

/**
 * Builds an ApiService from the Retrofit instance returned by getMopRetrofit; getSecondaryService
 * does the same with getRetrofit.
 */
fun getPrimaryService(): ApiService = RetrofitProvider.getMopRetrofit().create(ApiService::class.java)

/**
 * Takes everything after the first dot of the last path segment. "a/b/c.tar.gz" gives "tar.gz",
 * and "a/b/c" gives "" and so null. Compare getFileSuffix, which keeps only the last dot and
 * includes it.
 */
fun String.getFileExtension(): String? {
    return substringAfterLast("/").substringAfter(".", "").ifBlank { null }
}

/**
 * 获取当前程序包名
 */
fun getPackageName(context: Context): String? {
    // Asks PackageManager about the package name the Context already knows. The result is normally
    // the same string, or null when the lookup throws NameNotFoundException.
    val pm: PackageManager = context.packageManager
    var packageName: String? = null
    try {
        val packageInfo: PackageInfo =
            pm.getPackageInfo(context.packageName, 0)
        packageName = packageInfo.packageName
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
    }
    return packageName
}

fun Context.toastOnUiThread(resId: Int) {
    AsyncRunner.runOnUiThread(this, IntToastTask(resId))
}

/**
 * Returns the manifest versionName, or null if the PackageManager lookup throws. The early return
 * in the catch hands back the still-null value.
 */
fun getVersionName(context: Context): String? {
    var version: String? = null
    version = try {
        val pm: PackageManager = context.packageManager
        val pi: PackageInfo = pm.getPackageInfo(context.packageName, 0)
        pi.versionName
    } catch (e: Exception) {
        e.printStackTrace()
        return version
    }
    return version
}

/**
 * Root of all applet storage: filesDir/finapplet/, always ending in a separator and created when
 * missing, so callers can append names to the string directly.
 */
fun getFinAppletDir(context: Context): String {
    val finAppletDir = context.filesDir.absolutePath + File.separator + "finapplet" + File.separator
    val file = File(finAppletDir)
    if (!file.exists()) {
        file.mkdirs()
    }
    return finAppletDir
}

/**
 * 返回网络类型：wifi、2G、3G、4G、5G
 * 无网络、未连接或无法识别时返回null
 *
 * @param context
 * @return
 */
fun getNetworkType(context: Context): String? {
    // Maps the active network to a label. Connection type 1 gives "wifi". Type 0 is resolved
    // through a fixed table of subtype codes to "2G", "3G", "4G" or "5G". Any other type or
    // subtype, or no connected network, gives null.
    var netWorkType: String? = null
    val manager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val info: NetworkInfo? = manager.activeNetworkInfo
    if (null == info) {
        FinAppTrace.d(
            "NetworkManager",
            "activeNetworkInfo is null"
        )
        return null
    }
    // A network that exists but is neither connected nor connecting is treated the same as having
    // no network.
    if (!(info.isConnectedOrConnecting)) {
        FinAppTrace.d(
            "NetworkManager",
            "activeNetworkInfo is not connected or Connecting"
        )
        return null
    }
    val type = info.type

    FinAppTrace.d("NetworkManager", "activeNetworkInfoType : $type")
    when (type) {
        0 -> {
            val typeStatus = info.subtype
            FinAppTrace.d("NetworkManager", "activeNetworkInfoSubtype : $typeStatus")
            // Subtype codes missing from this table fall to null rather than to a guessed
            // generation.
            netWorkType = when (typeStatus) {
                20 -> "5G"
                1, 2, 4, 7, 11 -> "2G"
                3, 5, 6, 8, 9, 10, 12, 14, 15 -> "3G"
                13 -> "4G"
                else -> null
            }
        }
        1 -> {
            netWorkType = "wifi"
        }
    }
    return netWorkType
}

/**
 * Reads the platform's status_bar_height dimension by name. It returns 0 when the resource id
 * lookup fails, so callers get a zero-height view rather than an exception.
 */
fun Context.getStatusBarHeight(): Int {
    var result = 0
    val resourceId =
        resources
            .getIdentifier(
                "status_bar_height",
                "dimen",
                "android"
            )
    if (resourceId > 0) {
        result = resources.getDimensionPixelSize(resourceId)
    }
    return result
}

/**
 * True for data URLs whose header before "base64," starts with "data:image/" and ends with ";".
 * For "data:image/png;base64,AAAA" the header is "data:image/png;". When "base64," is missing,
 * substringBefore returns the whole string, which then must itself end with ";".
 */
fun String?.isBase64ImageUrl(): Boolean {
    if (isNullOrBlank()) {
        return false
    }
    val urlPrefix = substringBefore("base64,")
    return urlPrefix.startsWith("data:image/") && urlPrefix.endsWith(";")
}

/**
 * Trims every char at or below the space character before testing, so a string of only tabs and
 * newlines counts as blank. A null receiver is false.
 */
fun String?.isNotBlank(): Boolean {
    return this != null && this.trim { it <= ' ' }.isNotEmpty()
}

/**
 * 返回以.html结尾的文件路径，否则返回空串
 */
fun String?.getHtmlPath(): String {
    if (isNullOrBlank()) {
        return ""
    }
    val path = Uri.parse(this).path?.takeIf { it.endsWith(".html") }

    return if (path.isNullOrBlank()) "" else path
}

/**
 * 取出路径并补全.html后缀
 */
fun String?.appendHtmlSuffix(): String {
    if (isNullOrBlank()) {
        return ""
    }
    val uri = Uri.parse(this)
    val path = uri.path
    if (path.isNullOrBlank()) {
        return ""
    }
    return if (!path.endsWith(".html")) {
        "$path.html"
    } else {
        path
    }
}

/**
 * Returns 0 for null, empty or unparseable input. Three-digit "#rgb" is expanded by doubling each
 * digit before parsing, so "#abc" becomes "#aabbcc". All other forms go straight to
 * Color.parseColor.
 */
fun String?.parseColor(): Int {
    val color = this
    var ret = 0
    if (!color.isNullOrEmpty()) {
        // Only the exact length 4 takes the shorthand path, so "#abcd" goes to Color.parseColor
        // and gives 0 if that rejects it.
        if ('#' == color[0] && color.length == 4) {
            val red = color[1].toString() + color[1].toString()
            val green = color[2].toString() + color[2].toString()
            val blue = color[3].toString() + color[3].toString()
            ret = Color.parseColor("#$red$green$blue")
        } else {
            ret = try {
                Color.parseColor(color)
            } catch (e: Exception) {
                0
            }
        }
    }
    return ret
}

/**
 * The comparison is case-sensitive, so "get" counts as having a body.
 */
fun hasRequestBody(method: String): Boolean {
    return method != "GET" && method != "HEAD"
}

/**
 * Returns the payload after ";base64," only when isBase64ImageUrl accepts the string, so the !!
 * cannot meet null here. Any other input gives "".
 */
fun String?.getBase64Content(): String {
    return if (this.isBase64ImageUrl()) {
        this!!.substringAfter(";base64,")
    } else ""
}

/**
 * Resolves the app's display label through its ApplicationInfo. Any exception, including a missing
 * package, yields null.
 */
fun getAppLabel(context: Context): String? {
    val packageName: String = context.packageName
    return try {
        context.packageManager.run {
            getApplicationLabel(getApplicationInfo(packageName, 0)).toString()
        }
    } catch (e: Exception) {
        e.printStackTrace()
        return null
    }
}

fun Context.getScreenHeight(): Int {
    return resources.displayMetrics.heightPixels
}

/**
 * Finds the running process with the given pid among runningAppProcesses. It returns null when the
 * ActivityManager is unavailable, the list is null, or no entry matches.
 */
fun getProcessName(context: Context, pid: Int): String? {
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return null
    return am.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
}

/**
 * Parses two hex characters per byte, case-insensitively. "1F" gives high nibble 1 shl 4 = 16 or
 * low nibble 15, which is 31. An odd trailing character is ignored, because the output size is
 * length / 2.
 */
fun String.hexToBytes(): ByteArray {
    val hex = this.toCharArray()
    val bytes = ByteArray(hex.size / 2)
    for (i in bytes.indices) {
        val high = ("0123456789ABCDEF".indexOf(Character.toUpperCase(hex[i * 2])).toByte().toInt() and 0xff) shl 4
        bytes[i] = (("0123456789ABCDEF".indexOf(Character.toUpperCase(hex[i * 2 + 1])).toByte().toInt() and 0xff) or high).toByte()
    }
    return bytes
}

fun Activity.showStatusBar() {
    val decorView = window.decorView
    decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
}

/**
 * isAvailable is tested on the active network only. Unlike getNetworkType, a network that is
 * available but not connected still counts.
 */
fun isNetworkAvailable(context: Context): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetWork = manager.activeNetworkInfo
    return activeNetWork?.isAvailable ?: false
}

fun Context.toastOnUiThread(message: CharSequence) {
    AsyncRunner.runOnUiThread(this, CharSequenceToastTask(message))
}

/**
 * Last path segment, or null when it is blank, so a path ending in "/" gives null.
 */
fun String.fileName(): String? {
    return substringAfterLast("/").ifBlank { null }
}

/**
 * Returns the extension including its dot, taken from the segment after the last "/".
 * "/x/y.tar.gz" gives ".gz". A path with no "/" at all gives "".
 */
fun getFileSuffix(filePath: String?): String {
    if (filePath.isNullOrEmpty()) {
        return ""
    }
    val separatorUtxPostion = filePath.lastIndexOf("/")
    val fileName = if (separatorUtxPostion != -1) {
        filePath.substring(separatorUtxPostion)
    } else {
        null
    }
    if (fileName.isNullOrEmpty()) {
        return ""
    }
    val lastDot = fileName.lastIndexOf(".")
    return if (lastDot != -1) {
        fileName.substring(lastDot)
    } else {
        ""
    }
}

/**
 * 根据文件头判断图片类型，无法识别时返回空串
 */
fun getImageMimeType(file: String?): String {
    // Reads up to 16 leading bytes into a 24-byte buffer and compares them with fixed signatures
    // in order: JPEG, PNG, BMP, then GIF via isGifHeader. Unread positions stay zero. A file that
    // cannot be opened or read sets buffer to null, and the result is "".
    var buffer: ByteArray? = ByteArray(24)
    var raf: RandomAccessFile? = null
    try {
        raf = RandomAccessFile(file, "r")
        raf.read(buffer, 0, 16)
    } catch (e: Exception) {
        buffer = null
    } finally {
        try {
            raf?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    return when {
        buffer != null && buffer.size > 7 && (buffer[0].toInt() and 0xff) == 255 && (buffer[1].toInt() and 0xff) == 216 -> "image/jpeg"
        buffer != null && buffer.size > 7 && (buffer[0].toInt() and 0xff) == 137 && (buffer[1].toInt() and 0xff) == 80 &&
            (buffer[2].toInt() and 0xff) == 78 && (buffer[3].toInt() and 0xff) == 71 && (buffer[4].toInt() and 0xff) == 13 &&
            (buffer[5].toInt() and 0xff) == 10 && (buffer[6].toInt() and 0xff) == 26 && (buffer[7].toInt() and 0xff) == 10 -> "image/png"
        buffer != null && buffer.size > 7 && (buffer[0].toInt() and 0xff) == 66 && (buffer[1].toInt() and 0xff) == 77 -> "image/bmp"
        buffer.isGifHeader() -> "image/gif"
        else -> ""
    }
}

/**
 * 返回屏幕方向，1：竖屏，2：横屏
 */
fun Context.getScreenOrientation(): Int {
    return resources?.configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT
}

/**
 * True for null and false, so callers can treat a missing flag as not set.
 */
fun Boolean?.isNotTrue(): Boolean = this != true

/**
 * 当前数字的文本是否以number的文本开头
 */
fun <T : Number> T?.containsNumberText(number: T): Boolean = this.toString().startsWith(number.toString())

/**
 * 置换依赖方小程序页面中的“小程序”名称
 */
fun replaceAppletName(text: String, newName: String?): String {
    // A null newName leaves the text unchanged. Otherwise every occurrence of the fixed escaped
    // text is replaced.
    if (newName == null) {
        return text
    }
    return text.replace("\u5c0f\u7a0b\u5e8f", newName)
}

fun Context.getScreenWidth(): Int {
    return resources.displayMetrics.widthPixels
}

/**
 * 获取小程序悬浮窗高度，非悬浮模式时为屏幕高度
 */
fun Context.getFloatWindowHeight(): Int {
    // Uses the float window size only when a floatWindowConfig exists and floatMode is on.
    // Otherwise it uses the full screen size from displayMetrics.
    val config = FinAppState.finAppConfig.uiConfig?.floatWindowConfig
    return if (config != null && config.floatMode) config.height else getScreenHeight()
}

fun String?.valueOrDefault(defaultValue: String): String {
    return if (isNullOrEmpty()) defaultValue else this
}

/**
 * px转dp
 * @param pxValue px值
 * @return 返回dp
 */
fun Context.px2dip(pxValue: Int): Float {
    // Divides by the density without rounding. 300 px at density 3.0 gives 100.0.
    val scale = resources.displayMetrics.density // 屏幕密度因子

    return pxValue / scale
}

/**
 * Sizes the buffer from available() and does a single read. Only the len bytes actually read are
 * encoded, and failures return null after logging.
 */
fun encodeFileToBase64(file: File): String? {
    var inputFile: FileInputStream? = null
    var encodedString: String? = null
    try {
        inputFile = FileInputStream(file)
        val buffer = ByteArray(inputFile.available())
        val len: Int = inputFile.read(buffer)
        encodedString = Base64.encodeToString(buffer, 0, len, Base64.DEFAULT)
    } catch (e: FileNotFoundException) {
        e.printStackTrace()
    } catch (e: IOException) {
        e.printStackTrace()
    } finally {
        try {
            inputFile?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    return encodedString // 返回Base64字符串
}

/**
 * 获取小程序悬浮窗宽度，非悬浮模式时为屏幕宽度
 */
fun Context.getFloatWindowWidth(): Int {
    val config = FinAppState.finAppConfig.uiConfig?.floatWindowConfig
    return if (config != null && config.floatMode) config.width else getScreenWidth()
}

/**
 * Tries three sources in turn, moving on only while the result is null or empty. First it sniffs
 * image headers at the resolved file path, then it asks ContentResolver.getType, then it maps the
 * extension after the last dot in the display name or URI text. The result is lowercased. Any
 * exception is logged and whatever value was reached so far is returned.
 */
fun getMimeType(context: Context?, uri: Uri?): String? {
    var fileType: String? = null
    try {
        fileType = getFileDirFromUri(context!!, uri)
        if (fileType.isNullOrEmpty()) {
            fileType = context.contentResolver.getType(uri!!)
        }
        if (fileType.isNullOrEmpty()) {
            val imgPath = if (uri.toString().startsWith("content://")) getFileNameFromUri(context, uri!!) else uri.toString()
            val index = imgPath!!.lastIndexOf(".")
            val ext = imgPath.substring(index + 1)
            fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
        }
        if (fileType != null) {
            fileType = fileType.lowercase(Locale.getDefault())
        }
    } catch (e: Exception) {
        Log.e("FileUtil", "Failed to open resource input stream", e)
    }
    return fileType
}

fun getUserDataDir(
    context: Context,
    userId: String?,
    appletId: String?,
    version: String?
): File {
    // The folder is appVersionDir/userdata/<getUserDirName()>, created on demand. Different
    // configured users of one applet version therefore get separate data folders.
    val file = File(getAppDir(context, userId, appletId, version), "userdata/" + getUserDirName())
    if (!file.exists() || !file.isDirectory) {
        file.mkdirs()
    }
    return file
}

/**
 * Truncates toward zero, the same as dipToPx. dip2px rounds instead.
 */
fun Context.dp2pixels(dp: Int): Int {
    val scale = resources.displayMetrics.density
    return (scale * dp).toInt()
}

/**
 * Despite the name, returns the image MIME type found by reading the header of the file that
 * getFilePathFromUri resolves. It gives "" for non-images or unreadable paths and null only if an
 * exception escapes.
 */
fun getFileDirFromUri(context: Context, uri: Uri?): String? {
    return try {
        getImageMimeType(getFilePathFromUri(context, uri))
    } catch (e: Exception) {
        Log.e("FileUtil", "getFileType", e)
        null
    }
}

/**
 * Returns -1 for a blank path, a missing path or a directory, so 0 still means an existing empty
 * file.
 */
fun getFileLength(filePath: String?): Long {
    if (filePath != null && filePath.trim { it <= ' ' }.isNotEmpty()) {
        val file = File(filePath)
        if (file.exists() && file.isFile) return file.length()
    }
    return -1L
}

fun getEnvironmentDir(
    context: Context,
    userId: String?,
    appletId: String?
): String {
    // getUserDir concatenates userId as text, so a null userId becomes a folder literally named
    // "null". This folder is not created here; getAppDir and getFrameworkDirByName create what
    // lies below it.
    val userDir: String = getUserDir(context, userId) + "js" + File.separator
    return userDir + "environment-" + appletId + File.separator
}

/**
 * @return source dir [File].
 */
fun getSourceDir(
    context: Context,
    userId: String?,
    appletId: String?,
    version: String?
): File {
    // The source folder lives under the app version folder from getAppDir. Both getAppDir and this
    // function create their folders, so the full chain exists on return.
    val appDir = File(getAppDir(context, userId, appletId, version), "source")
    if (!appDir.exists() || !appDir.isDirectory) {
        appDir.mkdirs()
    }
    return appDir
}

/**
 * @return app dir [File]
 */
fun getAppDir(
    context: Context,
    userId: String?,
    appletId: String?,
    version: String?
): File {
    // Layout: finapplet/<userId>/js/environment-<appletId>/app/<version>. It is created with
    // mkdirs when absent or when something that is not a folder sits there.
    val environmentDir = getEnvironmentDir(context, userId, appletId)
    val appDir =
        File(File(environmentDir + "app" + File.separator), version)
    if (!appDir.exists() || !appDir.isDirectory) {
        appDir.mkdirs()
    }
    return appDir
}

/**
 * Together NEW_TASK, SINGLE_TOP and CLEAR_TOP start from any Context. They reuse an existing
 * instance at the top of the stack and clear anything above an existing instance.
 */
fun Intent.addTaskFlags(): Intent {
    return addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
}

/**
 * Checks the six-byte GIF signature: "GIF8", then '7' or '9', then 'a'. It needs more than 7 bytes
 * even though only 6 are tested.
 */
fun ByteArray?.isGifHeader(): Boolean {
    return this != null &&
        this.size > 7 &&
        this[0] == 'G'.code.toByte() &&
        this[1] == 'I'.code.toByte() &&
        this[2] == 'F'.code.toByte() &&
        this[3] == '8'.code.toByte() &&
        (this[4] == '7'.code.toByte() || this[4] == '9'.code.toByte()) &&
        this[5] == 'a'.code.toByte()
}

/**
 * 用户目录名：没有userId时为finapplet，否则为userId的摘要
 */
fun getUserDirName(): String {
    // The userId from the FinAppState config is hashed with MD5Utils, so raw ids never appear in
    // folder names. A missing id falls back to the fixed "finapplet" name.
    val userId = FinAppState.finAppConfig.userId
    return if (userId.isNullOrEmpty()) "finapplet"
    else MD5Utils.getMD5String(userId)
}

/**
 * Streams in 4 KB chunks and overwrites dstPath. It returns false for empty paths, a missing
 * source or any I/O exception, and both streams are closed whatever the outcome.
 */
fun copyFile(srcPath: String?, dstPath: String?): Boolean {
    if (srcPath.isNullOrEmpty() || dstPath.isNullOrEmpty()) {
        FinAppTrace.e("srcPath and dstPath can not be null")
        return false
    }
    val src = File(srcPath)
    if (!src.exists()) {
        FinAppTrace.e("src file not exists")
        return false
    }
    var fis: FileInputStream? = null
    var fos: FileOutputStream? = null
    return try {
        fis = FileInputStream(src)
        fos = FileOutputStream(File(dstPath))
        var len: Int
        val buf = ByteArray(4096)
        // read returns 0 only for an empty buffer, so the loop ends on -1. Testing >= 0 also
        // writes zero-length chunks harmlessly.
        while (fis.read(buf).also { len = it } >= 0) {
            fos.write(buf, 0, len)
        }
        true
    } catch (e: Exception) {
        Log.d("FileUtil", "copyFile file exception", e)
        false
    } finally {
        closeQuietly(fis, fos)
    }
}

/**
 * Hashes the file in 4 KB chunks and returns lowercase hex through bytesToHexString. It returns
 * null for a path that is not a regular file or when reading fails.
 */
fun getFileMd5(file: File?): String? {
    if (!file!!.isFile) {
        return null
    }
    var digest: MessageDigest
    var `in`: FileInputStream? = null
    val buffer = ByteArray(4096)
    var len: Int
    try {
        digest = MessageDigest.getInstance("MD5")
        `in` = FileInputStream(file)
        while (`in`.read(buffer).also { len = it } >= 0) {
            digest.update(buffer, 0, len)
        }
        return digest.digest().bytesToHexString()
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        closeQuietly(`in`)
    }
    return null
}

/**
 * 先拷贝一份集合，然后遍历拷贝中的各项
 */
fun <T> Collection<T>.copyForEach(onEach: (T) -> Unit) {
    val copy: MutableList<T> = ArrayList(this)
    copy.forEach(onEach)
    copy.clear()
}

/**
 * Reads the current Camera.Parameters, applies the block, and writes them back, because changes to
 * the returned object take effect only on assignment. A null camera is ignored.
 */
fun Camera?.updateCameraParameters(block: Camera.Parameters.() -> Unit) {
    if (this == null) return
    val cameraParameters: Camera.Parameters? = parameters
    cameraParameters?.block()
    parameters = cameraParameters
}

/**
 * Wraps the block in a BlockAdapter and chains it from a Unit input, so callers get an
 * AsyncTaskChain that yields the block's result.
 */
fun <O> createCachedValue(block: () -> O): AsyncTaskChain<Unit, O> = AsyncTaskChain(Unit, BlockAdapter(block))

/**
 * Adds a pending image row to the shared MediaStore collection and returns its URI, or null if the
 * insert fails. The bytes are written later by the caller, as saveFileToGallery does.
 */
@TargetApi(Build.VERSION_CODES.Q)
fun insertImageToGallery(context: Context, name: String, mimeType: String): Uri? {
    val values = ContentValues()
    values.put(MediaStore.Images.Media.DISPLAY_NAME, name)
    values.put(MediaStore.Images.Media.MIME_TYPE, mimeType)
    values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
    return context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
}

/**
 * True for an object with no keys.
 */
fun JSONObject.isJsonEmpty(): Boolean = length() < 1

/**
 * The predicate is evaluated once, at call time, and the same Intent is returned for chaining.
 */
fun Intent.addFlagsIf(flags: Int, predicate: () -> Boolean): Intent {
    if (predicate()) addFlags(flags)
    return this
}

/**
 * Delete a directory and its contents
 * @param path The full path to a certain directory
 */
fun deleteRecursively(path: String?) {
    // Removes files directly and folders depth-first. A folder is deleted only after it is empty,
    // so a child that cannot be deleted leaves its parents in place instead of failing.
    if (path.isNullOrEmpty()) return
    val file = File(path)
    if (!file.exists()) return

    if (file.isFile) {
        file.delete()
        return
    }

    val childFiles = file.listFiles()
    if (childFiles.isNullOrEmpty()) {
        file.delete()
    } else {
        for (childFile: File in childFiles) {
            if (childFile.isFile) childFile.delete()
            else deleteRecursively(childFile.absolutePath)
        }
        if (file.listFiles().isNullOrEmpty()) {
            file.delete()
        }
    }

}

/**
 * Uses == on each vararg element. A null receiver always gives false, even when null is among the
 * arguments.
 */
fun <T> T?.containsElement(vararg ts: T): Boolean {
    return this?.run { ts.any { it == this@run } } ?: false
}

/**
 * Truncates toward zero: 10 dp at density 2.75 gives 27, while dip2px gives 28.
 */
fun Context.dipToPx(dp: Int): Int {
    return (dp * resources.displayMetrics.density).toInt()
}

fun Int?.isNullOrLessThan(value: Int): Boolean = this == null || this < value

fun Context.dipToPx(dp: Float): Int {
    return (dp * resources.displayMetrics.density).toInt()
}

fun Context.dipToPxFloat(dp: Float): Float {
    return dp * resources.displayMetrics.density
}

/**
 * MediaMetadataRetriever.close exists from Q on, and older releases have only release(). Any
 * Throwable is printed so that cleanup never throws.
 */
fun MediaMetadataRetriever.closeRetriever() {
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            close()
        } else {
            release()
        }
    } catch (ex: Throwable) {
        ex.printStackTrace()
    }
}

/**
 * Lowercase two-digit hex per byte, zero-padded: 0x0A gives "0a". Null or empty input gives null,
 * not "".
 */
fun ByteArray?.bytesToHexString(): String? {
    val sb = StringBuilder()
    if (this != null && this.isNotEmpty()) {
        for (b: Byte in this) {
            val hex = Integer.toHexString(b.toInt() and 255)
            if (hex.length < 2) {
                sb.append(0)
            }
            sb.append(hex)
        }
        return sb.toString()
    }
    return null
}

/**
 * Reads the whole file in 4 KB chunks and decodes it as UTF-8, which is the charset Kotlin's
 * String(ByteArray) uses. A null or missing file, or a read error, gives "".
 */
fun File?.readFileText(): String {
    if (this == null || !this.exists()) return ""
    var byteArrayOutputStream: ByteArrayOutputStream? = null
    var inputStream: FileInputStream? = null
    return try {
        byteArrayOutputStream = ByteArrayOutputStream()
        inputStream = FileInputStream(this)
        val buffer = ByteArray(4096)
        var length: Int
        while (inputStream.read(buffer).also { length = it } >= 0) {
            byteArrayOutputStream.write(buffer, 0, length)
        }
        String(byteArrayOutputStream.toByteArray())
    } catch (e: Exception) {
        Log.e("FileUtil", "read file content exception", e)
        ""
    } finally {
        closeQuietly(byteArrayOutputStream, inputStream)
    }
}

/**
 * Null entries are skipped, and an IOException from one close is printed without stopping the rest
 * of the closes.
 */
fun closeQuietly(vararg closeables: Closeable?) {
    closeables.forEach { closeable ->
        try {
            closeable?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}

fun getSecondaryService(): ApiService = RetrofitProvider.getRetrofit().create(ApiService::class.java)

/**
 * NotActivityCheck(context) is the predicate. When it holds, NEW_TASK is added before starting the
 * activity.
 */
fun Intent.startByIntent(context: Context) {
    addFlagsIf(Intent.FLAG_ACTIVITY_NEW_TASK, NotActivityCheck(context))
    context.startActivity(this)
}

/**
 * Video counterpart of insertImageToGallery. It returns the new MediaStore row URI or null.
 */
@TargetApi(Build.VERSION_CODES.Q)
fun insertVideoToGallery(context: Context, name: String, mimeType: String): Uri? {
    val values = ContentValues()
    values.put(MediaStore.Video.Media.DISPLAY_NAME, name)
    values.put(MediaStore.Video.Media.MIME_TYPE, mimeType)
    values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis())
    return context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
}

@SuppressLint("WrongConstant")
fun hideKeyboard(context: Context) {
    // Only an Activity with a focused view is handled. Focus is cleared first, and the keyboard is
    // then hidden using that view's window token.
    if (context is Activity && context.currentFocus != null) {
        try {
            val currentFocus = context.currentFocus!!
            val manager = currentFocus.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            currentFocus.clearFocus()
            manager.hideSoftInputFromWindow(currentFocus.windowToken, 0)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}

/**
 * Parses a FinStoreConfig from JSON and signs with its sdkSecret and cryptType. A malformed JSON
 * string throws from gSon rather than returning.
 */
fun computeSign(finAppStoreConfigJson: String, vararg params: String): String {
    val finStoreConfig = gSon.fromJson(finAppStoreConfigJson, FinStoreConfig::class.java)
    return computeSign(
        sdkSecret = finStoreConfig.sdkSecret,
        encryptionType = finStoreConfig.cryptType,
        params = *params
    )
}

fun Boolean?.isNotFalse() = this != false

@Suppress("UNCHECKED_CAST")
fun <T : Number> T?.orZero(): T = orDefault(0 as T)

fun Float?.orZero(): Float = this ?: 0f

fun Double?.orZero(): Double = this ?: 0.0

/**
 * Shows a short toast immediately and returns it. It must run on a thread with a Looper, unlike
 * toastOnUiThread.
 */
fun Context.toast(message: CharSequence): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply {
    show()
}

fun View.viewDipToPx(dp: Int) = context.dipToPx(dp)

fun View.viewDipToPx(dp: Float) = context.dipToPx(dp)

fun Number.numberToPx(context: Context) = context.dipToPx(toFloat())

/**
 * Casts each element to T without checking. A wrong T fails only when the caller uses an element.
 * A null array gives null, and an empty one gives an empty list.
 */
fun <T> JSONArray?.jsonArrayToList(): List<T>? {
    if (this == null) return null

    val list: MutableList<T> = ArrayList()
    if (this.length() < 1) {
        return list
    }
    for (i in 0 until this.length()) {
        this.get(i)?.let {
            list.add(it as T)
        }
    }
    return list
}

/**
 * Creates the file when needed, then overwrites it with the decoded bytes of this Base64 text.
 * Blank input or path gives null. A decode or write exception is printed, and the File is still
 * returned.
 */
fun String?.saveBase64ToFile(filePath: String?): File? {
    if (this.isNullOrBlank() || filePath.isNullOrBlank()) return null
    var out: FileOutputStream? = null
    var file: File? = null
    try {
        file = File(filePath)
        if(file.exists().not()){
            file.createNewFile()
        }
        val byteArray = Base64.decode(this, Base64.DEFAULT)
        out = FileOutputStream(file)
        out.write(byteArray)
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        closeQuietly(out)
    }
    return file
}

/**
 * Joins params with "&" and appends the secret unless one is already there. For ("a=1","b=2") this
 * gives "a=1&b=2&secret=<sdkSecret>". The text is then hashed, by the SDK core client's license
 * service when encryptionType is "SM" and by MD5 otherwise, and uppercased.
 */
fun computeSign(sdkSecret: String, encryptionType: String, vararg params: String): String {
    var rawParams = params.joinToString("&")
    if (!rawParams.contains("&secret=")) {
        rawParams = "$rawParams&secret=$sdkSecret"
    }
    return when (encryptionType) {
        "SM" -> FinoChatSDKCoreClient.getInstance().finoLicenseService().messageDigest(rawParams)
        else -> MD5Utils.getMD5String(rawParams)
    }.run { uppercase(Locale.getDefault()) }
}

/**
 * Decodes a zip entry name. With UTF-8 requested but the entry's UTF-8 flag clear, it uses Cp437,
 * or the platform default if Cp437 is missing. Otherwise it uses the given charset, or UTF-8 when
 * that is null.
 */
fun bytesToString(buffer: ByteArray, isUTF8: Boolean, charset: Charset?): String {
    return if ((InternalZipConstants.CHARSET_UTF_8 == charset) && !isUTF8) {
        try {
            String(buffer, Charset.forName("Cp437"))
        } catch (ignored: UnsupportedCharsetException) {
            String(buffer)
        }
    } else charset?.run { String(buffer, charset) } ?: String(
            buffer, InternalZipConstants.CHARSET_UTF_8)
}

/**
 * Copies each pair into an extra, choosing the putExtra overload from the runtime type. Branches
 * are tested in order and the first match wins; for example, a String goes to the CharSequence
 * branch. A null value is stored as a null Serializable, and unsupported types throw
 * IllegalArgumentException naming the key.
 */
fun <T> createIntent(ctx: Context, clazz: Class<out T>, vararg params: Pair<String, Any?>): Intent {
    val intent = Intent(ctx, clazz)
    for ((k, o) in params) {
        val v = o
        when (v) {
            null -> {
                intent.putExtra(k, null as Serializable?)
            }
            is Int -> intent.putExtra(k, v)
            is Long -> intent.putExtra(k, v)
            is CharSequence -> intent.putExtra(k, v)
            is String -> intent.putExtra(k, v)
            is Float -> intent.putExtra(k, v)
            is Double -> intent.putExtra(k, v)
            is Char -> intent.putExtra(k, v)
            is Short -> intent.putExtra(k, v)
            is Boolean -> intent.putExtra(k, v)
            is Serializable -> intent.putExtra(k, v)
            is Bundle -> intent.putExtra(k, v)
            is Parcelable -> intent.putExtra(k, v)
            is Array<*> -> when {
                v.isArrayOf<CharSequence>() -> intent.putExtra(k, v as Serializable)
                v.isArrayOf<String>() -> intent.putExtra(k, v as Serializable)
                v.isArrayOf<Parcelable>() -> intent.putExtra(k, v as Serializable)
                else -> throw IllegalArgumentException("Intent extra $k has wrong type ${v.javaClass.name}")
            }
            is IntArray -> intent.putExtra(k, v)
            is LongArray -> intent.putExtra(k, v)
            is FloatArray -> intent.putExtra(k, v)
            is DoubleArray -> intent.putExtra(k, v)
            is CharArray -> intent.putExtra(k, v)
            is ShortArray -> intent.putExtra(k, v)
            is BooleanArray -> intent.putExtra(k, v)
            else -> throw IllegalArgumentException("Intent extra $k has wrong type ${v.javaClass.name}")
        }
    }
    return intent
}

/**
 * Applies the entry's external attributes and its DOS timestamp to the extracted file. Without
 * java.nio.file at runtime, the NoSuchMethodError path sets the time through FileUtils' non-NIO
 * setter instead.
 */
fun FileHeader.applyFileAttributes(file: File) {
    try {
        val targetPath = file.toPath()

        FileUtils.setFileAttributes(targetPath, externalFileAttributes)

        val lastModifiedTime = lastModifiedTime

        // A zero timestamp or a path that no longer exists skips the time update, and a failing
        // update is ignored so that extraction continues.
        if (lastModifiedTime > 0 && Files.exists(targetPath)) {
            try {
                Files.setLastModifiedTime(targetPath,
                        FileTime.fromMillis(zipTimeToMillis(lastModifiedTime)))
            } catch (ignored: Exception) {
            }
        }
    } catch (noSuchMethod: NoSuchMethodError) {
        FileUtils.setFileLastModifiedTimeWithoutNio(file, lastModifiedTime)
    }
}

/**
 * Concatenates the segments in order into one new array. An empty array gives null, and a single
 * element is returned as-is rather than copied. Null elements after the first are skipped.
 */
fun Array<ByteArray?>.mergeSegments(): ByteArray? {
    val count = size
    if (count == 0) {
        return null
    }
    if (count == 1) {
        return this[0]
    }
    var merged: ByteArray? = this[0]
    for (i in 1 until count) {
        val another = this[i] ?: continue
        merged = if (merged != null) {
            val aSize = merged.size
            val bSize = another.size
            val newArray = ByteArray(aSize + bSize)
            System.arraycopy(merged, 0, newArray, 0, aSize)
            System.arraycopy(another, 0, newArray, aSize, bSize)
            newArray
        } else {
            null
        }
    }
    return merged
}

/**
 * For AES entries the header's method is a placeholder, and the real compression method is read
 * from the AES extra data record. A missing record throws.
 */
fun LocalFileHeader.getZipEncryptionMethod(): CompressionMethod {
    val encryptionMethod = compressionMethod
    if (encryptionMethod != CompressionMethod.AES_INTERNAL_ONLY) {
        return encryptionMethod
    }
    return aesExtraDataRecord?.compressionMethod
            ?: throw RuntimeException("AesExtraDataRecord not present in local header for aes encrypted data")
}

/**
 * Rebuilds the still-encoded path plus query without scheme or host. Path "/a/b" with query "x=1"
 * gives "/a/b?x=1".
 */
fun HttpUrl.getUrlString(): String{
    val url = encodedPath
    val query = encodedQuery
    return if (query != null) "$url?$query" else url
}

fun CharSequence?.isFinfileUrl() = this?.startsWith("finfile://") == true

/**
 * Totals compressed sizes, preferring a positive Zip64 value over the header's own field, which
 * cannot hold large sizes.
 */
fun List<FileHeader>.sumZipSizes(): Long {
    var total: Long = 0

    this.forEach { fileHeader ->
        val dataDescriptor: Zip64ExtendedInfo? = fileHeader.zip64ExtendedInfo

        if (dataDescriptor != null && dataDescriptor.compressedSize > 0) {
            total += dataDescriptor.compressedSize
        } else {
            total += fileHeader.compressedSize
        }
    }
    return total
}

/**
 * Resolves the MIME type when the caller gives none, first from the resolver and then from the URL
 * extension. It grants this package read access to the URI and opens the stream. Any failure is
 * logged and gives null.
 */
fun Context.openResourceStream(uri: Uri, mimeTypeIn: String?): ResourceStream? {
    return try {
        var mimeType = mimeTypeIn
        if (mimeType.isNullOrEmpty()) {
            mimeType = this.contentResolver.getType(uri)
            if (mimeType == null) {
                MimeTypeMap.getFileExtensionFromUrl(uri.toString().lowercase(Locale.getDefault()))?.let { ext ->
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
                }
            }
        }
        grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ResourceStream(
            contentResolver.openInputStream(uri),
            mimeType
        )
    } catch (e: Exception) {
        Log.e("ResourceUtils", "Failed to open resource input stream", e)
        null
    }
}

fun File?.deleteFileAndEmptyParents() {
    // Deletes the file, then climbs upward and removes each parent that has become empty. It stops
    // at the first parent that still lists entries.
    val file = this ?: return

    val parentFile = file.parentFile

    file.delete()

    // 父目录已为空时一并删除
    if (parentFile == null) return

    val parentFiles = parentFile.list()

    if (parentFiles != null && parentFiles.isNotEmpty()) return

    parentFile.deleteFileAndEmptyParents()
}

/**
 * The zip format encodes file dates and times as standard DOS date and times.
 */
fun zipTimeToMillis(zipTimeStamp: Long): Long {
    val calendar = Calendar.getInstance()

    val year = ((zipTimeStamp shr 25) and 0x7f).toInt() + 1980
    val month = ((zipTimeStamp shr 21) and 0x0f).toInt() - 1
    val day = ((zipTimeStamp shr 16) and 0x1f).toInt()

    val hour = ((zipTimeStamp shr 11) and 0x1f).toInt()
    val minutes = ((zipTimeStamp shr 5) and 0x3f).toInt()
    val seconds = ((zipTimeStamp shl 1) and 0x3e).toInt()

    calendar.set(year, month, day, hour, minutes, seconds)
    calendar.set(Calendar.MILLISECOND, 0)
    return calendar.time.time + (zipTimeStamp shr 32)
}

@Throws(ZipException::class)
fun findZipEntry(zipModel: ZipModel?, fileName: String?): FileHeader? {
    if (zipModel == null) {
        throw ZipException("zip model is null, cannot determine file header with exact match for fileName: $fileName")
    }

    if (!fileName.isNotBlank()) {
        throw ZipException("file name is null, cannot determine file header with exact match for fileName: $fileName")
    }

    val centralDirectory = zipModel.centralDirectory
            ?: throw ZipException("central directory is null, cannot determine file header with exact match for fileName: $fileName")

    val fileHeaders = centralDirectory.fileHeaders
            ?: throw ZipException("file Headers are null, cannot determine file header with exact match for fileName: $fileName")

    if (fileHeaders.isEmpty()) {
        return null
    }

    for (fileHeader in zipModel.centralDirectory.fileHeaders) {
        if (fileHeader.fileName.isNotBlank()) {
            if (fileName.equals(fileHeader.fileName, ignoreCase = true)) {
                return fileHeader
            }
        }
    }

    return null
}


/**
 * Returns appropriate reader depending on the zip file being split or not
 */
@Throws(FileNotFoundException::class)
fun getZipReader(zipModel: ZipModel): SplitFileInputStream {
    if (zipModel.zipFile.name.endsWith(".zip.001")) {
        return NumberedSplitFileInputStream(zipModel.zipFile)
    }

    return ZipStandardSplitFileInputStream(zipModel.zipFile, zipModel.isSplitArchive, zipModel.endOfCentralDirectoryRecord.numberOfThisDisk)
}

/**
 * XORs every readable byte of the Buffer with xorBuf, repeating the key. k keeps the key position
 * across segment boundaries. The cursor must already be positioned on a segment, because data is
 * dereferenced before the first seek. Each pass then seeks to the start of the next segment, and
 * the loop ends when seek returns -1.
 */
fun Buffer.UnsafeCursor.xorSegmentWith(xorBuf: ByteArray) {
    var k = 0
    val xorBufLen = xorBuf.size
    do {
        val buf = data!!
        var pos = start
        val end = end
        while (pos < end) {
            // With a 4-byte key, the byte at overall position 6 uses key index 2. k always stays
            // in the range 1..xorBufLen.
            val keyIndex = k % xorBufLen
            buf[pos] = (buf[pos].toInt() xor xorBuf[keyIndex].toInt()).toByte()
            pos++
            k = keyIndex + 1
        }
        val offset = offset
        if (offset == buffer!!.size) {
            throw IllegalStateException()
        }
    } while ((if (offset == -1L) seek(0L) else seek(offset + (this.end - start))) != -1)
}

/**
 * Fails through the callback for a blank or missing path. After onStarted it sets the password
 * only for encrypted archives. It extracts each extractors entry, keyed by entry name with the
 * output file name as value, and then the whole archive. Only a ZipException is reported as
 * failure. On success, UnzipProgressHandler is scheduled on the main thread with the progress
 * monitor.
 */
fun unzipFile(zipFilePath: String?, unzipDir: String?, passwd: String?,
              extractors: Map<String, String>?, callback: ZipCallback?) {

    when {
        zipFilePath.isNullOrBlank() -> {
            callback?.onFailure("Zip file path is $zipFilePath")
            return
        }
        !File(zipFilePath).exists() -> {
            callback?.onFailure("Zip file does not exist")
            return
        }
    }

    val zipFile = ZipFile(zipFilePath)

    val progressMonitor = zipFile.progressMonitor

    callback?.onStarted()

    FinAppTrace.d("ZipUtil", "unzipFile onStarted $zipFilePath")

    try {
        if (zipFile.isEncrypted() && null != passwd) {
            FinAppTrace.d("ZipUtil", "unzipFile isEncrypted")
            zipFile.setPassword(passwd.toCharArray())
        }

        extractors?.entries?.forEach {
            with(it) {
                zipFile.extractFile(key, unzipDir, value)
            }
        }

        zipFile.extractAll(unzipDir)
    } catch (e: ZipException) {
        e.printStackTrace()
        callback?.onFailure(e.localizedMessage)
        return
    }

    SchedulerUtil.schedule(UnzipProgressHandler(progressMonitor, callback), null, 600L, 0L, 100L, onMainThread = true)

}

/**
 * @param errorCode Code must be in range [1000,5000).
 * @return 错误码不在范围内或为保留值时返回说明，否则返回`null`
 */
fun getCloseCodeErrorMessage(errorCode: Int): String? {
    if (errorCode < 1000 || errorCode >= 5000) {
        return "Code must be in range [1000,5000): $errorCode"
    }

    return if (errorCode in 1004..1006 || errorCode in 1012..2999) {
        "Code $errorCode is reserved and may not be used."
    } else {
        null
    }
}

/**
 * Makes the status bar transparent with content drawn behind it and a white navigation bar. Light
 * icons and cutout use apply only for a light statusBarMiddleColor on M and later. Below Lollipop
 * it only sets the translucent flag.
 */
fun Activity.setStatusBarTransparent(statusBarMiddleColor: Int) {
    window?.let {
        val decorView = it.decorView
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            it.clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            )
            it.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            it.statusBarColor = Color.TRANSPARENT
            it.navigationBarColor = Color.WHITE
            if (isLightColor(statusBarMiddleColor)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    enableDisplayCutout()
                } else {
                    decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                }
            } else {
                decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            }
        } else {
            it.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }
}

/**
 * Writes a version of sourcePath no larger than maxByteSize to targetPath. It does nothing for bad
 * arguments or a source that is already small enough. It first subsamples by ceil(sqrt(size
 * ratio)), then shrinks by 1% per pass until the written file fits.
 */
fun compressImageToTargetSize(sourcePath: String?, targetPath: String?, targetFormat: Bitmap.CompressFormat?, maxByteSize: Long){
    if (sourcePath.isNullOrBlank() || targetPath.isNullOrBlank()) {
        return
    }
    if (targetFormat == null) {
        return
    }
    if (maxByteSize < 1) {
        return
    }

    val sourceFile: File = File(sourcePath)
    if (sourceFile.exists().not()) {
        return
    }

    val sourceSize = sourceFile.length()

    if (sourceSize < 1) {
        return
    }
    if (sourceSize <= maxByteSize) {
        return
    }

    // Subsampling shrinks both sides, so bytes scale roughly with its square. A 4,000,000-byte
    // source with a 1,000,000 limit gives sqrt(4) = 2, while 5,000,000 gives ceil(2.236) = 3.
    val sampleRate = ceil(sqrt((sourceSize / maxByteSize.toDouble()))).toInt()

    val option = BitmapFactory.Options().apply {
        inJustDecodeBounds = false
        inSampleSize = sampleRate
    }

    var coarseBitmap = BitmapFactory.decodeFile(sourcePath, option)

    val targetFile = File(targetPath)
    saveBitmapToFile(targetFile, coarseBitmap, targetFormat, 100)

    var compressedSize = targetFile.length()
    Log.d("File", "compressImageToTargetSize sample compressed : $compressedSize")

    if (compressedSize <= maxByteSize) {
        return
    }

    val matrix: Matrix = Matrix()
    matrix.setScale(0.99f, 0.99f)

    while (compressedSize > maxByteSize) {
        // Each pass scales the previous bitmap to 99% of its width and height and rewrites
        // targetFile at quality 100.
        coarseBitmap = Bitmap.createBitmap(coarseBitmap, 0, 0, coarseBitmap.width, coarseBitmap.height, matrix, true)
        saveBitmapToFile(targetFile, coarseBitmap, targetFormat, 100)
        compressedSize = targetFile.length()
        Log.d("File", "compressImageToTargetSize fine compressed : $compressedSize")
    }

}


/*
 * Tries to read bs.length bytes from "in". It will not give up if it reads fewer bytes the first time
 * @param bs buffer to be fill with the data from the stream
 * @return The actual number of bytes read; throws IOException if the buffer could not be filled
 */
@Throws(IOException::class)
fun InputStream.readFully(bs: ByteArray): Int {
    // Keeps reading until bs is full. It allows up to 14 extra read calls after the first, stops
    // early at end of stream, and throws IOException if bs is still not full.
    var numReadTotal = this.read(bs)
    val trials = 15
    if (numReadTotal != bs.size) {
        val bufferLength = bs.size
        var off = numReadTotal
        var numRead = 0
        var retry = 1
        while (off < bs.size && numRead != -1 && retry < trials) {
            numRead = this.read(bs, off, bufferLength - off)
            if (numRead > 0) {
                off += numRead
                numReadTotal += numRead
            }
            retry++
        }
        if (numReadTotal != bs.size) {
            throw IOException("Cannot read fully into byte buffer")
        }
    }
    return numReadTotal
}


/**
 * Archive app folder finapplet/<appletId>/archives/app/, created when absent. getAppVersionDir
 * passes a store name here as the appletId.
 */
fun getAppDirByName(context: Context, appletId: String?): File = File(getArchivesDir(context, appletId) + "app" + File.separator).apply {
    if (!exists()) mkdirs()
}

@Throws(IOException::class)
fun InputStream.readUpTo(buffer: ByteArray, offsetIn: Int, lengthIn: Int): Int {
    if (offsetIn < 0) {
        throw IllegalArgumentException("Negative offset")
    }
    if (lengthIn < 0) {
        throw IllegalArgumentException("Negative length")
    }
    if (lengthIn == 0) {
        return 0
    }
    if ((offsetIn + lengthIn) > buffer.size) {
        throw IllegalArgumentException("Length greater than buffer size")
    }
    var totalBytesRead = 0
    while (totalBytesRead != lengthIn) {
        val readBytes = read(buffer, (offsetIn + totalBytesRead), lengthIn - totalBytesRead)
        if (readBytes == -1) {
            // EoF
            return if (totalBytesRead == 0) -1 else totalBytesRead
        }
        totalBytesRead += readBytes
    }
    return totalBytesRead
}

/**
 * From P on, lets the window extend into the cutout along the short edges. Earlier releases have
 * no cutout mode, so they return untouched.
 */
fun Activity.enableDisplayCutout() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        return
    }

    val window = window ?: return

    window.attributes?.let { attributes ->
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
}

/**
 * Hides the status bar with FLAG_FULLSCREEN and lays content out beneath it, with cutout use
 * enabled first so the space is filled.
 */
fun Activity.switchToFullScreen() {
    window?.let {
        val decorView = it.decorView
        enableDisplayCutout()
        it.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }
}

/**
 * Returns the DATA column of the first matching row, or null for no row. A null uri throws inside
 * the try and also ends as null. The cursor is always closed.
 */
fun queryDataPath(context: Context, uri: Uri?, selection: String?, selectionArgs: Array<String>?): String? {
    var path: String? = null
    val projection = arrayOf(MediaStore.Images.Media.DATA)
    var cursor: Cursor? = null
    try {
        // uri为空时查询抛出异常，按查询失败返回null
        cursor = context.contentResolver.query(uri!!, projection, selection, selectionArgs, null)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                path = cursor.getString(columnIndex)
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        cursor?.close()
    }
    return path
}

/**
 * The authority "<packageName>.finapplet.provider" must match a FileProvider declared in the
 * manifest, or getUriForFile throws.
 */
fun Context.getFileUriForProvider(file: File): Uri = FileProvider.getUriForFile(
        this,
        "$packageName.finapplet.provider",
        file
)

/**
 * Prefers the provider's DISPLAY_NAME. If that is empty, it falls back to the last segment of the
 * DATA path. Errors are logged and give null.
 */
fun getFileNameFromUri(context: Context, uri: Uri): String? {
    var name: String? = null
    try {
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                if (name.isNullOrEmpty()) {
                    val dataPath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA))
                    if (dataPath.isNullOrEmpty().not()) {
                        val index = dataPath.lastIndexOf("/")
                        name = dataPath.substring(if (index >= 0) index + 1 else 0)
                    }
                }
            }
        }
    } catch (e: Exception) {
        Log.e("FileUtil", "cursor.getString " + e.message)
    }
    return name
}

/**
 * Uppercase hex, two characters per byte: 0x0A gives "0A". Empty input gives "", unlike
 * bytesToHexString.
 */
fun bytesToUpperHex(bytes: ByteArray): String {
    val hexDigits = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F')
    val chars = CharArray(bytes.size * 2)
    for (i in bytes.indices) {
        val value = bytes[i].toInt() and 0xff
        chars[i * 2] = hexDigits[value ushr 4]
        chars[i * 2 + 1] = hexDigits[value and 0xf]
    }
    return String(chars)
}

/**
 * 根据文件路径获取文件的sha1
 */
fun getFileSha1(file: String): String? {
    // Streams the file in 4 KB chunks into SHA-1 and returns lowercase hex. A missing file or any
    // error gives null.
    var fis: FileInputStream? = null
    return try {
        fis = FileInputStream(file)
        val buffer = ByteArray(1024 * 4)
        var len = 0
        val digest = MessageDigest.getInstance("SHA-1")
        while (len != -1) {
            len = fis.read(buffer)
            if (len > 0) {
                digest.update(buffer, 0, len)
            }
        }
        // 获取sha1的16进制字符
        digest.digest().bytesToHexString()
    } catch (e: Exception) {
        null
    } finally {
        closeQuietly(fis)
    }
}

/**
 * Rounds to the nearest pixel by adding 0.5 before truncating: 10 dp at density 2.75 gives 28.
 */
fun dip2px(context: Context, dpValue: Float): Int {
    val scale = context.resources.displayMetrics.density
    return (dpValue * scale + 0.5f).toInt()
}

@Throws(IOException::class)
fun getFileSize(file: File): Long {
    return if (file.exists()) {
        FileInputStream(file).use { fis ->
            fis.available().toLong()
        }
    } else {
        file.createNewFile()
        FinAppTrace.e("获取文件大小", "文件不存在!")
        0
    }
}

fun getFrameworkDirByName(
    context: Context,
    userId: String?,
    appletId: String?
): File {
    // Framework folder environment-<appletId>/framework under the user's js folder, created when
    // absent.
    val environmentDir = getEnvironmentDir(context, userId, appletId)
    val appDir = File(environmentDir + "framework")
    if (!appDir.exists() || !appDir.isDirectory) {
        appDir.mkdirs()
    }
    return appDir
}

/**
 * Maps an app's store name, id, type, version and md5 to its archive folder through
 * getAppVersionDir.
 */
fun getAppFile(context: Context, appInfo: FinAppInfo): File {
    return getAppVersionDir(
        context,
        appInfo.finStoreConfig.storeName,
        appInfo.appId,
        appInfo.appType,
        appInfo.appVersion,
        appInfo.md5
    )
}

fun getAppVersionDir(
    context: Context,
    storeName: String?,
    appId: String?,
    appType: String?,
    appVersion: String?,
    md5: String?
): File {
    // Nests archives/app/<appId>/<appType>/<appVersion>/<md5>, so each build hash gets its own
    // folder, created on demand.
    val appDirName = getAppDirByName(context, storeName)
    val appIdDir = File(appDirName, appId)
    val appTypeDir = File(appIdDir, appType)
    val appVersionDir = File(appTypeDir, appVersion)
    val md5Dir = File(appVersionDir, md5)
    if (!md5Dir.exists()) {
        md5Dir.mkdirs()
    }
    return md5Dir
}

/**
 * Returns a path string only and does not create the folder.
 */
fun getFrameworkBaseDir(context: Context, appletId: String?) =
    getArchivesDir(context, appletId) + "framework" + File.separator

fun getArchivesDir(context: Context, appletId: String?) =
    getFinAppletDir(context) + appletId + File.separator + "archives" + File.separator

fun getUserDir(context: Context, userId: String?) = getFinAppletDir(context) + userId + File.separator

/**
 * Per-version temp folder under getAppDir, created when absent.
 */
fun getTempDir(
    context: Context,
    userId: String?,
    appletId: String?,
    version: String?
): File {
    val appDir = File(getAppDir(context, userId, appletId, version), "temp")
    if (!appDir.exists() || !appDir.isDirectory) {
        appDir.mkdirs()
    }
    return appDir
}

fun clearTempDir(
    context: Context,
    userId: String?,
    appletId: String?,
    version: String?
) {
    // Deletes only the direct entries. File.delete leaves non-empty subfolders in place, and a
    // null listing is ignored.
    val files = getTempDir(context, userId, appletId, version).listFiles()
    if (files != null && files.isNotEmpty()) {
        for (file in files) {
            file.delete()
        }
    }
}

/**
 * 按alpha把ARGB颜色调暗，结果颜色不透明
 *
 * @param color ARGB格式化整数类型的颜色
 * @param alpha 取值：0～255，0时原样返回颜色，越大颜色越暗
 * @return 调整后的颜色
 */
fun blendColorAlpha(color: Int, alpha: Int): Int {
    // Each RGB channel is multiplied by f = 1 - alpha/255 and rounded, and alpha is forced to
    // 0xFF. For 0xFF808080 with alpha 128, f is about 0.498, and 128 × 0.498 + 0.5 truncates to
    // 64, giving 0xFF404040.
    if (alpha == 0) {
        return color
    }
    val f = 1.0f - alpha / 255.0f
    return ((color and 0xFF) * f + 0.5).toInt() or
        ((((color shr 16 and 0xFF) * f + 0.5).toInt() shl 16) or 0xFF000000.toInt() or
            (((color shr 8 and 0xFF) * f + 0.5).toInt() shl 8))
}

fun <T : Number> T?.orDefault(number: T): T = this ?: number

/**
 * Returns whether the bit in the given byte is set
 *
 * @param theByte the byte to check
 * @param bit     the bit to check
 * @return true | false
 */
fun isBitSet(theByte: Byte, bit: Int) =
    (theByte.toLong() and (1L shl bit)) != 0L

/**
 * 判断颜色是否亮色
 *
 * @return true 亮色；false 暗色
 */
fun isLightColor(color: Int): Boolean {
    // Darkness is 1 minus the weighted brightness (0.299 R, 0.587 G, 0.114 B) over 255, and below
    // 0.5 counts as light. White gives 0 (light), black gives 1 (dark), and grey 128 gives about
    // 0.498 (light).
    val flag = 1.0 - (Color.blue(color) * 0.114 + (Color.green(color) * 0.587 +
        Color.red(color) * 0.299)) / 255 < 0.5
    return flag
}

/**
 * 打开EditText的软键盘
 */
@SuppressLint("WrongConstant")
fun showKeyboard(et: EditText) {
    // The EditText is made focusable and focused before the request, because showSoftInput acts
    // only on the view that has focus.
    et.isFocusable = true
    et.isFocusableInTouchMode = true
    et.requestFocus()
    val inputManager = et.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputManager.showSoftInput(et, 0)
}

/**
 * 按maxSize把字节数组切分成多段
 */
fun ByteArray.splitSegments(maxSize: Int): Array<ByteArray> {
    // Cuts the array into ceil(size / maxSize) copies, with only the last one shorter. Size 10
    // with maxSize 4 gives ranges [0,4), [4,8) and [8,10).
    var byteList = arrayOf<ByteArray>()
    val bLen = size
    val part = ceil(bLen.toDouble() / maxSize).toInt()
    for (i in 0 until part) {
        var endIndex = (i + 1) * maxSize
        if (endIndex > bLen) endIndex = bLen
        byteList += copyOfRange(i * maxSize, endIndex)
    }
    return byteList
}

fun File.getFileUriString(): String = Uri.fromFile(this).toString()

/**
 * Writes this stream to saveDir, replacing any file of that name, and closes this stream. Without
 * finalName, the name is "file<millis>" plus an extension from MimeTypeMap, or else the MIME
 * subtype. Read errors are logged and the path is still returned; errors opening the file give
 * null.
 */
fun InputStream.saveMediaStream(
    saveDir: String?,
    finalName: String?,
    mimeType: String?
): String? {
    var fileName = finalName
    if (fileName == null) {
        fileName = "file" + System.currentTimeMillis()
        if (mimeType != null) {
            var ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
            if (ext == null) {
                val index = mimeType.lastIndexOf("/")
                if (index >= 0) {
                    ext = mimeType.substring(index + 1)
                }
            }

            if (ext.isNullOrEmpty().not()) {
                fileName = "$fileName.$ext"
            }

        }
    }
    return try {
        val file = File(saveDir, fileName!!)
        if (file.exists()) {
            file.delete()
        }
        val fos = FileOutputStream(file.path)

        fos.use {
            try {
                val buf = ByteArray(32768)
                var len = read(buf)
                while (len != -1) {
                    it.write(buf, 0, len)
                    len = read(buf)
                }
            } catch (e: Exception) {
                Log.e("FileUtil", "saveMedia failed ${e.message}", e)
            }

            it.flush()
            it.close()
        }
        close()
        file.absolutePath
    } catch (e: Exception) {
        Log.e("FileUtil", "saveMedia failed ${e.message}" , e)
        null
    }
}

/**
 * Turns document, content and file URIs into a file-system path. External-storage documents map
 * the id "<volume>:<rest>" to the primary storage root or /storage/<volume>/. Downloads and media
 * documents are resolved through queryDataPath. Unknown authorities or schemes give null.
 */
fun getFilePathFromUri(context: Context, uri: Uri?): String? {
    if (uri == null) {
        return null
    }
    val scheme = uri.scheme
    if (DocumentsContract.isDocumentUri(context, uri)) {
        if ("com.android.externalstorage.documents" == uri.authority) {
            val stringArray = DocumentsContract.getDocumentId(uri).split(":")
            val type = stringArray[0]
            return if ("primary".equals(type, ignoreCase = true)) Environment.getExternalStorageDirectory().absolutePath + "/" + stringArray[1]
            else "/storage/$type/${stringArray[1]}"
        } else if ("com.android.providers.downloads.documents" == uri.authority) {
            val documentId: String? = DocumentsContract.getDocumentId(uri)
            if (documentId == null) {
                return queryDataPath(context, uri, null, null)
            }
            // "raw:" ids already carry the path, so the prefix is stripped. "msf:" ids have no
            // usable path and are copied into the cache instead.
            if (documentId.startsWith("raw:")) {
                return documentId.replaceFirst("raw:", "")
            }
            if (documentId.startsWith("msf:")) {
                return copyMsfDocument(context, uri, documentId)
            }
            var reuri: Uri = uri
            // A numeric id is rebuilt as a public_downloads URI before the query. A non-numeric id
            // is logged and the original URI is queried.
            try {
                val id = documentId.toLong()
                reuri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), id)
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
            return queryDataPath(context, reuri, null, null)
        } else if ("com.android.providers.media.documents" == uri.authority) {
            val stringArray = DocumentsContract.getDocumentId(uri).split(":")
            val type = stringArray[0]
            var reuri: Uri? = null
            // An unrecognised media type leaves reuri null, and queryDataPath then returns null.
            when (type) {
                "image" -> reuri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                "video" -> reuri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                "audio" -> reuri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            }
            return queryDataPath(context, reuri, "_id=?", arrayOf(stringArray[1]))
        }
    } else {
        if ("content".equals(scheme, ignoreCase = true)) return queryDataPath(context, uri, null, null)
        if ("file".equals(scheme, ignoreCase = true)) return uri.path
    }
    return null
}

@SuppressLint("Recycle")
private fun copyMsfDocument(context: Context, uri0: Uri, documentId: String): String? {
    val file = File(
            context.cacheDir,
            "finapplet_${documentId.replaceFirst(":", "_")}.${context.contentResolver.getType(uri0)!!.split("/")[1]}"
    )
    if (!isFileInsideDir(context.cacheDir, file)) return null
    if (file.exists() && file.length() > 0) return file.absolutePath
    var ips: InputStream? = null
    var os: OutputStream? = null
    try {
        ips = context.contentResolver.openInputStream(uri0) ?: return null
        os = FileOutputStream(file)
        val buffer = ByteArray(1024 * 4)
        var readLen = 0
        while (ips.read(buffer).also { readLen = it } != -1) {
            os.write(buffer, 0, readLen)
        }
        os.flush()
        return file.absolutePath
    } catch (e: IOException) {
        e.printStackTrace()
        return null
    } finally {
        closeQuietly(ips, os)
    }
}

/**
 * True only when file's canonical path starts with dir's canonical path plus a separator, so dir
 * itself and sibling names that merely share a prefix are rejected.
 */
private fun isFileInsideDir(dir: File, file: File): Boolean {
    return try {
        file.canonicalPath.startsWith(dir.canonicalPath + File.separator)
    } catch (e: IOException) {
        false
    }
}

/**
 * On Q and later it inserts a MediaStore row chosen by MIME prefix (image, video, or Downloads for
 * other types) and copies src into it through a file descriptor. Before Q it copies into
 * dstDir/displayNameIn. The result reports only which branch ran and whether dstDir existed, not
 * whether the copy succeeded.
 */
fun saveFileToGallery(
    context: Context, src: File, dstDir: File?,
    displayNameIn: String, mimeTypeIn: String
): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val saveUri: Uri? = when {
            mimeTypeIn.startsWith("image/") -> insertImageToGallery(context, displayNameIn, mimeTypeIn)
            mimeTypeIn.startsWith("video/") -> insertVideoToGallery(context, displayNameIn, mimeTypeIn)
            else -> {
                ContentValues().let { values ->
                    values.put(MediaStore.Downloads.DISPLAY_NAME, displayNameIn)
                    values.put(MediaStore.Downloads.MIME_TYPE, mimeTypeIn)
                    values.put(MediaStore.Downloads.DATE_TAKEN, System.currentTimeMillis())
                    context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                }
            }
        }

        val resolver = context.applicationContext.contentResolver

        saveUri?.let { uri ->
            var pfd: ParcelFileDescriptor? = null
            var fis: FileInputStream? = null
            var fos: FileOutputStream? = null
            try {
                pfd = resolver.openFileDescriptor(uri, "w") ?: return true
                fis = FileInputStream(src)
                fos = FileOutputStream(pfd.fileDescriptor)
                val buf = ByteArray(1024 * 10)
                var length: Int
                while (fis.read(buf).also { length = it } != -1) {
                    fos.write(buf, 0, length)
                }
                fos.flush()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                closeQuietly(fos, fis, pfd)
            }
        }
        return true
    } else {
        if (dstDir != null && dstDir.exists() && dstDir.isDirectory) {
            copyFile(src.absolutePath, dstDir.absolutePath + File.separator + displayNameIn)
            return true
        }

        return false
    }
}

/**
 * Copies the whole stream to dstPath and closes the stream passed in as well as the output, so
 * callers must not reuse it. A null stream or empty path returns false.
 */
fun copyStreamToFile(inputStream: InputStream?, dstPath: String?): Boolean {
    if (inputStream == null) return false
    if (dstPath.isNullOrEmpty()) {
        FinAppTrace.e("dstPath can not be null")
        return false
    }
    var fos: FileOutputStream? = null
    return try {
        fos = FileOutputStream(File(dstPath))
        var len: Int
        val buf = ByteArray(4096)
        while (inputStream.read(buf).also { len = it } >= 0) {
            fos.write(buf, 0, len)
        }
        true
    } catch (e: Exception) {
        Log.d("FileUtil", "copyFile file exception", e)
        false
    } finally {
        closeQuietly(inputStream, fos)
    }
}

/**
 * Targets the public DCIM/Camera folder, creating it and an empty file. An IOException is printed
 * and the File is returned anyway.
 */
fun createCameraFile(desFileName: String): File {
    val file = File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath + "/Camera", desFileName
    )
    try {
        val dir = file.parentFile
        if (!dir.exists() || !dir.isDirectory) {
            dir.mkdirs()
        }
        file.createNewFile()
    } catch (e: IOException) {
        e.printStackTrace()
    }
    return file
}

/**
 * Creates the parent folder, or deletes an existing target, before compressing. Returns false for
 * a null file or bitmap or an I/O failure.
 */
fun saveBitmapToFile(file: File?, bitmap: Bitmap?, type: Bitmap.CompressFormat, quality: Int): Boolean {
    if (file == null || bitmap == null) {
        return false
    }

    var os: FileOutputStream? = null
    val dir = file.parentFile
    if (!dir.exists()) {
        dir.mkdirs()
    } else {
        if (file.exists()) {
            file.delete()
        }
    }

    return try {
        os = FileOutputStream(file)
        bitmap.compress(type, quality, os)
        os.flush()
        true
    } catch (e: IOException) {
        e.printStackTrace()
        false
    } finally {
        if (os != null) {
            try {
                os.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}

/**
 * Decodes with the given options, or returns null for a null or missing file.
 */
fun File?.decodeBitmapFile(options: BitmapFactory.Options?): Bitmap? {
    return if (this != null && this.exists()) {
        BitmapFactory.decodeFile(this.absolutePath, options)
    } else {
        null
    }
}
