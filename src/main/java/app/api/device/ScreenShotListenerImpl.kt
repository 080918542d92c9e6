package app.api.device

import app.device.imei.ScreenShotListenManager

/**
 * 屏幕截屏回调
 */
internal class ScreenShotListenerImpl(@JvmField val screenApi: ScreenApi) : ScreenShotListenManager.ScreenShotListener
