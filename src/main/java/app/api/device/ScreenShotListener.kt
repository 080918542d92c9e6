package app.api.device

import app.device.imei.ScreenShotListenManager

/**
 * 屏幕截屏回调
 */
internal class ScreenShotListener(private val screenApi: ScreenApi) : ScreenShotListenManager.OnScreenShotListener
