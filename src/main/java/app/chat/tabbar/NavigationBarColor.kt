/*
 * Mutable holder pairing a navigation bar's front and background colors.
 */
package app.chat.tabbar

data class NavigationBarColor(
    @JvmField var frontColor: Int,
    @JvmField var backgroundColor: Int
)
