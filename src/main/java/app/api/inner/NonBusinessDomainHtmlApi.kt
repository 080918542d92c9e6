/*
 * Answers the single event getNonBusinessDomainHtmlParams with the applet's display name, its
 * avatar and the URL recorded under "business" by the shared domain checker.
 */
package app.api.inner

import app.applet.load.FinAppState
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONException
import org.json.JSONObject

class NonBusinessDomainHtmlApi(val activity : FinAppHomeActivity):  BaseApi(activity){
    override fun apis(): Array<String> {
        return arrayOf("getNonBusinessDomainHtmlParams")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Any other event returns without calling the callback.
        when(event){
            "getNonBusinessDomainHtmlParams"->{
                sendHtmlParams(callback)
            }
        }
    }

    fun sendHtmlParams(callback: ICallback) {
        val dd = JSONObject()
        try {
            val mFinAppInfo: FinAppInfo = activity.mFinAppInfo
            // The app id is used when the title is null or blank.
            dd.put("appName", mFinAppInfo.appTitle?.takeIf { !it.isNullOrBlank()}  ?: mFinAppInfo.appId )
            dd.put("appAvatar", mFinAppInfo.appAvatar )
            // Null when there is no checker or no "business" entry. Putting null removes the key,
            // so url is then left out.
            dd.put("url", FinAppState.domainChecker?.checkedUrls?.get("business"))
            callback.onSuccess(dd)
        }
        catch (e : JSONException){
            e.printStackTrace()
            callback.onFail()
        }
    }

}
