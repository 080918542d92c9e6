/*
 * Registers custom native view classes by name and sets the camera, live player and live pusher
 * classes. In each case the code passes Class objects rather than instances, so the implementation
 * creates the objects itself.
 */
package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.interfaces.ICamera
import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.interfaces.INativeView

interface INativeViewManager {

    /**
     * Unlike getRegisterViews, this map's values are Strings rather than Class objects.
     */
    fun getInnerRegisterViews(): Map<String, String>

    fun getRegisterViews(): Map<String, Class<out INativeView>>

    /**
     * May return null for a name that has no registered class.
     */
    fun getRegisterView(name: String): Class<out INativeView>?

    fun registerNativeView(name: String, nativeViewClass: Class<out INativeView>)

    fun unregisterNativeView(name: String)

    fun setCamera(cameraClass: Class<out ICamera>)

    fun setLivePlayer(playerClass: Class<out ILivePlayer>)

    fun setLivePusher(pusherClass: Class<out ILivePusher>)

}
