/*
 * Immutable value bundling a live player's source, playback, display, cache and pause settings as
 * plain fields.
 */
package com.syvonix.lib.applet.model

data class LivePlayerParams(
    val src: String,
    val mode: String,
    val autoplay: Boolean,
    val muted: Boolean,
    val orientation: String,
    val objectFit: String,
    val backgroundMute: Boolean,
    val minCache: Double,
    val maxCache: Double,
    val soundMode: String,
    val autoPauseIfNavigate: Boolean,
    val autoPauseIfOpenNative: Boolean,
    val pictureInPictureMode: String
)
