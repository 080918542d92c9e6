/*
 * Extension checks on nullable PlayerOptions; a null receiver always yields false, which
 * visibility then maps to View.GONE instead of View.VISIBLE.
 */
@file:JvmName("PlayerOptionsKt")

package com.syvonix.lib.applet.model

import android.view.View

fun PlayerOptions?.isAttributeEnable(block: PlayerOptions.() -> Boolean): Boolean {
    return this?.let(block) ?: false
}

fun PlayerOptions?.autoPauseIfOpenNative(): Boolean {
    // Uses != false, so a null field counts as enabled, whereas the gesture check requires true.
    return isAttributeEnable { this.autoPauseIfOpenNative != false }
}

fun PlayerOptions?.isPlayGestureEnable(): Boolean {
    return isAttributeEnable { this.enablePlayGesture == true }
}

fun PlayerOptions?.visibility(block: PlayerOptions.() -> Boolean): Int {
    return if (isAttributeEnable(block)) View.VISIBLE else View.GONE
}
