/*
 * Routes the single bridge event invokeMiniProgramAPI to a handler chosen by the "name" field in
 * its parameters. Page-navigation names are rewritten into .html URLs and passed to the activity.
 * File, image, navigation and storage requests are repacked and handed to module handlers, most of
 * which are created lazily on first use. Any name not handled here goes to the delegate plugin
 * that declared it, through an ErrMsgCallback wrapper. That fallback works only after apis() has
 * run, because apis() is the only place apisByName is filled.
 */
package app.api.inner

import android.content.Intent
import android.net.Uri
import app.api.check.ApiHandlerBase
import app.api.check.ApiTag
import app.api.check.ApiManager2
import api.download.FileDownloader
import app.file.FileModuleHandler
import app.media.ImageModuleHandler
import app.api.system.AppletNavigateModuleHandler
import app.api.storage.StorageModuleHandler
import app.page.view.htmlweb.HtmlWebLayout
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONException
import org.json.JSONObject

class InnerApi(
  val activity: FinAppHomeActivity,
  val delegatePlugins: List<IApi>,
  apiListener: ApiTag
): ApiHandlerBase(activity){

    /**
     * Created eagerly with this instance as its owner. It serves only openDocument.
     */
    val documentApi: FileModuleHandler =
            FileModuleHandler(activity, this, apiListener)
    /**
     * Serves downloadFile. It receives the outer event name rather than the inner name.
     */
    val helper: FileDownloader = FileDownloader(activity, apiListener)

    /**
     * Built on first use by chooseImage or getLocalImgData. It is also built by onActivityResult
     * for request codes 1 and 2, even if neither image call has run yet.
     */
    val imageModuleHandler by lazy { ImageModuleHandler(
            activity,
            apiListener)
    }
    val appletNavigateModuleHandler by lazy {
        AppletNavigateModuleHandler(
                activity,
                apiListener
        )
    }
    val storageModuleHandler by lazy { StorageModuleHandler(activity, this, apiListener) }

    /**
     * Maps each plugin API name to the plugin that declared it. If two plugins declare the same
     * name, the later one in delegatePlugins wins, because putAll overwrites earlier entries.
     */
    val apisByName = mutableMapOf<String, IApi>()


    /**
     * @hidden
     */
    override fun apis(): Array<String> {
        // Pairs every name from each plugin's apis() with that plugin and merges the pairs into
        // the map. Calling apis() again overwrites entries with the same values.
        apisByName.putAll(delegatePlugins.flatMap { delegatePlugin -> delegatePlugin.apis().map { it to delegatePlugin } })

        // Only this one event is registered with the caller. Plugin names are reached by
        // dispatching through it, not by registering them directly.
        return arrayOf(KEY_INVOKE_MINI_PROGRAM_API)
    }

    /**
     * @hidden
     */
    override fun invokeSync(event: String, param: JSONObject): String? {
        // No synchronous calls are supported: every event yields null.
        return null
    }

    /**
     * @hidden
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Any other event returns without calling the callback at all.
        if (event != "invokeMiniProgramAPI") {
            return
        }

        dispatchMiniProgramApi(event, param, callback)
    }

    /**
     * Compares the inner name against each supported name in turn. The first match handles the
     * request and returns. A name with no match and no plugin entry fails.
     */
    fun dispatchMiniProgramApi(event: String, param: JSONObject, callback: ICallback) {
        // An empty parameter object fails before any name is read.
        if (param.length() < 1) {
            callback.onFail()
            return
        }

        // optString yields an empty string for a missing key, so the blank check also rejects an
        // absent name.
        val innerName = param.optString(KEY_INNER_NAME)
        if (innerName.isNullOrBlank()) {
            callback.onFail()
            return
        }

        //导航跳转之页面
        if (innerName == "navigateTo") {
            // Each navigation name is passed through unchanged as the event name for
            // navigateToPage.
            navigateToPage("navigateTo", param, callback)
            return
        }

        if (innerName == "navigateBack") {
            navigateToPage("navigateBack", param, callback)
            return
        }

        if (innerName == "redirectTo") {
            navigateToPage("redirectTo", param, callback)
            return
        }

        if (innerName == "switchTab") {
            navigateToPage("switchTab", param, callback)
            return
        }

        if (innerName == "reLaunch") {
            navigateToPage("reLaunch", param, callback)
            return
        }

        //获取如何执行的环境
        if (innerName == "getEnv") {
            try {
                // getEnv always reports miniprogram true. It fails only if building the JSON
                // throws.
                val nObj = JSONObject()
                        .put("miniprogram", true)
                callback.onSuccess(nObj)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                callback.onFail()
            }
            return
        }

        //传递消息至service
        if (innerName == "postMessage") {
            // The page id comes from the HtmlWebLayout behind the callback. It falls back to 0
            // when the callback is not an ApiManager2.ApiCallback or its bridge is not an
            // HtmlWebLayout.
            val webLayout = (callback as? ApiManager2.ApiCallback)?.bridge as? HtmlWebLayout
            val pageViewId = webLayout?.getPageViewId() ?: 0

            // optString turns a JSON object arg into its JSON text, so both objects and plain
            // strings reach the parse below as strings.
            val postMsgStr = param.optString(KEY_ARG)

            //参数可能是JSON对象, 也可能是普通字符串, 需要兼容处理
            val postMsgMap = try {
                JSONObject(postMsgStr)
            } catch (e: org.json.JSONException) {
                e.printStackTrace()
                null
            }

            // Text that parses as a JSON object is sent as is. Any other text is quoted into a
            // JSON string literal first, so the service always receives valid JSON: hello becomes
            // "hello" with quotes.
            activity.notifyServiceSubscribeHandler(
                    KEY_MESSAGE,
                    if (postMsgMap == null) JSONObject.quote(postMsgStr) else postMsgStr,
                    pageViewId
            )
            callback.onSuccess(null)
            return
        }

        //获取当前小程序信息
        if (innerName == "getAppletInfo") {
            // Null fields in the app info, and a missing current page, become empty strings rather
            // than being left out.
            val mFinAppInfo: FinAppInfo = activity.mFinAppInfo
            try {
                val result = JSONObject()
                        .put("appId", mFinAppInfo.appId.orEmpty())
                        .put("appTitle", mFinAppInfo.appTitle.orEmpty())
                        .put("appAvatar", mFinAppInfo.appAvatar.orEmpty())
                        .put("appDescription", mFinAppInfo.appDescription.orEmpty())
                        .put("appThumbnail", mFinAppInfo.appThumbnail.orEmpty())
                        .put("userId", mFinAppInfo.userId.orEmpty())
                        .put("path", activity.currentPage?.pagePath.orEmpty())

                callback.onSuccess(result)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                callback.onFail()
            }
            return
        }
        /*下载文件*/
        if (innerName == "downloadFile") {
            // Only url and header are forwarded. header is read with optString, so an object
            // header is passed on as its JSON text.
            val arg = param.optJSONObject("arg")
            if(arg == null) callback.onFail();
            else {
                try {
                    val nParams = JSONObject()
                    nParams.put("url", arg.optString("url"))
                    nParams.put("header", arg.optString("header"))
                    helper.download(event, nParams, callback)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    callback.onFail()
                }
            }
            return
        }

        /*打开文件 */
        if (innerName == "openDocument") {
            // Only filePath and fileType are forwarded; absent values become empty strings.
            val arg = param.optJSONObject("arg")
            if(arg == null) callback.onFail()
            else {
                try {
                    val nParams = JSONObject()
                    nParams.put("filePath", arg.optString("filePath"))
                    nParams.put("fileType", arg.optString("fileType"))
                    documentApi.accessFile(nParams, callback)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    callback.onFail()
                }
            }
            return
        }

        /***选择图片*/
        if (innerName == "chooseImage") {
            FinAppTrace.d(TAG, "chooseImage param=$param")
            // A missing count becomes 0 through optInt. Missing sizeType or sourceType arrays are
            // null, and putting null removes the key, so they are left out of nParams.
            val arg = param.optJSONObject("arg")
            if(arg == null){
                callback.onFail()
            }
            else {
                try {
                    val nParams = JSONObject()
                    nParams.put("count", arg.optInt("count"))
                    nParams.put("sizeType", arg.optJSONArray("sizeType"))
                    nParams.put("sourceType", arg.optJSONArray("sourceType"))
                    imageModuleHandler.showSourceSheet(KEY_INVOKE_MINI_PROGRAM_API, nParams, callback)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    callback.onFail()
                }
            }
            return
        }

        /*获取图片信息*/
        if (innerName == "getLocalImgData") {
            val arg = param.optJSONObject("arg")
            if(arg == null) {
                callback.onFail()
            }
            else {
                try {
                    val nParams = JSONObject()
                    // Only path is forwarded to the handler that reads the image as Base64.
                    nParams.put("path", arg.optString("path"))
                    imageModuleHandler.getImageBase64(nParams, callback)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    callback.onFail()
                }
            }
            return
        }

        if (innerName == "close" || innerName == "exitMiniProgram") {
            FinAppTrace.e("invoke mini-close")
            // The task is sent to the background rather than finished, and success is reported
            // straight afterwards.
            activity.moveTaskToBack(true)
            callback.onSuccess(null)
            return
        }


        if (innerName == "navigateToMiniProgram") {
            val arg = param.optJSONObject("arg")
            if(arg == null) {
                callback.onFail()
            }
            else {
                try {
                    // arg is only checked for presence here; the whole param object is forwarded.
                    appletNavigateModuleHandler.navigateToMiniProgram(param, callback)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    callback.onFail()
                }
            }
            return
        }

        if (innerName == "navigateBackMiniProgram") {
            val arg = param.optJSONObject("arg")
            if(arg == null) {
                callback.onFail()
            }
            else {
                try {
                    appletNavigateModuleHandler.navigateBackMiniProgram(param, callback)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    callback.onFail()
                }
            }
            return
        }

        if (innerName == "canGoBack") {
            // Reflects history inside the current page's web layout. It is false when there is no
            // current page.
            val canGoBack = activity.currentPage?.hasHtmlWebLayoutHistory() ?: false
            val canGoBackObj = JSONObject()
            canGoBackObj.put("canGoBack", canGoBack)
            callback.onSuccess(canGoBackObj)
            return
        }

        if (innerName == "canNavigateBack") {
            // Unlike canGoBack, this asks the activity about its own page stack.
            val canNavigateBack = activity.canPageGoBack()
            val canNavigateBackObj = JSONObject()
            canNavigateBackObj.put("canNavigateBack", canNavigateBack)
            callback.onSuccess(canNavigateBackObj)
            return
        }

        if (innerName == "setNavigationBarTitle") {
            // The whole param object is forwarded as text. The Boolean returned by onPageEvent
            // decides between success and failure.
            if(activity.onPageEvent("setNavigationBarTitle", param.toString())){
                callback.onSuccess(null)
            }
            else{
                callback.onFail()
            }
            return
        }

        if (innerName == "setStorage") {
            val arg = param.optJSONObject("arg")
            if(arg == null) callback.onFail()
            else storageModuleHandler.setStorage(KEY_INVOKE_MINI_PROGRAM_API, arg, callback)
            return
        }

        if (innerName == "getStorageInfo") {
            storageModuleHandler.getStorageInfo(KEY_INVOKE_MINI_PROGRAM_API, callback)
            return
        }

        if (innerName == "getStorage") {
            val arg = param.optJSONObject("arg")
            if(arg == null) callback.onFail()
            else storageModuleHandler.getStorage(KEY_INVOKE_MINI_PROGRAM_API, arg, callback)
            return
        }

        if (innerName == "removeStorage") {
            val arg = param.optJSONObject("arg")
            if(arg == null) callback.onFail()
            else storageModuleHandler.removeStorage(KEY_INVOKE_MINI_PROGRAM_API, arg, callback)
            return
        }

        if (innerName == "clearStorage") {
            storageModuleHandler.clearStorage(KEY_INVOKE_MINI_PROGRAM_API, callback)
            return
        }



        // Plugins receive the inner name as the event, the full param object, and a callback that
        // rewrites errMsg.
        if (apisByName.keys.contains(innerName)) {
            val api = apisByName[innerName]
            api?.invoke(innerName, param, ErrMsgCallback(callback, innerName))
            return
        }

        // Reached only when the name matches neither a built-in branch nor a plugin entry.
        callback.onFail()

    }



    /**
     * Sends a navigation request to the activity. For every event except navigateBack, it first
     * rewrites arg.url so its path ends in .html while keeping any query. Example:
     * "/pages/index?id=1" gives path "pages/index" and rest "?id=1", so the new url is
     * "pages/index.html?id=1". A missing arg, or a url or path that is blank, fails the request.
     */
    fun navigateToPage(event: String, param: JSONObject, callback: ICallback) {
        val arg = param.optJSONObject("arg")
        if (arg == null) {
            callback.onFail()
            return
        }

        /*重新处理url*/
        if (event != "navigateBack") {
            val path = arg.optString("url")
            FinAppTrace.d(TAG, "onPageEvent url : $path")
            if (path.isNullOrBlank()) {
                callback.onFail()
                return
            }
            // The leading slash is stripped so the URL parses as a relative path.
            val uri = Uri.parse(path.removePrefix("/"))

            val basePath = uri.path
            FinAppTrace.d(TAG, "onPageEvent path : $basePath")
            if (basePath.isNullOrBlank()) {
                callback.onFail()
                return
            }
            // rest is whatever follows the path in the original string, such as the query or
            // fragment. It is appended after the .html suffix.
            val rest = path.removePrefix("/").removePrefix(basePath)
            FinAppTrace.d(TAG, "onPageEvent rest : $rest")
            val tookPath = (if (!basePath.endsWith(".html")) basePath + ".html" else basePath) + rest
            try {
                // If the put fails, the error is only logged and the original url is sent.
                arg.put("url", tookPath)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // navigateBack reaches this point with its arg unchanged.
        activity.handleWebPageEvent(callback, event, arg.toString())
    }

    /**
     * @hidden
     */
    override fun onCreate() {
        // Lifecycle calls are forwarded to each plugin in list order. The same holds for the
        // overrides below.
        delegatePlugins.forEach {
            it.onCreate()
        }
    }

    /**
     * @hidden
     */
    override fun onDestroy() {
        delegatePlugins.forEach {
            it.onDestroy()
        }
    }

    /**
     * @hidden
     */
    override fun onResume() {
        delegatePlugins.forEach {
            it.onResume()
        }
    }

    /**
     * @hidden
     */
    override fun onPause() {
        delegatePlugins.forEach {
            it.onPause()
        }
    }

    /**
     * @hidden
     */
    override fun onNewIntent(intent: Intent?) {
        delegatePlugins.forEach {
            it.onNewIntent(intent)
        }
    }

    /**
     * @hidden
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        //图片模块的请求码
        if (requestCode == 1 || requestCode == 2) {
            // Results for codes 1 and 2 go to the image handler, which is created here if it does
            // not exist yet.
            imageModuleHandler.onActivityResult(requestCode, resultCode, data, callback)
        }
        // Every plugin also receives every result, including codes 1 and 2.
        delegatePlugins.forEach { it.onActivityResult(requestCode, resultCode, data, callback) }
    }

    /**
     * Wraps a plugin's callback so that each success, failure and cancel result carries an errMsg
     * naming invokeMiniProgramAPI instead of the plugin's own API name.
     */
    class ErrMsgCallback(val callback: ICallback, val apiName: String) : ICallback {

        /**
         * When errMsg is absent, it is set to "invokeMiniProgramAPI:" plus the status. When it is
         * present, every occurrence of apiName is replaced, so "scanCode:fail x" from a scanCode
         * plugin becomes "invokeMiniProgramAPI:fail x". The plugin's own object is modified in
         * place. A JSONException is only logged, and the object is returned as is.
         */
        fun assembleResult(result: JSONObject?, apiName: String, okStatus: String): JSONObject {
            //插件API回调的JSONObject为null时, 创建新的结果对象
            val nResult = result ?: JSONObject()
            try {
                if (!nResult.has(KEY_ERR_MSG)) {
                    val jsonStr = String.format("%s:%s", KEY_INVOKE_MINI_PROGRAM_API, okStatus)
                    nResult.put(KEY_ERR_MSG, jsonStr)
                } else {
                    val errMsg = nResult.getString(KEY_ERR_MSG)
                    nResult.put(KEY_ERR_MSG, errMsg.replace(apiName, KEY_INVOKE_MINI_PROGRAM_API))
                }
            } catch (e: JSONException) {
                FinAppTrace.e("Api", "assemble result exception!")
            }
            return nResult
        }

        public override fun onCancel() {
            // The no-argument variants route through the result variants so that they also deliver
            // an errMsg.
            onCancel(null)
        }

        public override fun onFail() {
            onFail(null)
        }

        public override fun onSuccess(result: JSONObject?) {
            callback.onSuccess(assembleResult(result, apiName, "ok"))
        }

        public override fun startActivity(intent: Intent?) {
            // Activity launches pass straight to the wrapped callback without any change.
            callback.startActivity(intent)
        }

        override fun startActivityForResult(intent: Intent?, requestCode: Int) {
            callback.startActivityForResult(intent, requestCode)
        }

        override fun onCancel(result: JSONObject?) {
            callback.onCancel(assembleResult(result, apiName, "cancel"))
        }

        override fun onFail(result: JSONObject?) {
            callback.onFail(assembleResult(result, apiName, "fail"))
        }
    }

    companion object {
        private const val TAG = "InnerApi"
        private const val KEY_INVOKE_MINI_PROGRAM_API = "invokeMiniProgramAPI"
        private const val KEY_INNER_NAME = "name"
        private const val KEY_ARG = "arg"
        private const val KEY_MESSAGE = "onBindMessage"
        private const val KEY_ERR_MSG = "errMsg"
    }

}
