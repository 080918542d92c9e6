/*
 * Shows a floating picture-in-picture player that the user can drag, built from an inflated layout
 * with a texture view, close button and progress bar. Surface events go to a PlayerSurfaceListener
 * holding this view, and close clicks go to a PipCloseClickListener. A PlayerInstance is assigned
 * to remotePlayer from outside; playerId and pageId read through it and throw while it is null.
 * Drags move the view by translation, and on release it animates to the nearer side edge, clamped
 * vertically inside the parent. release unhooks this view from the player.
 */
package app.media.video

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import app.util.numberToPx
import app.video.player2.PlayerInstance
import app.video.player2.VideoPlayer
import com.syvonix.lib.applet.R
import kotlin.math.abs

/**
 * @description 画中画模式
 */

class PipPlayerView(context: Context) : FrameLayout(context) {

    //播放器
    private val textureView: TextureView by lazy { findViewById<TextureView>(R.id.fin_applet_pip_player_texture_view) }
    //关闭按钮
    private val closeButton: ImageView by lazy { findViewById<ImageView>(R.id.fin_applet_pip_player_close) }
    //进度条
    internal val progressBar: ProgressBar by lazy { findViewById<ProgressBar>(R.id.fin_applet_pip_player_progress) }
    //surface
    var surface: Surface? = null
    /**
     * Called with the surface once it is ready; release clears it.
     */
    var surfaceReadyCallback: ((Surface) -> Unit)? = null
    //播放器实例
    var remotePlayer: PlayerInstance? = null

    /**
     * Set through setOnInternalClose.
     */
    var internalCloseCallback: (() -> Unit)? = null

    /**
     * Throws IllegalStateException while remotePlayer is null, so it is only readable after a
     * player has been assigned.
     */
    val playerId: String
        get() = remotePlayer?.playerId ?: throw IllegalStateException("No remote player.")

    /**
     * release removes exactly this object from the player, so it must be the instance that was
     * registered.
     */
    val playerListener: VideoPlayer.PlayerStateListener = PipStateListener

    /**
     * Created once per view, so the instance release removes is the same one that was added.
     */
    val remoteListener: VideoPlayer.PlayerProgressListener = PipProgressListener(this)

    val pageId: Int
        get() = remotePlayer?.pageID ?: throw IllegalStateException("No remote player.")

    init {
        LayoutInflater.from(context).inflate(R.layout.fin_applet_layout_pip_player, this, true)
        id = R.id.fin_applet_pip_player
        setBackgroundColor(Color.BLACK)
        // Surface lifecycle goes through a listener holding this view, which fills in surface and
        // fires surfaceReadyCallback.
        textureView.surfaceTextureListener = PlayerSurfaceListener(this)
        closeButton.setOnClickListener(PipCloseClickListener(this))
    }

    /**
     * Minimum travel in pixels before a press turns into a drag.
     */
    val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Raw screen point of the press; the slop check measures from it.
     */
    var downX = 0f
    var downY = 0f
    /**
     * Raw screen point of the previous event; each drag step moves by the distance from it.
     */
    var lastX = 0f
    var lastY = 0f
    var dragging = false

    /**
     * Gap in pixels kept between the snapped view and the parent's edges.
     */
    val padding = 16.numberToPx(context)

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            return super.onTouchEvent(event)
        }
        // Raw coordinates are used because moving the view by translation would shift event-local
        // coordinates during the drag.
        val rawX = event.rawX
        val rawY = event.rawY
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                lastX = rawX
                lastY = rawY
                downX = lastX
                downY = lastY
                super.onTouchEvent(event)
                // Returning true on down claims the gesture, so the move and up events that follow
                // come here.
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) {
                    val dx = rawX - downX
                    val dy = rawY - downY
                    // A drag starts once either axis has moved touchSlop or more from the press.
                    // For example, with touchSlop 16, a move to dx=10, dy=20 starts a drag; the
                    // move that crosses the slop does not shift the view.
                    dragging = abs(dx) >= touchSlop || abs(dy) >= touchSlop
                } else {
                    val dx = rawX - lastX
                    val dy = rawY - lastY
                    Log.v("PipPlayer", "deltaX=$dx deltaY=$dy")
                    // Example: last point (100,200) and current point (130,190) move the view 30
                    // px right and 10 px up.
                    translationX += dx
                    translationY += dy
                }
                // Updated on every move, even before a drag starts, so the first drag step is
                // measured from the move that crossed the slop.
                lastX = rawX
                lastY = rawY
                return true
            }
            MotionEvent.ACTION_UP -> {
                if (dragging) {
                    dragging = false
                    val parentView = parent as View
                    // Scaled size is used so a scaled view snaps by its visible size. The side is
                    // chosen by the view's centre: with parent width 1080, scaled width 400 and
                    // translationX 400, the centre 600 is at least 540, so the view goes right.
                    val scaledWidth = scaleX * width
                    val scaledHeight = scaleY * height
                    //松手后吸附到父视图左右边缘
                    val targetX = if (translationX + scaledWidth / 2 >= parentView.width / 2f) {
                        // Right-edge target. With parent right 1080, scaled width 400 and padding
                        // 48, this gives 632.
                        parentView.right - scaledWidth - padding
                    } else {
                        padding.toFloat()
                    }
                    // Vertically the view is only clamped into the range padding to parent bottom
                    // minus scaled height minus padding; a position already inside that range is
                    // kept.
                    val targetY = when {
                        translationY < padding -> padding.toFloat()
                        translationY > parentView.bottom - scaledHeight - padding -> parentView.bottom - scaledHeight - padding
                        else -> translationY
                    }
                    val set = AnimatorSet()
                    set.playTogether(
                        ObjectAnimator.ofFloat(this, "translationX", translationX, targetX),
                        ObjectAnimator.ofFloat(this, "translationY", translationY, targetY)
                    )
                    // Both axes animate together over the system's short animation time.
                    set.duration = context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
                    set.start()
                    // The up event that ends a drag returns here without going to the superclass.
                    return true
                }
                // A release without a drag clears the stored points before the event goes to the
                // superclass.
                downX = 0f
                downY = 0f
                lastX = 0f
                lastY = 0f
                dragging = false
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * Does nothing when no player is set. Otherwise it removes both listeners, clears the surface
     * on the player's iPlayer, then drops the player and the surface-ready callback.
     */
    fun release() {
        remotePlayer?.let { remotePlayer ->
            remotePlayer.removeStateListener(playerListener)
            remotePlayer.removeProgressListener(remoteListener)
            remotePlayer.iPlayer.clearSurface()
            this.remotePlayer = null
            surfaceReadyCallback = null
        }
    }

    /**
     * A later call replaces the earlier callback.
     */
    fun setOnInternalClose(callback: () -> Unit) {
        internalCloseCallback = callback
    }

}
