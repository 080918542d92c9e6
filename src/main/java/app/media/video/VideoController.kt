/*
 * Builds the on-video controls and keeps them in step with one PlayerInstance, found by the host's
 * page and player id. bindPlayerHost first releases any earlier player, then registers a state
 * listener and a progress listener. The state listener swaps the play and pause icons and hides
 * the cover while playing; the progress listener feeds the seek bar. Which buttons show comes from
 * the last options passed to applyOptions and is recomputed by updateControlsLayout. Frame capture
 * shows a thumbnail sized to the frame, which shares the image when tapped and is hidden by a
 * posted DelayedHideRunnable.
 */
package app.media.video

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import app.player.manager.PlayerServiceManager
import app.util.dipToPx
import app.video.player2.PlayerInstance
import app.video.player2.VideoPlayer
import app.view.ext.postDelayWithRemember
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.model.PlayerOptions
import com.syvonix.lib.applet.modules.media.VideoSeekBar

/**
 * The controls over a page's video: cover, centre play button, a bottom bar with play/pause,
 * progress, mute, danmaku, capture and fullscreen buttons. A tap shows or hides the bars; they
 * fade out 4 seconds after they are shown.
 */
@SuppressLint("ViewConstructor")
class VideoController(context: Context) : FrameLayout(context), PlayerInstance.ThumbnailCallback {

    //播放器实例
    var player: PlayerInstance? = null

    //截图结果缩略图
    lateinit var thumbView: View
    /**
     * DelayedHideRunnable reaches this and thumbView directly; init assigns both before any
     * capture can post it.
     */
    lateinit var captureResultIv: ImageView

    /**
     * The view whose page and player ids located the player; its tag decides what the fullscreen
     * button does.
     */
    private var host: DanmuPlayerView? = null
    /**
     * Options last applied; until they exist, updateControlsLayout returns early and the state
     * listener leaves the centre button visible when not playing.
     */
    private var options: PlayerOptions? = null
    private var toggleListener: ControlBarsToggleListener? = null
    /**
     * Whether the bottom bar should show. Taps flip it, and fadeOutViewFor sets it false when the
     * bar itself is faded.
     */
    private var barsShown = true

    private val coverView = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private val centerPlayButton = ImageView(context).apply { setImageResource(R.drawable.fin_applet_video_player_ic_play) }
    private val playButton = ImageView(context).apply { setImageResource(R.drawable.fin_applet_video_player_ic_play) }
    private val seekBar = VideoSeekBar(context)
    private val muteButton = TextView(context).apply { setTextColor(Color.WHITE) }
    private val danmuButton = TextView(context).apply { setTextColor(Color.WHITE); text = "弹" }
    private val captureButton = TextView(context).apply { setTextColor(Color.WHITE); text = "⊙" }
    private val fullscreenButton = TextView(context).apply { setTextColor(Color.WHITE); text = "⛶" }
    private val bottomBar = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(0x66000000)
    }

    /**
     * Interested in the bars being shown (true) or hidden (false).
     */
    interface ControlBarsToggleListener {
        /**
         * value is the new barsShown. This is called only after a tap, and only while a player is
         * bound.
         */
        fun reportControlsToggle(player: PlayerInstance, value: Boolean)
    }

    private val stateListener = object : VideoPlayer.PlayerStateListener {
        override fun onStateChanged(player: VideoPlayer, state: Int) {
            // Only state 4 counts as playing here; every other state shows the play icon.
            val playing = state == 4
            val icon = if (playing) R.drawable.fin_applet_video_player_ic_pause else R.drawable.fin_applet_video_player_ic_play
            playButton.setImageResource(icon)
            centerPlayButton.visibility = if (playing) View.GONE else options?.centerPlayBtnVisibility ?: View.VISIBLE
            // The cover is hidden when playback starts and is not shown again here when it stops.
            if (playing) coverView.visibility = View.GONE
        }
    }

    private val progressListener = object : VideoPlayer.PlayerProgressListener {
        override fun onProgress(player: VideoPlayer, position: Int, duration: Int) {
            // Max is reset on every event, so a duration that becomes known only after loading
            // still scales the bar.
            seekBar.setMax(duration)
            seekBar.setProgress(position)
        }
    }

    init {
        // 40 dp square slot shared by the play button and the four text buttons.
        val size = context.dipToPx(40)
        addView(coverView, LayoutParams(-1, -1))
        addView(centerPlayButton, LayoutParams(context.dipToPx(56), context.dipToPx(56), Gravity.CENTER))
        bottomBar.addView(playButton, LinearLayout.LayoutParams(size, size))
        // Width 0 with weight 1 lets the seek bar fill whatever the fixed buttons leave.
        bottomBar.addView(seekBar, LinearLayout.LayoutParams(0, -2, 1f))
        listOf(muteButton, danmuButton, captureButton, fullscreenButton).forEach {
            it.gravity = Gravity.CENTER
            bottomBar.addView(it, LinearLayout.LayoutParams(size, size))
        }
        addView(bottomBar, LayoutParams(-1, -2, Gravity.BOTTOM))
        captureResultIv = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        thumbView = FrameLayout(context).apply {
            visibility = View.GONE
            addView(captureResultIv, LayoutParams(-1, -1))
        }
        // Starts at 120x68 dp on the right edge; a capture replaces the height to match the frame.
        addView(thumbView, LayoutParams(context.dipToPx(120), context.dipToPx(68), Gravity.END or Gravity.CENTER_VERTICAL))

        // Shared by both play buttons: pauses when playing, otherwise starts; does nothing with no
        // player bound.
        val playPause = OnClickListener {
            val p = player ?: return@OnClickListener
            if (p.isPlaying) p.pause() else p.startPlayback(context)
        }
        centerPlayButton.setOnClickListener(playPause)
        playButton.setOnClickListener(playPause)
        muteButton.setOnClickListener {
            player?.let { p ->
                p.setMuted(!p.isMuted)
                // Relayout refreshes the mute icon from the new muted state.
                updateControlsLayout()
            }
        }
        danmuButton.setOnClickListener {
            // Passes the opposite of isDanmuShown, so each tap flips the host's danmu display.
            host?.let { it.setDanmuEnable(!it.isDanmuShown()) }
        }
        captureButton.setOnClickListener(CaptureClickListener(context))
        fullscreenButton.setOnClickListener {
            // Inside the view tagged FullscreenPlayer this exits full screen; elsewhere it
            // requests a 90-degree orientation switch.
            player?.let { p ->
                if (host?.tag == "FullscreenPlayer") p.exitFullscreen() else p.switchOrientation(90)
            }
        }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = Unit

            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Seeking happens only when the user lets go of the thumb, not on every step of
                // the drag.
                player?.seekTo(seekBar.progress)
            }
        })
        // A click listener makes the bar clickable, so taps on it are consumed there and do not
        // reach this view's show/hide toggle.
        bottomBar.setOnClickListener(NoOpClickListener)
    }

    /**
     * Binds the player of host (by its page and player id) to these controls.
     */
    fun bindPlayerHost(host: DanmuPlayerView) {
        // Unregisters from any previous player first, so its listeners are not left on it.
        releasePlayer()
        this.host = host
        // If no player matches, host stays set, player stays null and the current options are
        // kept.
        val p = PlayerServiceManager.instance.findPlayer(host.pageId, host.playerId) ?: return
        player = p
        p.addStateListener(stateListener)
        p.addProgressListener(progressListener)
        applyOptions(p.options)
    }

    /**
     * Unregisters both listeners and clears player and host; with nothing bound it only nulls
     * them.
     */
    fun releasePlayer() {
        player?.removeStateListener(stateListener)
        player?.removeProgressListener(progressListener)
        player = null
        host = null
    }

    fun applyOptions(options: PlayerOptions) {
        this.options = options
        updateControlsLayout()
    }

    /**
     * Shows the controls the options ask for.
     */
    fun updateControlsLayout() {
        // Returns early until applyOptions has run.
        val o = options ?: return
        // A null controls counts as on, but the bar also needs barsShown; for example, controls
        // true with barsShown false gives GONE.
        bottomBar.visibility = if (o.controls != false && barsShown) View.VISIBLE else View.GONE
        playButton.visibility = o.bottomPlayBtnVisibility
        // While playing, the state listener keeps the centre button hidden, so it is left alone
        // here.
        if (player?.isPlaying != true) centerPlayButton.visibility = o.centerPlayBtnVisibility
        seekBar.visibility = if (o.showProgress != false) View.VISIBLE else View.GONE
        muteButton.visibility = o.mutedBtnVisibility
        muteButton.text = if (player?.isMuted == true) "🔇" else "🔊"
        danmuButton.visibility = o.danmuBtnVisibility
        // Unlike showProgress, a null showSnapshotButton hides the capture button; only true shows
        // it.
        captureButton.visibility = if (o.showSnapshotButton == true) View.VISIBLE else View.GONE
        fullscreenButton.visibility = o.fullscreenBtnVisibility
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only ACTION_UP toggles, and only when controls is not false. Returning true for every
        // event keeps the rest of the gesture coming here.
        if (event.action == MotionEvent.ACTION_UP && options?.controls != false) {
            barsShown = !barsShown
            if (barsShown) {
                // Alpha is restored because a previous fade left it at 0.
                bottomBar.alpha = 1f
                bottomBar.visibility = View.VISIBLE
                bottomBar.postDelayWithRemember(4000L, Runnable { DelayedHideAction(this, bottomBar)() })
            } else {
                fadeOutViewFor(bottomBar)
            }
            // Listeners hear about the toggle only while a player is bound.
            player?.let { toggleListener?.reportControlsToggle(it, barsShown) }
        }
        return true
    }

    /**
     * Fades view out and hides it.
     */
    fun fadeOutViewFor(view: View) {
        // Fading the bar clears barsShown, so the next tap shows it again rather than hiding a bar
        // that is already hidden.
        if (view === bottomBar) barsShown = false
        // Alpha animates to 0 over 300 ms, then DismissViewOnEnd sets the view GONE and detaches
        // itself.
        view.animate().alpha(0f).setDuration(300L).setListener(DismissViewOnEnd(view)).start()
    }

    fun setOnControlBarsToggleListener(listener: ControlBarsToggleListener?) {
        toggleListener = listener
    }

    /**
     * Leaves the cover hidden if playback is already running; from is not used.
     */
    override fun onCoverLoaded(cover: Bitmap, from: String) {
        coverView.setImageBitmap(cover)
        if (player?.isPlaying != true) coverView.visibility = View.VISIBLE
    }

    /**
     * Captures the current frame through the player's videoContainer; nothing happens if either
     * the player or the container is missing.
     */
    inner class CaptureClickListener(private val context: Context): View.OnClickListener{
        override fun onClick(v: View) {
            player?.let { player ->
                player.videoContainer?.captureFrame { bitmap, file, uri, width, height, _ ->
                    FinAppTrace.d("VideoController", "capture result file=$file uri=$uri width=$width height=$height")
                    // The toast and thumbnail appear only if the captured file exists.
                    if (file.exists()) {
                        // The message names the folder holding the saved file.
                        Toast.makeText(
                            context,
                            context.getString(R.string.fin_applet_media_toast_capture_result, file.parent),
                            Toast.LENGTH_SHORT
                        )
                            .show()
                        val maxWidth = context.dipToPx(120)
                        // Keeps the frame's aspect ratio at a fixed width, using integer division:
                        // if 120 dp is 360 px, a 1920x1080 frame gives 1080*360/1920 = 202 px.
                        val maxHeight = height * maxWidth / width
                        val lp = thumbView.layoutParams
                        lp.width = maxWidth
                        lp.height = maxHeight
                        thumbView.requestLayout()

                        captureResultIv.setImageBitmap(bitmap)
                        thumbView.visibility = View.VISIBLE
                        // Hides the thumbnail and drops its bitmap after 6 s.
                        thumbView.postDelayWithRemember(6000L, DelayedHideRunnable(this@VideoController))
                        // Tapping the thumbnail shares the saved image by its uri.
                        captureResultIv.setOnClickListener(ShareImageClickListener(context, uri))
                    }
                }
            }
        }
    }

    /**
     * Makes the view visible when its animation starts, then detaches at end or cancel like every
     * OneShotAnimatorListener.
     */
    class RevealViewOnStart(private val view: View) : OneShotAnimatorListener() {

        override fun onAnimationStart(animator: Animator?) {
            super.onAnimationStart(animator)
            view.visibility = View.VISIBLE
        }
    }


    /**
     * Sets the view GONE when its animation ends; fadeOutViewFor uses it.
     */
    class DismissViewOnEnd(private val view: View) : OneShotAnimatorListener() {

        override fun onAnimationEnd(animator: Animator?) {
            super.onAnimationEnd(animator)
            view.visibility = View.GONE
        }
    }

    /**
     * Makes the view visible at animation start and detaches at end or cancel.
     */
    class ShowViewOnStart(private val view: View) : OneShotAnimatorListener() {
        override fun onAnimationStart(animator: Animator?) {
            super.onAnimationStart(animator)
            view.visibility = View.VISIBLE
        }
    }

    /**
     * Sets the view GONE when its animation ends.
     */
    class HideViewOnEnd(private val view: View) : OneShotAnimatorListener() {

        override fun onAnimationEnd(animator: Animator?) {
            super.onAnimationEnd(animator)
            view.visibility = View.GONE
        }
    }


    /**
     * Forwards events to listener through AnimatorListenerDelegate. On end it also posts runnable
     * on view after 4000 ms and stores it in the view's tag under
     * fin_applet_animation_delay_runnable; a null runnable posts nothing.
     */
    class PostDelayOnEnd(
        listener: Animator.AnimatorListener?,
        private val view: View,
        private val runnable: Runnable?,
        others: Animator.AnimatorListener?
    ) :
        AnimatorListenerDelegate(listener) {

        override fun onAnimationEnd(animator: Animator?) {
            super.onAnimationEnd(animator)
            runnable?.let {
                view.postDelayed(it, 4000)
                view.setTag(R.id.fin_applet_animation_delay_runnable, runnable)
            }
        }

    }


    /**
     * Runs block on every end. Unlike the OneShotAnimatorListener subclasses, it stays attached to
     * the animator.
     */
    class CallbackOnEnd(private val block: () -> Unit) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animator: Animator?) {
            super.onAnimationEnd(animator)
            block()
        }
    }

    /**
     * Holds no state, so one shared object serves every controller.
     */
    object NoOpClickListener : View.OnClickListener {
        override fun onClick(v: View) = Unit
    }
}
