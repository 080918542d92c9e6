/*
 * Handles a page's video player commands, which arrive as JSON strings. Each command acts on the
 * page's entry in PlayerServiceManager and is answered through host.invokeCallbackHandler with an
 * errMsg such as insertVideoPlayer:ok or a :fail variant. bind must run before any command,
 * because every path reads host for the page id and the callback handler. insert passes an
 * AddPlayerViewAction whose block sends the ok reply. remove unbinds and drops the view, notifies
 * changeNotifier and removes the registry entry. operate and update find the player by page id and
 * videoPlayerId.
 */
package app.media.video

import android.content.Context
import android.database.DataSetObservable
import app.chat.PageLayout
import app.frame.FrameContainer
import app.player.manager.PlayerServiceManager
import app.video.player2.PlayerInstance
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.model.PlayerOptions
import org.json.JSONArray
import org.json.JSONObject

/**
 * The video players of one page: the page's insert/operate/update/removeVideoPlayer events land
 * here, and each player's view sits in this layer at its position.
 */
class PlayerContainer(context: Context) : FrameContainer(context) {

    /**
     * lateinit: any command reaching host before bind throws UninitializedPropertyAccessException.
     */
    lateinit var host: PageLayout
    lateinit var appConfig: AppConfig

    /**
     * Kept in insertion order; findView returns the first view whose playerId matches.
     */
    val playerViews = ArrayList<DanmuPlayerView>()

    /**
     * Told whenever a player view is added or removed.
     */
    val changeNotifier = DataSetObservable()

    private val gson = Gson()

    fun bind(pageCore: PageLayout, config: AppConfig) {
        this.host = pageCore
        this.appConfig = config
    }

    private fun reply(callbackId: String?, errMsg: String) {
        host.invokeCallbackHandler(callbackId, JSONObject().put("errMsg", errMsg).toString())
    }

    private fun findView(playerId: String) = playerViews.firstOrNull { it.playerId == playerId }

    private fun findPlayer(playerId: String) =
        PlayerServiceManager.instance.findPlayer(host.pageId, playerId)

    fun insert(params: String?, callbackId: String?) {
        // Null params make Gson return null, and unparsable JSON is caught, so both paths end in
        // one fail reply instead of an exception.
        val options = try {
            gson.fromJson(params, PlayerOptions::class.java)
        } catch (t: Throwable) {
            null
        }
        if (options == null) {
            reply(callbackId, "insertVideoPlayer:fail")
            return
        }
        val playerId = options.videoPlayerId
        // The ok reply is sent from the action's block, not from this method, so the page hears
        // success only when that block runs.
        PlayerServiceManager.instance.getOrCreatePlayer(context, host.pageId, playerId,
            AddPlayerViewAction(this, playerId, options) {
                reply(callbackId, "insertVideoPlayer:ok")
            })
    }

    fun operate(params: String?, callbackId: String?) {
        // Null params reply fail, but JSON that cannot be parsed throws JSONException out of this
        // method, because the constructor is not guarded.
        val json = params?.let { JSONObject(it) } ?: return reply(callbackId, "operateVideoPlayer:fail")
        val playerId = json.optString("videoPlayerId")
        val type = json.optString("type")
        val data = json.optJSONArray("data") ?: JSONArray()
        val player = findPlayer(playerId) ?: return reply(callbackId, "operateVideoPlayer:fail no player")
        FinAppTrace.d(TAG, "operate $type $data")
        // Each listed type falls through to the single ok reply below, while an unknown type
        // returns with its own fail reply, so one reply is sent either way. For seek, data [12.5]
        // gives seekTo(12500), and an empty array seeks to 0. playbackRate defaults to 1.0.
        when (type) {
            "play" -> player.startPlayback(context)
            "pause" -> player.pause()
            "stop" -> player.stop()
            // seconds, as the page gives them
            "seek" -> player.seekTo((data.optDouble(0, 0.0) * 1000).toInt())
            "playbackRate" -> player.iPlayer.setPlaybackSpeed(data.optDouble(0, 1.0).toFloat())
            // direction 0 is portrait, 90 and -90 landscape
            "requestFullScreen" -> player.switchOrientation(data.optJSONObject(0)?.optInt("direction", 90) ?: 90)
            "exitFullScreen" -> player.exitFullscreen()
            "sendDanmu" -> {
                val danmu = data.optJSONObject(0)
                // Missing text becomes an empty string and missing color becomes white. If no view
                // has this id, nothing is drawn, yet ok is still replied.
                findView(playerId)?.addDanmu(danmu?.optString("text").orEmpty(), danmu?.optString("color") ?: "#ffffff")
            }
            else -> return reply(callbackId, "operateVideoPlayer:fail unknown type $type")
        }
        reply(callbackId, "operateVideoPlayer:ok")
    }

    fun update(params: String?, callbackId: String?) {
        val json = params?.let { JSONObject(it) } ?: return reply(callbackId, "updateVideoPlayer:fail")
        val playerId = json.optString("videoPlayerId")
        val player = findPlayer(playerId) ?: return reply(callbackId, "updateVideoPlayer:fail no player")
        val options = player.options
        // The options are merged field by field; each changed one is handed to the player.
        val merged = gson.toJsonTree(options).asJsonObject
        // This is the whole params object, videoPlayerId included. Merged over the current
        // options, {videoPlayerId, position} replaces only position and keeps every other field.
        val changes = gson.fromJson(params, JsonObject::class.java)
        changes.entrySet().forEach { (key, value) -> merged.add(key, value) }
        val newOptions = gson.fromJson(merged, PlayerOptions::class.java)
        // Writes the merged values into the existing options object instead of replacing it, so
        // everything holding player.options sees the new values.
        copyOptions(newOptions, options)
        // videoPlayerId is not reported as a change. position is passed as the typed value from
        // the merged options; other keys go through Gson's generic mapping, where numbers become
        // Double and objects become maps.
        changes.keySet().filter { it != "videoPlayerId" }.forEach { key ->
            val value: Any? = when (key) {
                "position" -> options.position
                else -> gson.fromJson(changes.get(key), Any::class.java)
            }
            player.onOptionChanged(key, value)
        }
        findView(playerId)?.overlay?.applyOptions(options)
        reply(callbackId, "updateVideoPlayer:ok")
    }

    /**
     * Copies every non-static field declared in PlayerOptions itself by reflection, overriding
     * access checks; declaredFields does not include fields inherited from a superclass.
     */
    private fun copyOptions(from: PlayerOptions, to: PlayerOptions) {
        PlayerOptions::class.java.declaredFields.forEach { field ->
            if (java.lang.reflect.Modifier.isStatic(field.modifiers)) return@forEach
            field.isAccessible = true
            field.set(to, field.get(from))
        }
    }

    fun remove(params: String?, callbackId: String?) {
        val json = params?.let { JSONObject(it) } ?: return reply(callbackId, "removeVideoPlayer:fail")
        val playerId = json.optString("videoPlayerId")
        // A missing view is not an error: the registry entry is still removed and ok is replied.
        val view = findView(playerId)
        if (view != null) {
            view.unbind()
            playerViews.remove(view)
            removeView(view)
            // Observers hear of the removal only after the view has left both the list and the
            // layout.
            changeNotifier.notifyChanged()
        }
        PlayerServiceManager.instance.removePlayer(host.pageId, playerId)
        reply(callbackId, "removeVideoPlayer:ok")
    }

    /**
     * The page is hidden: each player pauses if its options ask for it.
     */
    fun pause() {
        playerViews.forEach(PlayerPauseAction)
    }

    fun resume() {
        playerViews.forEach(PlayerResumeAction)
    }

    companion object {
        private const val TAG = "PlayerContainer"
    }
}
