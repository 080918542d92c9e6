/*
 * Routes the "innerAudio" api to an InnerAudioContextManager: invoke reads a "method" field from
 * the param and hands the param to the matching create, destroy, pause, play, seek or stop
 * handler. Each handler first requires a non-blank innerAudioContextId, and create, play and seek
 * also require a non-empty "data" object, otherwise they answer onFail with an errMsg. Playback
 * settings are read with defaults (start time 0, no autoplay, no loop, volume and rate 1.0) and
 * passed on as floats. Once the manager call returns, the handler answers onSuccess with no data,
 * whether or not a context with that id existed. onPause pauses every context the manager holds.
 */
package app.media

import app.log.Logger
import app.util.isJsonEmpty
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class InnerAudioApi(activity: FinAppHomeActivity) : BaseApi(activity) {

    /**
     * Built on first use, so the manager and its list exist only after the first innerAudio call
     * or onPause.
     */
    private val innerAudioContextManager by lazy { InnerAudioContextManager(activity) }

    override fun apis(): Array<String> {
        return arrayOf("innerAudio")
    }

    private fun create(param: JSONObject, callback: ICallback) {
        // optString gives an empty string for a missing key, so the blank check rejects an absent
        // id as well as a whitespace-only one, and the errMsg echoes that value.
        val innerAudioContextId = param.optString("innerAudioContextId")
        if (innerAudioContextId.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $innerAudioContextId"))
            return
        }
        val data = param.optJSONObject("data")
        if (data == null || data.isJsonEmpty()) {
            callback.onFail(JSONObject().put("errMsg", "data is $data"))
            return
        }
        // Unlike play, create does not check src and hands it to the manager as read.
        val src = data.optString("src")
        val startTime = data.optInt("startTime", 0)
        val autoPlay = data.optBoolean("autoPlay", false)
        val loop = data.optBoolean("loop", false)
        // Read as a Double and narrowed below: "volume": 0.5 reaches the manager as 0.5f, and a
        // missing key becomes 1.0f.
        val volume = data.optDouble("volume", 1.0)
        val playbackRate = data.optDouble("playbackRate", 1.0)
        innerAudioContextManager.create(
            innerAudioContextId,
            src,
            startTime,
            autoPlay,
            loop,
            volume.toFloat(),
            playbackRate.toFloat(),
        )
        callback.onSuccess(null)
    }

    private fun destroy(param: JSONObject, callback: ICallback) {
        val innerAudioContextId = param.optString("innerAudioContextId")
        if (innerAudioContextId.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $innerAudioContextId"))
            return
        }
        innerAudioContextManager.destroy(innerAudioContextId)
        callback.onSuccess(null)
    }

    private fun pause(param: JSONObject, callback: ICallback) {
        val innerAudioContextId = param.optString("innerAudioContextId")
        if (innerAudioContextId.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $innerAudioContextId"))
            return
        }
        innerAudioContextManager.pause(innerAudioContextId)
        callback.onSuccess(null)
    }

    private fun play(param: JSONObject, callback: ICallback) {
        val innerAudioContextId = param.optString("innerAudioContextId")
        if (innerAudioContextId.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $innerAudioContextId"))
            return
        }
        val data = param.optJSONObject("data")
        if (data == null || data.isJsonEmpty()) {
            callback.onFail(JSONObject().put("errMsg", "data is $data"))
            return
        }
        val src = data.optString("src")
        // play needs a src because the manager compares it with the context's current src to
        // decide whether to reload the player.
        if (src.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "src is $src"))
            return
        }
        val startTime = data.optInt("startTime", 0)
        val autoPlay = data.optBoolean("autoPlay", false)
        val loop = data.optBoolean("loop", false)
        val volume = data.optDouble("volume", 1.0)
        val playbackRate = data.optDouble("playbackRate", 1.0)
        innerAudioContextManager.play(
            innerAudioContextId,
            src,
            startTime,
            autoPlay,
            loop,
            volume.toFloat(),
            playbackRate.toFloat(),
        )
        callback.onSuccess(null)
    }

    private fun seek(param: JSONObject, callback: ICallback) {
        val innerAudioContextId = param.optString("innerAudioContextId")
        if (innerAudioContextId.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $innerAudioContextId"))
            return
        }
        val data = param.optJSONObject("data")
        if (data == null || data.isJsonEmpty()) {
            callback.onFail(JSONObject().put("errMsg", "data is $data"))
            return
        }
        // -1 stands for a missing or non-numeric position, so an explicit -1 also fails with "no
        // position"; {"position": 3000} becomes seek(id, 3000).
        val position = data.optInt("position", -1)
        if (position != -1) {
            innerAudioContextManager.seek(innerAudioContextId, position)
        } else {
            callback.onFail(JSONObject().put("errMsg", "no position"))
            return
        }
        callback.onSuccess(null)
    }

    private fun stop(param: JSONObject, callback: ICallback) {
        val innerAudioContextId = param.optString("innerAudioContextId")
        if (innerAudioContextId.isNullOrBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $innerAudioContextId"))
            return
        }
        innerAudioContextManager.stop(innerAudioContextId)
        callback.onSuccess(null)
    }

    /**
     * Only the "innerAudio" event is handled; any other event returns without calling the
     * callback.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("InnerAudioContext", "invoke $event, $param")
        when (event) {
            "innerAudio" -> {
                // An empty param and an unknown method both fail without an errMsg, unlike the
                // handlers' own failures.
                if (param.isJsonEmpty()) {
                    callback.onFail()
                } else {
                    val method = param.optString("method")
                    Logger.log("innerAudio method : ", method, "InnerAudioContext")
                    when (method) {
                        "create" -> {
                            create(param, callback)
                        }
                        "destroy" -> {
                            destroy(param, callback)
                        }
                        "pause" -> {
                            pause(param, callback)
                        }
                        "play" -> {
                            play(param, callback)
                        }
                        "seek" -> {
                            seek(param, callback)
                        }
                        "stop" -> {
                            stop(param, callback)
                        }
                        else -> {
                            callback.onFail()
                        }
                    }
                }
            }
            else -> {

            }
        }
    }

    /**
     * When the host pauses, every context held by the manager is paused, playing or not; nothing
     * in this class resumes them.
     */
    override fun onPause() {
        super.onPause()
        for (innerAudioContext in innerAudioContextManager.innerAudioContexts) {
            innerAudioContext.pause()
        }
    }
}
