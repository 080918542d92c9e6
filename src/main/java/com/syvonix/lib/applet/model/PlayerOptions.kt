/*
 * Holds the settings of one embedded video player and turns its nullable fields into concrete
 * values for the player view: defaults for fit mode, gestures and rotation, View visibility
 * constants for buttons, and milliseconds from times given in seconds. getSource turns src into a
 * web URL or a local absolute path. On failure it sends an onVideoError event through the page's
 * subscribeHandler instead of calling back. The initial seek time is one-shot:
 * setInitialTimeWillWork arms it, and getInitialTimeInMillSeconds offers it until a callback
 * accepts it. Poster values are mapped to local paths only when isFinfileUrl holds.
 */
package com.syvonix.lib.applet.model

import android.util.Patterns
import android.view.View
import app.chat.PageLayout
import app.util.isFinfileUrl
import app.util.valueOrDefault
import com.syvonix.lib.applet.page.components.coverview.model.Position
import org.json.JSONObject

data class PlayerOptions(
    var controls: Boolean?,
    val danmuBtn: Boolean?,  //弹幕按钮
    val enableDanmu: Boolean?,  //控制是否出现弹幕
    var autoplay: Boolean?,
    var danmuList: List<DanmuItem>?,
    var loop: Boolean?,
    var muted: Boolean?,
    var initialTime: Float?,
    var direction: Int?,
    var showProgress: Boolean?,
    var showFullscreenBtn: Boolean?, // 显示全屏按钮
    var showPlayBtn: Boolean?,  // 显示播放按钮
    var showCenterPlayBtn: Boolean?,   // 显示中央播放按钮
    var enableProgressGesture: Boolean?,  // 开启或关闭手势控制进度（默认开启）
    var objectFit: String?,
    var poster: String?,
    var showMuteBtn: Boolean?, // 显示静音按钮
    var title: String?,
    var playBtnPosition: String?,  // 播放按钮的位置（默认bottom）
    var enablePlayGesture: Boolean?,  // 是否开启控制播放和暂停的手势
    var autoPauseIfNavigate: Boolean?,    // 从当前页面跳转到另外的页面后，是否自动暂停本页面的视频
    var autoPauseIfOpenNative: Boolean?,  // 打开原生功能后，是否自动暂停本页面的视频
    var vslideGesture: Boolean?,     //在非全屏模式下，是否开启亮度和音量调节手势
    var vslideGestureInFullscreen: Boolean?, //在全屏模式下，是否开启亮度和音量调节手势
    var showCastingButton: Boolean?,  //是否显示投屏按钮
    var pictureInPictureMode: Array<String>?,  // 画中画模式
    var pictureInPictureShowProgress: Boolean?, // 画中画时是否显示播放进度
    var enableAutoRotation: Boolean?,  // 是否启用根据设备方向自动进入或退出全屏
    var showScreenLockButton: Boolean?,  // 是否显示锁屏按钮
    var showSnapshotButton: Boolean?,  // 是否显示截屏按钮
    var showBackgroundPlaybackButton: Boolean?,
    var backgroundPoster: String?,
    var position: Position?,
    var videoPlayerId: String,
    var src: String?,
    var hide: Boolean?,
    var duration: Float?
) {
    companion object {
        const val TAG = "PlayerOptions"
        /**
         * Hidden controls become GONE rather than INVISIBLE, so they take no layout space.
         */
        private fun visibility(visible: Boolean): Int =
            if (visible) View.VISIBLE else View.GONE
    }

    val fitMode: String
        get() = objectFit.valueOrDefault("contain")

    val durationInMillSeconds: Int

        get() {
            // Seconds become whole milliseconds, cut toward zero: 12.3456 gives 12345, and a null
            // duration gives 0.
            return ((duration?:0f)*1000).toInt()
        }

    val isDanmuEnable: Boolean
        get() {
            return (enableDanmu  ?: false)
        }

    val playButtonPosition: String
        get() {
            return playBtnPosition  ?: "bottom"
        }

    val isProgressGestureEnable: Boolean
        get() {
            return enableProgressGesture ?: true
        }

    val isAutoRotationEnable: Boolean
        get() {
            return (enableAutoRotation  ?: false )
        }

    val mutedBtnVisibility: Int
        get() {
            // The mute button is opt-in and shows only when the flag is exactly true, so null
            // hides it.
            return visibility(showMuteBtn == true)
        }

    val fullscreenBtnVisibility: Int
        get() {
            // The fullscreen button is opt-out: null counts as shown, and only an explicit false
            // hides it.
            return visibility(showFullscreenBtn != false)
        }

    val danmuBtnVisibility: Int
        get() {
            return visibility(danmuBtn == true)
        }

    val danmuViewVisibility: Int
        get() {
            return visibility(enableDanmu == true)
        }

    val centerPlayBtnVisibility: Int
        get() {
            // The button hides if either its own flag or controls is false; null in both keeps it
            // visible.
            return visibility(showCenterPlayBtn != false && controls != false)
        }

    val bottomPlayBtnVisibility: Int
        get() {
            return visibility(showPlayBtn != false && controls != false)
        }

    // Both null and false mean no seek is pending; only true lets getInitialTimeInMillSeconds hand
    // out the time.
    private var willInitialTimeWork: Boolean? = null

    fun getSource(pageCore: PageLayout, callback: (String) -> Unit) {
        fun onError(message: String) {
            val json = JSONObject()
                .put("eventName", "onVideoError")
                .put("videoPlayerId", videoPlayerId)
                .put("errMsg", message)
            // Failures never reach callback, so the caller learns of them only through this page
            // event.
            pageCore.subscribeHandler("custom_event_onVideoEvent", json.toString())
        }

        val url = src
        if (url.isNullOrEmpty()) {
            onError("src is null or empty")
            return
        }

        val appConfig = pageCore.appConfig
        // Strings matching Android's WEB_URL pattern pass through unchanged. Anything else is
        // treated as a path resolved by appConfig.getLocalFile, and a null or missing file is
        // reported as an error.
        if (Patterns.WEB_URL.matcher(url).matches()) {
            callback(url)
        } else {
            val file = appConfig.getLocalFile(pageCore.context, url)
            if (file == null || !file.exists()) {
                onError("src($src) not exists")
            } else {
                callback(file.absolutePath)
            }
        }
    }

    fun getInitialTimeInMillSeconds(callback: (Int) -> Boolean) {
        if (willInitialTimeWork == true) {
            // The callback returns whether it used the time. If it returns false, the flag stays
            // true and the next call offers the same value again. For example, an initialTime of
            // 2.5 gives 2500.
            val willUse = callback(((initialTime ?: 0f) * 1000).toInt())
            if (willUse) {
                willInitialTimeWork = false
            }
        }
    }

    fun setInitialTimeWillWork() {
        willInitialTimeWork = true
    }

    fun getBackgroundPoster(pageCore: PageLayout): String? {
        // Only values that isFinfileUrl recognises are resolved to a local absolute path; any
        // other value is returned as given.
        return if (backgroundPoster.isFinfileUrl()) {
            pageCore.appConfig.getLocalFileAbsolutePath(pageCore.context, backgroundPoster!!)
        } else {
            backgroundPoster
        }
    }

    fun getPoster(pageCore: PageLayout): String? {
        // Follows the same rule as getBackgroundPoster, applied to poster.
        return if (poster.isFinfileUrl()) {
            pageCore.appConfig.getLocalFileAbsolutePath(pageCore.context, poster!!)
        } else {
            poster
        }
    }
}
