/*
 * Turns the server's applet record into a launch-ready FinAppInfo and opens
 * FinAppletTypeInfoActivity with it, or opens an error screen on failure. On success the shared
 * appIdRef is updated first so the caller sees the resolved id, then the applet's fields are
 * copied into appInfo, the activity starts, and domain certificates are fetched or cleared for the
 * applet's group. On error the store turns the message into a title and text, which
 * ErrorDialogShower displays with the message visible.
 */
package app.store.update

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.store.FinAppletTypeInfoActivity
import app.util.valueOrDefault
import kotlin.jvm.internal.Ref

/**
 * 填充 FinAppInfo 并打开 FinAppletTypeInfoActivity 的回调
 */
internal class AppInfoFillCallback(
    private val store: StoreImpl,
    private val appIdRef: Ref.ObjectRef<String>,
    private val appInfo: FinAppInfo,
    private val defaultCodeId: String,
    private val context: Context,
    private val errorNotifier: ErrorDialogShower
) : FinCallback<FinApplet> {

    override fun onError(errorCode: Int, error: String) {
        // getStartError maps the raw error string to a title and message; errorCode is not used.
        val err = store.getStartError(context, error)
        errorNotifier.invoke(err.title, err.message, true)
    }

    override fun onSuccess(result: FinApplet) {
        val applet = result
        // Keeps the existing id when valueOrDefault falls back, and appInfo.appId is then set from
        // appIdRef so the two match.
        appIdRef.element = applet.id.valueOrDefault(appIdRef.element)
        appInfo.appId = appIdRef.element
        appInfo.codeId = applet.codeId.valueOrDefault(defaultCodeId)
        appInfo.userId = applet.developer
        appInfo.appAvatar = applet.icon
        appInfo.appDescription = applet.description
        appInfo.appTitle = applet.name
        appInfo.appThumbnail = applet.thumbnail
        appInfo.appVersion = applet.version
        appInfo.appVersionDescription = applet.versionDescription
        appInfo.sequence = applet.sequence
        appInfo.isGrayVersion = applet.inGrayRelease
        appInfo.groupId = applet.groupId
        appInfo.groupName = applet.groupName
        appInfo.info = applet.info
        appInfo.frameworkVersion = applet.frameworkVersion
        appInfo.url = applet.url
        appInfo.createdBy = applet.createdBy
        appInfo.createdTime = applet.createdTime
        appInfo.md5 = applet.fileMd5
        appInfo.packages = applet.packages

        FinAppletTypeInfoActivity.startWithInfo(context, appInfo)

        FinAppTrace.trace(appIdRef.element, "get_info_done")
        // Certificate handling runs after the activity is started and is keyed by the group, not
        // by the applet id.
        if (applet.isNeedCrt) {
            store.getDomainCrts(applet.groupId)
        } else {
            store.clearDomainCrts(applet.groupId)
        }
    }

    override fun onProgress(progress: Int, error: String) {}
}
