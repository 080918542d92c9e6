package app.ui.danmaku.base

import app.ui.danmaku.render.DanmuController

/**
 * A view that shows danmaku; its controller exists once the view can draw.
 */
interface DanmakuView {
    /**
     * Null until the view can draw, so callers must check it.
     */
    fun getController(): DanmuController?
}
