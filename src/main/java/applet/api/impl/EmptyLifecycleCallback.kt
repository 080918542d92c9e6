package applet.api.impl

import com.syvonix.lib.applet.sdk.api.IAppletLifecycleCallback

/**
 * Applet生命周期回调接口
 */
class EmptyLifecycleCallback : IAppletLifecycleCallback {

    /**
     * Applet 生命周期回调 Applet 生命周期销毁回调
     *
     * @param appId Applet的appId
     */
    override fun onDestroy(appId: String) {}

    /**
     * Applet 生命周期回调 Applet 生命周期创建回调
     *
     * @param appId Applet的appId
     */
    override fun onCreate(appId: String) {}

    /**
     * Applet 生命周期回调 Applet 生命周期停止回调
     *
     * @param appId Applet的appId
     */
    override fun onStop(appId: String) {}

    /**
     * Applet 生命周期回调 Applet 生命周期启动回调
     *
     * @param appId Applet的appId
     */
    override fun onStart(appId: String) {}

    /**
     * Applet 生命周期回调 Applet 生命周期重新进入前台回调
     *
     * @param appId Applet的appId
     */
    override fun onResume(appId: String) {}

    /**
     * Applet 生命周期回调 Applet 生命周期进入后台回调
     *
     * @param appId Applet的appId
     */
    override fun onPause(appId: String) {}

}
