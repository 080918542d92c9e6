/*
 * Exposes five image APIs and forwards each one to a single ImageModuleHandler, passing the
 * caller's parameters and callback unchanged. The handler is created on first use. The same
 * instance also receives activity results, so work started from invoke and results that arrive
 * later through onActivityResult reach the same object.
 */
package app.media

import android.app.Activity
import android.content.Intent
import app.api.check.ApiTag
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class ImageModule(private val mActivity: Activity, val mApiListener: ApiTag) : BaseApi(mActivity) {

    /**
     * Lazy, so the handler is built from the module's activity and API listener only when the
     * first event or activity result arrives.
     */
    private val imageModuleHandler:ImageModuleHandler by lazy {
        ImageModuleHandler(mActivity, mApiListener)
    }

    override fun apis(): Array<String> {
        return arrayOf("chooseImage","previewImage",
                "previewMedia","compressImage",
                "saveImageToPhotosAlbum")
    }

    override fun onActivityResult(requestCode: Int,
                                  resultCode: Int,
                                  data: Intent?,
                                  callback: ICallback) {
        // Every result is passed on regardless of its request code; this module does no filtering.
        imageModuleHandler.onActivityResult(requestCode,resultCode,data,callback)
    }

    override fun invoke(event: String,
                        param: JSONObject,
                        callback: ICallback) {
        FinAppTrace.d("ImageModule", "invoke event=$event param=$param" +
                " callback=$callback")
        when (event) {
            "chooseImage" -> {
                FinAppTrace.d("ImageModule", "chooseImage param=$param")
                // chooseImage and saveImageToPhotosAlbum also pass the event name to the handler,
                // while the other events pass only parameters and callback.
                imageModuleHandler.showSourceSheet(event,param,callback)
            }
            "previewImage" -> {
                imageModuleHandler.previewImage(param,callback)
            }
            "previewMedia" -> {
                imageModuleHandler.previewMedia(param,callback)
            }
            "saveImageToPhotosAlbum" -> {
                imageModuleHandler.saveImage(event,param,callback)
            }
            "compressImage" -> {
                imageModuleHandler.compressImage(param,callback)
            }
            else -> {
                // Reached only for events outside the five names in apis(); the caller gets onFail
                // without a payload.
                callback.onFail()
            }
        }

    }

}
