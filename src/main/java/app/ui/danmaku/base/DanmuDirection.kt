package app.ui.danmaku.base

/**
 * The way danmaku move across the view; value is the code of the dm_direction attribute.
 */
enum class DanmuDirection(@JvmField val value: Int) {
    /**
     * Values 1 to 4 are the dm_direction attribute codes.
     */
    RIGHT_LEFT(1),
    LEFT_RIGHT(2),
    UP_DOWN(3),
    DOWN_UP(4)
}
