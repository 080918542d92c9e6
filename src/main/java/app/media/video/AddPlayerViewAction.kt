/*
 * Runs once a PlayerInstance is ready and puts a new DanmuPlayerView, tagged with playerId, into
 * the container. The view is sized and placed from options.position and then has the player
 * attached. It is added to container.playerViews, and only after that are onComplete and the
 * container's change notifier called, in that order.
 */
package app.media.video

import android.widget.FrameLayout
import app.util.numberToPx
import app.util.orZero
import app.video.player2.PlayerInstance
import com.syvonix.lib.applet.model.PlayerOptions

/**
 * @description 添加播放视图
 */

class AddPlayerViewAction(
    private val container: PlayerContainer,
    private val playerId: String,
    private val options: PlayerOptions,
    private val onComplete: () -> Unit
) : (PlayerInstance) -> Unit {

    override fun invoke(pc: PlayerInstance) {
        initPlayerContainer(pc)
    }


    private fun initPlayerContainer(pc: PlayerInstance) {
        val danmuView = DanmuPlayerView(container.context)
        danmuView.tag = playerId
        // Width, height and both margins come from the matching options.position field, turned
        // into pixels with numberToPx; orZero covers a missing position or field.
        val params = FrameLayout.LayoutParams(options.position?.width?.numberToPx(container.context).orZero(), options.position?.height?.numberToPx(container.context).orZero())
        params.leftMargin = options.position?.left?.numberToPx(container.context).orZero()
        params.topMargin = options.position?.top?.numberToPx(container.context).orZero()
        container.addView(danmuView, params)
        //播放器渲染到渲染区
        pc.attachPlayer(container.host, danmuView, options)
        container.playerViews.add(danmuView)
        onComplete()
        container.changeNotifier.notifyChanged()
    }

}
