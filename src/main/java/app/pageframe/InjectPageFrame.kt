/*
 * Injects two script tags into the head of the service view's page: one for pageframe.js and one
 * named after the package. Each file is prepared first if missing, then preloading is turned on
 * and every page web view is preloaded. The class is itself a (Context) -> Unit, so invoking it
 * runs the whole injection.
 */
package app.pageframe

import android.content.Context
import android.util.Log
import app.applet.load.FinAppState
import app.util.getFileUriString
import org.json.JSONObject

class InjectPageFrame(
        private val callback: ServiceView.PageFileCallback
) : (Context) -> Unit {


    /**
     * 注入pageframe.js和packageName.js
     */
    fun injectPageFrame(context: Context) {


        // The app directory's file URI becomes the prefix of both script src paths.
        val appDirUrl = callback.parent.packageManager.getDir().getFileUriString()
        var resultScript = ""

        // A file already on disk is not prepared again, but its script tag is always added.
        if (!callback.parent.packageManager.hasFile("pageframe.js")) {
            callback.parent.packageManager.prepareFile("pageframe.js")
        }
        resultScript += "<script charset=\"utf-8\" src=\"$appDirUrl/pageframe.js\" type=\"text/javascript\"></script>\n"
        // TestApp.js
        if (!callback.parent.packageManager.hasFile(callback.parent.packName + ".js")) {
            callback.parent.packageManager.prepareFile(callback.parent.packName + ".js")
        }
        resultScript += "<script charset=\"utf-8\" src=\"$appDirUrl/${callback.parent.packName}.js\" type=\"text/javascript\"></script>\n"

        Log.d("AppService", "injectPageFrameAndPackageJs content : $resultScript")

        if (resultScript.isNotBlank()) {
            // JSONObject escapes the quotes and newlines of the tags, so the result is a valid
            // object literal like {"content":"<script ...>"} for injectHtml.
            val jsonParams = JSONObject().put("content", resultScript).toString()
            val js = "javascript:window.injectHtml(document.head, $jsonParams)"
            ServiceView.webViewOf(callback.parent.serviceView).loadJavaScript(js)
        }

        // 开启预加载并预加载所有页面
        FinAppState.webViewManager.apply {
            // The flag is set before the loop, so preloading runs with preloading enabled.
            preloadEnabled = true
            getFinPageWebViews2().forEach {
                preloadViewHtml(it)
            }
        }
    }

    /**
     * Lets an instance be passed wherever a (Context) -> Unit callback is expected.
     */
    override fun invoke(context: Context) {
        injectPageFrame(context)
    }
}
