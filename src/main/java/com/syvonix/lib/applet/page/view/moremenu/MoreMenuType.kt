/*
 * The two kinds of menu entry. MoreMenuItem defaults to COMMON.
 */
package com.syvonix.lib.applet.page.view.moremenu

enum class MoreMenuType {
    COMMON,
    ON_MINI_PROGRAM
}
