/*
 * Records which classes implement native views: custom views go in one map keyed by type name,
 * while the live player, live pusher and camera each have their own nullable field.
 * getRegisterViews returns a copy of the map. getInnerRegisterViews reports only those fixed
 * components that have been set, as class names under fixed keys.
 */
package applet.api.impl

import com.syvonix.lib.applet.interfaces.ICamera
import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.sdk.api.INativeViewManager

class NativeViewRegistry : INativeViewManager {

    @JvmField
    val registeredViews = mutableMapOf<String, Class<out INativeView>>()

    @JvmField
    var livePlayerClass: Class<out ILivePlayer>? = null
    @JvmField
    var livePusherClass: Class<out ILivePusher>? = null
    @JvmField
    var cameraClass: Class<out ICamera>? = null

    /**
     * Returns a HashMap copy, so callers cannot change the registry through the result.
     */
    override fun getRegisterViews(): Map<String, Class<out INativeView>> = HashMap(registeredViews)

    override fun getRegisterView(type: String): Class<out INativeView>? = registeredViews[type]

    override fun registerNativeView(type: String, cls: Class<out INativeView>) {
        // Registering the same type again replaces the earlier class.
        registeredViews[type] = cls
    }

    override fun unregisterNativeView(type: String) {
        registeredViews.remove(type)
    }

    override fun setLivePlayer(cls: Class<out ILivePlayer>) {
        livePlayerClass = cls
    }

    override fun setLivePusher(cls: Class<out ILivePusher>) {
        livePusherClass = cls
    }

    override fun setCamera(cls: Class<out ICamera>) {
        cameraClass = cls
    }

    override fun getInnerRegisterViews(): Map<String, String> {
        // Unset fields are left out, so with only a camera set the result has the single key
        // "camera" mapped to that class's full name.
        return mutableMapOf<String, String>().apply {
            livePlayerClass?.let {
                put("live-player", it.name)
            }
            livePusherClass?.let {
                put("live-pusher", it.name)
            }
            cameraClass?.let {
                put("camera", it.name)
            }
        }
    }
}
