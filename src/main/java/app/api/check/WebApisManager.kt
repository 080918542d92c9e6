/*
 * Builds the API manager used by H5 pages shown in web-view components. setupApis installs two
 * APIs: an InnerApi that wraps the extension APIs the host process registers, and
 * NonBusinessDomainHtmlApi. It then registers the host's extension web APIs. getServiceClass names
 * ExtensionWebApiService as the service to use. Each call gets a WebApiCallback, which sends its
 * result to the bridge's webCallback.
 */
package app.api.check

import app.api.inner.InnerApi
import app.api.inner.NonBusinessDomainHtmlApi
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.remote.ExtensionWebApiService

/**
 * 小程序 web-view 组件（H5 页面）的 API 管理
 */
class WebApisManager(
    activity: FinAppHomeActivity,
    listener: OnEventListener,
    config: AppConfig
) : ApiManager2(activity, listener, config) {

    /**
     * When FinAppProcessClient.callback is null, InnerApi receives an empty list through orEmpty
     * and registerApis receives null. The two host lookups are made separately, once each.
     */
    override fun setupApis(activity: FinAppHomeActivity, listener: OnEventListener) {
        addApis(
            listOf(
                InnerApi(activity, FinAppProcessClient.callback?.getRegisterExtensionApis(activity).orEmpty(), this),
                NonBusinessDomainHtmlApi(activity)
            )
        )
        registerApis(FinAppProcessClient.callback?.getRegisterExtensionWebApis(activity))
    }

    override fun getServiceClass(): Class<*> {
        return ExtensionWebApiService::class.java
    }

    override fun createCallback(event: Event, bridge: IBridge?): ApiCallback {
        return WebApiCallback(event, bridge)
    }

    /**
     * H5 的结果通过 webInvokeCallbackHandler 返回
     */
    inner class WebApiCallback(event: Event, bridge: IBridge?) : ApiCallback(event, bridge) {
        /**
         * The result goes back to the H5 page through the bridge's webCallback, keyed by the
         * callback id of the original call.
         */
        override fun sendResult(lister: IBridge, callbackId: String?, result: String?) {
            lister.webCallback(callbackId, result)
        }
    }
}
