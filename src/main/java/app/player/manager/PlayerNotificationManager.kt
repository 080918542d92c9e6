/*
 * Keeps one foreground media notification for PlayerService, built from a custom RemoteViews
 * layout with a title, a cover and a play/pause button. showNotification makes a player current,
 * builds the notification, starts foreground and registers the receiver once. refreshNotification
 * rebuilds it with the button matched to the current player's state, and dismissNotification stops
 * foreground and unregisters. Button taps send ACTION_REMOTE_CONTROL broadcasts carrying a code,
 * which the receiver turns into calls on currentPlayer.
 */
package app.player.manager

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import android.widget.RemoteViews
import app.media.video.IPlayer
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.media.video.server.PlayerService
import java.util.LinkedList

/**
 * 播放通知管理器
 */
@SuppressLint("NewApi")
internal class PlayerNotificationManager(
    private val binder: PlayerBinder,
    private val notificationId: Int
) {

    /**
     * Proxies cached by getOrCreatePlayer. Nothing in this class ever removes entries.
     */
    private val players = LinkedList<IPlayer>()

    /**
     * 播放服务
     */
    private val playerService: PlayerService = binder.getService()

    /**
     * 通知版本号
     */
    @Volatile
    private var notificationVersion = 0

    /**
     * 当前展示通知的播放器
     */
    private var currentPlayer: MediaPlayerProxy? = null

    /**
     * 媒体通知构造器
     */
    private var notificationBuilder: Notification.Builder? = null

    /**
     * 媒体通道ID
     */
    private val channelId = "Media"

    /**
     * 媒体通道名
     */
    private val channelName = "Media"

    /**
     * 播放图标点击动作
     */
    private val playIntent = Intent(ACTION_REMOTE_CONTROL)
        .putExtra(ACTION_REMOTE_CONTROL, CODE_PLAY)

    /**
     * 播放图标点击PendingIntent
     */
    private val playPendingIntent = PendingIntent.getBroadcast(
        playerService,
        101,
        playIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * 播放图标Action
     */
    private val playIconAction = Notification.Action(
        R.drawable.fin_ic_play,
        "Play",
        playPendingIntent
    )

    /**
     * 暂停图标点击动作
     */
    private val pauseIntent = Intent(ACTION_REMOTE_CONTROL)
        .putExtra(ACTION_REMOTE_CONTROL, CODE_PAUSE)

    /**
     * 暂停图标点击PendingIntent
     */
    private val pausePendingIntent = PendingIntent.getBroadcast(
        playerService,
        100,
        pauseIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * 暂停图标Action
     */
    private val pauseIconAction = Notification.Action(
        R.drawable.fin_ic_pause,
        "Pause",
        pausePendingIntent
    )

    /**
     * 远程控制Broadcast接收器
     */
    private val remoteControlReceiver = object : BroadcastReceiver() {

        // Tracks registration so that showNotification registers at most once and
        // dismissNotification unregisters only a registered receiver. Android throws on
        // unregistering a receiver that is not registered.
        var registered = false

        override fun onReceive(context: Context?, intent: Intent?) {
            // Taps that arrive after dismissNotification has cleared currentPlayer are ignored.
            if (context == null || currentPlayer == null || intent == null) {
                return
            }
            val action = intent.action ?: return
            if (ACTION_REMOTE_CONTROL != action) {
                return
            }
            Log.v("AppPlayerManager", "onReceive CODE=${intent.getIntExtra(ACTION_REMOTE_CONTROL, 0)}")

            val code = intent.getIntExtra(ACTION_REMOTE_CONTROL, 0)
            val audio = currentPlayer ?: return
            // A missing extra reads as 0 and, like any other unknown code, does nothing. For
            // CODE_PLAY, state 6 calls resume(); every other state calls prepare().
            when (code) {
                CODE_PLAY -> {
                    if (audio.state == 6) {
                        audio.resume()
                    } else {
                        audio.prepare()
                    }
                }
                CODE_PAUSE -> {
                    audio.pause()
                }
                else -> {

                }
            }
        }

    }

    /**
     * One RemoteViews is shared by show and refresh, so values set earlier, such as the title and
     * cover, stay until overwritten.
     */
    private val notificationView = RemoteViews(
        playerService.packageName,
        R.layout.fin_applet_video_notification
    )

    /**
     * States 3, 5, 6 and 7 show the play icon, wired to the play broadcast. State 4 shows pause.
     * Any other state leaves the button as it was.
     */
    private fun updateActionButton(player: MediaPlayerProxy) {
        when (player.state) {
            3, 5, 6, 7 -> {
                notificationView.setImageViewResource(R.id.fin_applet_video_action_btn, R.drawable.fin_ic_play)
                notificationView.setOnClickPendingIntent(R.id.fin_applet_video_action_btn, playPendingIntent)
            }
            4 -> {
                notificationView.setImageViewResource(R.id.fin_applet_video_action_btn, R.drawable.fin_ic_pause)
                notificationView.setOnClickPendingIntent(R.id.fin_applet_video_action_btn, pausePendingIntent)
            }
        }
    }

    /**
     * An existing proxy is returned only when both bufferedPosition and dataSource match.
     * Otherwise a new proxy holding this manager is appended and returned.
     */
    fun getOrCreatePlayer(bufferedPosition: Int, playerId: String): IPlayer {
        return players.firstOrNull { it.bufferedPosition == bufferedPosition && it.dataSource == playerId }
            ?: MediaPlayerProxy(bufferedPosition, playerId, this).apply {
                players.add(this)
            }
    }

    /**
     * 显示媒体通知
     */
    fun showNotification(player: MediaPlayerProxy, title: String?, cover: Bitmap?) {
        // Replaces any earlier current player. Because the notification id is fixed, its
        // notification is overwritten.
        currentPlayer = player
        // The app's icon resource id serves as the small icon and, when no cover is given, as the
        // decoded cover.
        val smallIcon = playerService
            .packageManager
            .getApplicationInfo(playerService.packageName, 0)
            .icon
        val mediaTitle = title ?: "No title"
        val mediaIcon = cover ?: BitmapFactory.decodeResource(
            playerService.resources,
            smallIcon
        )
        val builder = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                // On O and later the channel is created on every call, before the builder is bound
                // to it.
                val channel = NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                val manager = playerService.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                manager.createNotificationChannel(channel)
                Notification.Builder(playerService, channelId)
            }
            else -> {
                Notification.Builder(playerService)
            }
        }
        builder.setSmallIcon(smallIcon)

        notificationView.setTextViewText(R.id.fin_applet_video_title, mediaTitle)
        notificationView.setImageViewBitmap(R.id.fin_applet_video_cover, mediaIcon)
        updateActionButton(player)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setStyle(Notification.DecoratedCustomViewStyle())
            builder.setCustomContentView(notificationView)
        } else {
            builder.setContent(notificationView)
        }
        notificationBuilder = builder
        // Calling startForeground again with the same id replaces the shown notification. On
        // TIRAMISU and later the receiver is registered as not exported.
        notificationBuilder?.build()?.let {
            playerService.startForeground(notificationId, it)
            if (remoteControlReceiver.registered.not()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    playerService.registerReceiver(
                        remoteControlReceiver,
                        IntentFilter(ACTION_REMOTE_CONTROL),
                        Context.RECEIVER_NOT_EXPORTED
                    )
                } else {
                    playerService.registerReceiver(
                        remoteControlReceiver,
                        IntentFilter(ACTION_REMOTE_CONTROL)
                    )
                }
                remoteControlReceiver.registered = true
            }
        }
    }

    /**
     * 消除媒体通知
     */
    fun dismissNotification(player: MediaPlayerProxy) {
        // Calls for any player other than the current one are ignored.
        if (player != currentPlayer) {
            return
        }
        // Passing true also removes the notification.
        playerService.stopForeground(true)
        if (remoteControlReceiver.registered) {
            playerService.unregisterReceiver(remoteControlReceiver)
            remoteControlReceiver.registered = false
        }
        // With the builder cleared, refreshNotification does nothing until the next
        // showNotification.
        notificationBuilder = null
        currentPlayer = null
    }

    fun refreshNotification(player: MediaPlayerProxy) {
        if (player != currentPlayer) {
            return
        }
        // Reuses the saved builder, so the title and cover stay the same and only the button
        // follows the player's state.
        val builder = notificationBuilder
        if (builder != null) {
            updateActionButton(player)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setCustomContentView(notificationView)
                builder.setStyle(Notification.DecoratedCustomViewStyle())
                val notification = builder.build()
                playerService.startForeground(notificationId, notification)
            } else {
                builder.setContent(notificationView)
                playerService.startForeground(notificationId, builder.build())
            }
        }
    }

}
