/*
 * Reports through the router that the applet's info could not be loaded because the network is
 * down, using localized title and hint texts.
 */
package app.store.update

import android.content.Context
import app.aidl.router.FinAppAidlRouter
import app.util.replaceAppletName
import com.syvonix.lib.applet.R

/**
 * 网络错误通知器
 */
internal class NetworkErrorNotifier(
    private val store: StoreImpl,
    private val appId: String,
    private val context: Context
) : Runnable {
    override fun run() {
        val title = context.getString(R.string.fin_applet_network_is_not_connected)
        // The applet-name placeholder in the hint is filled with the store's configured applet
        // text.
        val message = replaceAppletName(
            context.getString(R.string.fin_applet_check_network_then_start_applet),
            store.appConfig.appletText
        )
        FinAppAidlRouter.notifyAppletInfoFailureById(appId, false, title, message)
    }
}
