/*
 * Runs a started, unbound service that posts an ongoing notification and moves itself to the
 * foreground as soon as it is created. The companion start and stop methods are its entry points.
 * onCreate reads the optional foreground-service config from FinAppClient and falls back to
 * built-in defaults for the channel id, name, description, title and text. On Android O and later
 * it first registers a notification channel that the notification references by the same id, and
 * onDestroy leaves the foreground state and removes the notification.
 */
package com.syvonix.lib.applet.modules.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.syvonix.lib.applet.client.FinAppClient

class ForegroundService : Service() {

    /**
     * Binding is not supported, so returning null leaves clients only the start and stop calls.
     */
    override fun onBind(intent: Intent): IBinder? {
        Log.d(TAG, "onBind")
        return null
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate")
        val channelId: String
        val notificationManager: NotificationManager
        notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val foregroundServiceConfig = FinAppClient.finAppConfig?.foregroundServiceConfig
        // The same channelId both creates the channel and builds the notification, so the two
        // always match.
        channelId = foregroundServiceConfig?.notificationChannelId ?: "notification_channel_id_01"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName: CharSequence =
                (foregroundServiceConfig?.notificationChannelName ?: "Foreground Service Notification")
            val channelDescription =
                foregroundServiceConfig?.notificationChannelDesc ?: "Channel description"
            val notificationImportance =
                NotificationManager.IMPORTANCE_MIN
            val notificationChannel =
                NotificationChannel(channelId, channelName, notificationImportance)
            notificationChannel.description = channelDescription
            notificationChannel.lightColor = Color.RED
            // Creating a channel again with an existing id does not duplicate it, so a repeated
            // onCreate adds no second channel.
            notificationManager.createNotificationChannel(notificationChannel)
        }
        val notificationBuilder: Notification.Builder
        notificationBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, channelId)
        } else {
            Notification.Builder(this)
        }
        // When no config or no icon is set, the icon falls back to the app icon, then to the system
        // default.
        val notificationIcon = foregroundServiceConfig?.notificationIcon?.takeIf { it != 0 }
            ?: applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.sym_def_app_icon
        notificationBuilder.setSmallIcon(notificationIcon)
        val notificationTitle = foregroundServiceConfig?.notificationTitle ?: "小程序正在运行"
        notificationBuilder.setContentTitle(notificationTitle)
        val notificationText = foregroundServiceConfig?.notificationContent ?: ""
        notificationBuilder.setContentText(notificationText)
        notificationBuilder.setWhen(System.currentTimeMillis())
        val notification = notificationBuilder.build()
        // This is called in onCreate so the service reaches the foreground promptly, as Android O
        // and later require after startForegroundService.
        startForeground(12, notification)
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        // Passing true also removes the notification that startForeground posted.
        stopForeground(true)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand")
        return super.onStartCommand(intent, flags, startId)
    }

    companion object {
        private val TAG = ForegroundService::class.java.simpleName
        fun start(context: Context) {
            val intent = Intent(context, ForegroundService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O, a service started this way must call startForeground shortly
                // after it starts, and onCreate does so; older versions use a plain startService.
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: Context) {
            val intent = Intent(context, ForegroundService::class.java)
            // stopService ends the service however many start calls were made, which leads to
            // onDestroy.
            context.stopService(intent)
        }
    }
}
