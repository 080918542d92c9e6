/*
 * Bound service that hands each binding client a new PlayerBinder built around itself;
 * START_STICKY asks the system to recreate it after it is killed.
 */
package com.syvonix.lib.applet.media.video.server

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.player.manager.PlayerBinder

class PlayerService : Service() {

    override fun onBind(intent: Intent): IBinder {
        return PlayerBinder(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_STICKY
    }
}
