/*
 * Shows a video with a VideoView and overlay controls (a centre play button, thumbnail, close
 * button, bottom play/pause toggle, loading spinner and seek bar), all wired up in initView.
 * setVideoSource stores the source and the autoPlay flag, then calls the open hooks loadThumbnail
 * and loadVideo. startOnVideoFileExist checks videoFile and hands its path to start, which either
 * plays after 100 ms or shows the centre button. Two Runnables posted on this view share its
 * message queue: one hides the controller after four seconds and one refreshes the seek bar every
 * 20 ms. release removes both of them when the view is detached.
 */
package app.video.player

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Toast
import android.widget.VideoView

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.media.VideoSeekBar

import java.io.File

open class AbsVideoPlayer<T> : FrameLayout {

    companion object {
        const val LOG_TAG = "AbsVideoPlayer"
        /**
         * Time in milliseconds that showControllerForDuration keeps the controller visible before
         * hiding it.
         */
        const val SHOW_CONTROLLER_DURATION = 4_000
    }

    lateinit var videoView: VideoView
    lateinit var ivCenterPlay: ImageView
    lateinit var ivThumbnail: ImageView
    lateinit var ivClose: ImageView
    lateinit var ivBottomPlayPause: ImageView
    lateinit var progressBar: ProgressBar
    lateinit var videoSeekBar: VideoSeekBar
    lateinit var controllerLayout: FrameLayout
    /**
     * Both Runnables are created once and then reused, so removeCallbacks can find the exact
     * instance that was posted.
     */
    private var hidingControllerRunnable: Runnable? = null
    private var updatingProgressRunnable: Runnable? = null
    var videoFile: File? = null
    var thumbnailFile: File? = null
    var source: VideoSource<T>? = null
    private var autoPlay = false
    /**
     * Filled in when a seek-bar drag starts, so the drag can pause playback and
     * onStopTrackingTouch can resume it only if it was playing before.
     */
    private var isPlayingBeforeTracking = false

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView()
    }

    fun initView() {
        val context = context
        LayoutInflater.from(context).inflate(R.layout.fin_applet_video_player, this)
        videoView = findViewById(R.id.videoView)
        videoView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.black))
        // The video and the controller stay hidden until play() and showController() reveal them.
        videoView.isVisible = false
        ivCenterPlay = findViewById(R.id.ivCenterPlay)
        ivThumbnail = findViewById(R.id.ivThumbnail)
        ivThumbnail.isVisible = false
        ivClose = findViewById(R.id.ivClose)
        ivBottomPlayPause = findViewById(R.id.ivBottomPlayPause)
        progressBar = findViewById(R.id.progressBar)
        videoSeekBar = findViewById(R.id.videoSeekBar)
        controllerLayout = findViewById(R.id.rlController)
        controllerLayout.isVisible = false

        // At the end of playback the bar is set to the full duration and the controller is left
        // shown with no auto-hide, so the user can replay.
        videoView.setOnCompletionListener {
            loadThumbnail()
            ivBottomPlayPause.setImageResource(R.drawable.fin_applet_video_player_ic_play)
            ivCenterPlay.isVisible = true
            stopHidingController()
            stopUpdatingProgress()
            videoSeekBar.setProgress(videoView.duration)
            showController()
        }

        videoView.setOnInfoListener(InfoLogListener)
        videoView.setOnErrorListener { player, what, extra ->
            FinAppTrace.d(LOG_TAG, "onError $player, $what, $extra")
            loadThumbnail()
            stopHidingController()
            stopUpdatingProgress()
            videoSeekBar.setProgress(videoView.duration)
            // Returning false tells the media framework the error was not handled here.
            false
        }
        videoView.setOnPreparedListener {
            hideLoading()
            // The black background covers the view only until the first frame is ready, then
            // becomes transparent.
            videoView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
            videoSeekBar.setProgress(videoView.currentPosition)
            // Max is set again here because start() read the duration before preparation had
            // finished.
            videoSeekBar.setMax(videoView.duration)
            startUpdatingProgress()
        }
        ivCenterPlay.setOnClickListener {
            if (!videoView.isPlaying) {
                postDelayed({ play() }, 100)
            }
        }
        ivBottomPlayPause.setOnClickListener {
            if (videoView.isPlaying) {
                pause()
            } else {
                play()
            }
        }
        videoSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Only drags flagged fromUser seek, so the 20 ms updater's own setProgress
                    // calls do not feed back into seekTo.
                    videoView.seekTo(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                stopHidingController()
                isPlayingBeforeTracking = videoView.isPlaying
                // Playback is paused while dragging so the updater does not pull the thumb back to
                // the playing position.
                videoView.pause()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                videoView.seekTo(seekBar.progress)
                if (isPlayingBeforeTracking) {
                    videoView.start()
                }
                showControllerForDuration()
            }
        })
        ivClose.setOnClickListener {
            onClose()
        }
        // Tapping the video area toggles the controller
        videoView.parent.apply {
            this as View
            setOnClickListener {
                if (controllerLayout.isVisible) {
                    hideController()
                } else {
                    showControllerForDuration()
                }
            }
        }
    }

    // Runs the action only when the video file is present and not empty
    private fun checkVideo(action: () -> Unit) {
        // A missing file gets the toast right away; a null file falls through to the length check
        // as 0, so it gets the same toast. For example, a 0-byte file gives 0 > 0, which is false,
        // and shows the toast, while a 1024-byte file runs the action.
        if (videoFile != null && videoFile?.exists() != true) {
            Toast.makeText(context, R.string.fin_applet_get_video_failed, Toast.LENGTH_SHORT).show()
        } else if (videoFile?.length() ?: 0L > 0) {
            action.invoke()
        } else {
            Toast.makeText(context, R.string.fin_applet_get_video_failed, Toast.LENGTH_SHORT).show()
        }
    }

    private fun hideController() {
        controllerLayout.visibility = View.GONE
    }

    private fun showController() {
        controllerLayout.visibility = View.VISIBLE
    }

    @SuppressLint("StaticFieldLeak")
    private fun showControllerForDuration() {
        // Any pending hide is removed first, so each tap restarts the full 4000 ms window instead
        // of hiding early from an older post.
        stopHidingController()
        controllerLayout.visibility = View.VISIBLE
        if (hidingControllerRunnable == null) {
            hidingControllerRunnable = Runnable {
                hideController()
            }
        }
        postDelayed(hidingControllerRunnable!!, SHOW_CONTROLLER_DURATION.toLong())
    }

    // Refreshes the seek bar with the playback position every 20 ms
    private fun startUpdatingProgress() {
        // Removing the chain before posting keeps a second play() from starting a parallel loop
        // that would refresh twice per 20 ms.
        stopUpdatingProgress()
        if (updatingProgressRunnable == null) {
            updatingProgressRunnable = Runnable {
                videoSeekBar.setProgress(videoView.currentPosition)
                // The Runnable posts itself again, so it keeps running until stopUpdatingProgress
                // removes it. pause() does not remove it; only completion, error and release() do.
                postDelayed(updatingProgressRunnable!!, 20)
            }
        }
        postDelayed(updatingProgressRunnable!!, 20)
    }

    private fun stopHidingController() {
        hidingControllerRunnable?.let(::removeCallbacks)
    }

    private fun stopUpdatingProgress() {
        updatingProgressRunnable?.let(::removeCallbacks)
    }

    open fun onClose() {
    }

    fun hideLoading() {
        progressBar.visibility = View.GONE
    }

    open fun loadThumbnail() {
        ivThumbnail.visibility = View.VISIBLE
    }

    fun onBackPressed() {
        ivCenterPlay.visibility = View.GONE
        controllerLayout.visibility = View.GONE
    }

    public override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        FinAppTrace.d(LOG_TAG, "onDetachedFromWindow")
        // Without this, the posted Runnables would keep firing on a view that is off screen.
        release()
    }

    open fun release() {
        stopHidingController()
        stopUpdatingProgress()
    }

    open fun downloadVideo(callback: VideoCallback) {
    }

    open fun getVideoFile(callback: VideoCallback) {
    }

    fun pause() {
        videoView.pause()
        // The centre button reappears only when the loading spinner is hidden, so the two never
        // overlap.
        ivCenterPlay.isVisible = progressBar.isVisible.not()
        ivBottomPlayPause.setImageResource(R.drawable.fin_applet_video_player_ic_play)
    }

    open fun loadVideo() {
    }

    fun play() {
        ivCenterPlay.visibility = View.GONE
        ivThumbnail.visibility = View.GONE
        ivBottomPlayPause.setImageResource(R.drawable.fin_applet_video_player_ic_pause)
        showControllerForDuration()
        startUpdatingProgress()
        videoView.start()
        videoView.visibility = View.VISIBLE
    }

    /**
     * source and autoPlay are stored before the hooks run because start() later reads autoPlay.
     */
    open fun setVideoSource(videoSource: VideoSource<T>, autoPlay: Boolean = true, showThumbnail: Boolean = true, prepareVideo: Boolean = true) {
        this.source = videoSource
        this.autoPlay = autoPlay
        if (showThumbnail) {
            loadThumbnail()
        }
        if (prepareVideo) {
            loadVideo()
        }
    }

    fun showLoading() {
        progressBar.visibility = View.VISIBLE
        ivCenterPlay.visibility = View.GONE
    }

    fun start(path: String) {
        videoView.setVideoPath(path)
        // Called straight after setVideoPath, before preparation, so the values read here may not
        // be final; the prepared listener corrects them.
        videoSeekBar.setMax(videoView.duration)
        videoSeekBar.setProgress(videoView.currentPosition)
        hideController()
        if (autoPlay) {
            // Play is posted 100 ms later rather than called directly, the same delay the centre
            // button uses.
            postDelayed({ play() }, 100)
        } else {
            ivCenterPlay.visibility = View.VISIBLE
        }
    }

    fun startOnVideoFileExist() {
        checkVideo {
            // checkVideo runs this only for a non-null file with positive length, so the
            // empty-string fallback is not reached from here.
            val path = videoFile?.absolutePath ?: ""
            start(path)
        }
    }

    fun stop() {
        // stopPlayback releases the player, so a later play needs a new start(path) call.
        videoView.stopPlayback()
        videoView.visibility = View.GONE
        loadThumbnail()
        ivCenterPlay.visibility = if (progressBar.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        ivBottomPlayPause.setImageResource(R.drawable.fin_applet_video_player_ic_play)
    }

    object InfoLogListener : MediaPlayer.OnInfoListener {
        override fun onInfo(player: MediaPlayer, what: Int, extra: Int): Boolean {
            FinAppTrace.d(LOG_TAG, "onInfo $player, $what, $extra")
            // Returning false leaves the info event to the framework's default handling.
            return false
        }
    }

    /**
     * Reports either the resolved local File or a failure; nothing in this class calls it.
     */
    interface VideoCallback {
        fun onSuccess(file: File)

        fun onFailure()
    }
}
