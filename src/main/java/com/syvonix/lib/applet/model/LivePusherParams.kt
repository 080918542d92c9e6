/*
 * Holds one immutable set of settings for a live pusher: the stream url, camera, mic, audio,
 * beauty, mirroring, bitrate and video-size options. As a data class, it compares by value, and
 * copy() can change single settings.
 */
package com.syvonix.lib.applet.model

/**
 * Every field is non-null and has no default, so callers must supply all thirty. No field is
 * checked, so any text is accepted in the String fields.
 */
data class LivePusherParams(
        val url: String,
        val mode: String,
        val autopush: String,
        val muted: Boolean,
        val enableCamera: Boolean,
        val autoFocus: Boolean,
        val orientation: String,
        val beauty: Int,
        val whiteness: Int,
        val aspect: String,
        val minBitrate: Int,
        val maxBitrate: Int,
        val audioQuality: String,
        val waitingImage: String,
        val waitingImageHash: String,
        val zoom: Boolean,
        val devicePosition: String,
        val backgroundMute: Boolean,
        val mirror: Boolean,
        val remoteMirror: Boolean,
        val localMirror: Boolean,
        val audioReverbType: Int,
        val enableMic: Boolean,
        val enableAgc: Boolean,
        val enableAns: Boolean,
        val audioVolumeType: String,
        val videoWidth: Int,
        val videoHeight: Int,
        val beautyStyle: String,
        val filter: String
)
