/*
 * Carries camera settings, mostly as strings, together with an on-screen position and a webview
 * id.
 */
package com.syvonix.lib.applet.model

import com.syvonix.lib.applet.page.components.coverview.model.Position

/**
 * Camera的参数类
 */
data class CameraParams(
        val cameraId: String,
        val mode: String,
        val resolution: String,
        val devicePosition: String,
        val flash: String,
        val frameSize: String,
        val position: Position,
        val webviewId: Int
) {
    /**
     * Exact, case-sensitive match, so "ScanCode" counts as another mode.
     */
    fun isScanCodeMode() = "scanCode" == mode
}
