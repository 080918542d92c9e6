/*
 * Wraps a single avatar update as a Runnable: running it sets the stored drawable as the loading
 * layout's avatar.
 */
package app.applet.load

import android.graphics.drawable.Drawable
import com.syvonix.lib.applet.modules.appletloadinglayout.FinAppletLoadingLayout

/**
 * 头像设置任务
 */
class AvatarUpdater(private val loadingLayout: FinAppletLoadingLayout, private val drawable: Drawable) : Runnable {

    override fun run() {
        loadingLayout.setAvatar(drawable)
    }
}
