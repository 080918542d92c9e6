/*
 * Builds the api handlers of an applet home activity and offers page events to the activity's
 * listener before any handler sees them. setupApis creates the handler list, gives the abort
 * handler the same request, download and upload instances that are registered, and then adds any
 * extension apis that the process client supplies. invoke2 lets the listener claim an event first
 * and passes only unclaimed events on to the parent class's dispatch. getServiceClass returns
 * ExtensionApiService to the parent class.
 */
package app.api.check

import api.download.DownloadApi
import api.download.RequestApi
import api.download.TaskAbortApi
import api.download.UploadFileApi
import api.menu.GetMenuButtonRectApi
import app.api.device.ScanCodeApi
import app.api.device.ScreenApi
import app.api.device.SystemInfoApi
import app.api.device.VibrationApi
import app.api.media.Base64ToTempFilePathApi
import app.api.media.FinStoreConfigApi
import app.api.media.MenuButtonListApi
import app.api.media.OperateWxDataApi
import app.api.media.ShareAppMessageApi
import app.api.storage.StorageApi
import app.api.system.AuthorizeApi
import app.api.system.ManageAppletApi
import app.api.system.MiniProgramNavigateApi
import app.api.system.ReportApmApi
import app.dialog.DialogApi
import app.dialog.KeyboardApi
import app.dialog.PageScrollApi
import app.dialog.TabBarApi
import app.file.FileModule
import app.media.CameraModule
import app.media.EmptyApi2
import app.media.ImageInfoApi
import app.media.ImageModule
import app.media.InnerAudioApi
import app.media.InvokeNativeViewTaskApi
import app.media.VideoApi
import app.media.VoiceApi
import app.supervise.SuperviseApi
import app.udp.UdpApiHandler
import app.websocket.SocketApi
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.remote.ExtensionApiService
import share.ShareMenuApi

/**
 * 小程序逻辑层（Service）的 API 管理
 */
class ApiManager(
    activity: FinAppHomeActivity,
    private val listener: OnEventListener,
    config: AppConfig
) : ApiManager2(activity, listener, config) {

    override fun setupApis(activity: FinAppHomeActivity, listener: OnEventListener) {
        // These three are built before the list so that TaskAbortApi holds the very instances that
        // are registered, not separate copies.
        val requestApi = RequestApi(activity)
        val downloadApi = DownloadApi(activity, this)
        val uploadFileApi = UploadFileApi(activity, this)
        // Handlers that take this receive the manager itself as their second argument. They are
        // added in the order of this list.
        addApis(
            listOf(
                requestApi,
                downloadApi,
                uploadFileApi,
                TaskAbortApi(activity, requestApi, downloadApi, uploadFileApi),
                GetMenuButtonRectApi(activity),
                ScreenApi(activity),
                SystemInfoApi(activity),
                VibrationApi(activity),
                ScanCodeApi(activity),
                Base64ToTempFilePathApi(activity, this),
                FinStoreConfigApi(activity),
                MenuButtonListApi(activity, this),
                OperateWxDataApi(activity, this),
                ShareAppMessageApi(activity, this),
                StorageApi(activity, this),
                AuthorizeApi(activity),
                ManageAppletApi(activity),
                MiniProgramNavigateApi(activity, this),
                ReportApmApi(activity),
                DialogApi(activity),
                KeyboardApi(activity),
                PageScrollApi(activity),
                TabBarApi(activity),
                FileModule(activity, this),
                CameraModule(activity, this),
                EmptyApi2(activity),
                ImageInfoApi(activity, this),
                ImageModule(activity, this),
                InnerAudioApi(activity),
                InvokeNativeViewTaskApi(activity),
                VideoApi(activity, this),
                VoiceApi(activity),
                SuperviseApi(activity),
                UdpApiHandler(activity),
                SocketApi(activity),
                ShareMenuApi(activity)
            )
        )
        // Extension apis are added after the built-in ones. If FinAppProcessClient.callback is
        // null, the ?. call passes null to registerApis instead of calling
        // getRegisterExtensionApis.
        registerApis(FinAppProcessClient.callback?.getRegisterExtensionApis(activity))
    }

    /**
     * 页面路由、导航栏、下拉刷新、提示框等页面事件先交给页面处理，其余事件按 API 分发
     */
    override fun invoke2(event: Event, bridge: IBridge) {
        // The event's param is passed to the listener in its string form. A true result means the
        // page took the event, so the bridge gets an immediate success with a null result and no
        // api handler runs.
        if (listener.onPageEvent(event.name, event.param.toString())) {
            createCallback(event, bridge).onSuccess(null)
        } else {
            // A false result from the listener falls through to the parent's dispatch by api.
            super.invoke2(event, bridge)
        }
    }

    /**
     * Overrides the parent's service class with ExtensionApiService.
     */
    override fun getServiceClass(): Class<*> {
        return ExtensionApiService::class.java
    }
}
