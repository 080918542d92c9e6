/*
 * Module-wide mutable current transition, starting as the right-to-left slide until reassigned.
 */
@file:JvmName("AnimKt")

package com.syvonix.lib.applet.anim

internal var activityTransitionAnim: Anim = SlideFromRightToLeftAnim
