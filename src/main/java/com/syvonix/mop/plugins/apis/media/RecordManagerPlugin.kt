/*
 * Records audio for the applet page through the shared RecordHelper and picks an action from the
 * "method" field of each recorderManager call. Starting asks for the record-audio permission,
 * builds a RecordConfig from the "data" fields, installs data, state and result listeners, and
 * then starts the helper; pause, resume and stop just forward to the helper. Progress reaches the
 * page as onRecorderManager events built by notifyRecorderEvent, and callbacks answer right after
 * the helper call. When a frameSize is given, recorded bytes are buffered and sent in fixed-size
 * frames, and the rest is flushed as the last frame when the result arrives.
 */
package com.syvonix.mop.plugins.apis.media

import android.Manifest
import android.app.Activity
import android.content.Context
import android.media.AudioFormat
import android.media.MediaRecorder
import android.util.Log
import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.mop.plugins.common.utils.file.FileUtils
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordConfig
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordHelper
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordResultListener
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordStateListener
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

internal class RecordManagerPlugin : AppletApi {

    /**
     * Typed as FinAppHomeActivity because the permission request, the temp directory and event
     * delivery all go through it.
     */
    private val activity: FinAppHomeActivity

    /**
     * The cast throws unless the plugin is created with a FinAppHomeActivity.
     */
    constructor(activity: Activity) : super(activity) {
        this.activity = context as FinAppHomeActivity
    }

    /**
     * Accepts any Context but casts it to Activity, so a context that is not an activity fails
     * here.
     */
    constructor(context: Context) : this(context as Activity)

    override fun apis(): Array<String> {
        return arrayOf(
            "recorderManager"
        )
    }

    override fun invoke(appId: String?, event: String, param: JSONObject, callback: ICallback) {
        // optString gives "" when "method" is missing, which falls to the else branch and fails
        // the call.
        val method = param.optString("method")
        val data =
            param.optJSONObject("data")

        when (method) {
            "start" -> {
                startRecording(appId, data, callback)
            }
            "pause" -> {
                pauseRecording(callback)
            }
            "stop" -> {
                stopRecording(callback)
            }

            "resume" -> {
                resumeRecording(callback)
            }

            else -> {
                callback.onFail()
            }
        }
    }

    private fun startRecording(appId: String?, data: JSONObject?, callback: ICallback) {
        if (data != null) {
            // Each field falls back to the shown default when absent, so an empty data object
            // still records, for example 60000 ms at 8000 Hz as mp3.
            val duration = data.optInt("duration", 60000)
            val sampleRate = data.optInt("sampleRate", 8000)
            val numberOfChannels = data.optInt("numberOfChannels", 2)
            val encodeBitRate = data.optInt("encodeBitRate", 48000)
            val format = data.optString("format", "mp3")
            val frameSize = data.optInt("frameSize", 0)
            val audioSource = data.optString("audioSource", "auto")
            // Everything in onGranted runs only after the permission is granted; denial and a
            // block by the applet each report through their own helper under the "recorderManager"
            // name.
            activity.askForPermissions(Manifest.permission.RECORD_AUDIO)
                .onGranted {
                    val config = RecordConfig()
                    config.setSampleRate(sampleRate)
                    config.setChannelConfig(AudioFormat.CHANNEL_IN_MONO)
                    // Unknown source names fall back to the default source, the same as "auto".
                    val audioSourceConfig = when (audioSource) {
                        "auto" -> MediaRecorder.AudioSource.DEFAULT
                        "mic" -> MediaRecorder.AudioSource.MIC
                        "camcorder" -> MediaRecorder.AudioSource.CAMCORDER
                        "voice_communication" -> MediaRecorder.AudioSource.VOICE_COMMUNICATION
                        "voice_recognition" -> MediaRecorder.AudioSource.VOICE_RECOGNITION
                        else -> MediaRecorder.AudioSource.DEFAULT
                    }
                    config.setSource(audioSourceConfig)
                    config.setRecordDir(activity.mAppConfig.getMiniAppTempPath(activity))
                    // Format matching is case-sensitive except for PCM, which takes either case;
                    // any other value records as MP3.
                    val formatValue = when (format) {
                        "aac" -> RecordConfig.RecordFormat.AAC
                        "mp3" -> RecordConfig.RecordFormat.MP3
                        "PCM", "pcm" -> RecordConfig.RecordFormat.PCM
                        "wav" -> RecordConfig.RecordFormat.WAV
                        else -> RecordConfig.RecordFormat.MP3
                    }
                    config.setFormat(formatValue)


                    // Durations are capped at 600000 ms, so a request for 900000 ms records at
                    // most 600000 ms, while 30000 ms passes through unchanged.
                    val realDuration = Math.min(duration, 600000).toLong()
                    config.setMaxDuration(realDuration)

                    // Holds bytes that do not yet fill a frame; it lives in this start call's
                    // closure, so each start begins with an empty buffer.
                    val bytes = ArrayList<Byte>()
                    // frameSize is counted in KB, so 2 gives 2048-byte frames; 0 means no frames
                    // are sent.
                    val frameSizeBytes = frameSize * 1024
                    // Appends the new chunk, then sends one onFrameRecorded event per full frame
                    // and keeps the rest: with 2048-byte frames, a 5000-byte chunk gives two
                    // frames and leaves 904 bytes buffered. When end is true, the leftover bytes,
                    // possibly none, go out as one frame with isLastFrame true.
                    val recordDataCallback = { bytes2: ByteArray, end: Boolean ->
                        bytes.addAll(bytes2.asIterable())
                        while (bytes.size >= frameSizeBytes) {//够一帧
                            // The copy is taken before clearing, because subList is a view that
                            // the clear would empty.
                            val sublist = ArrayList(bytes.subList(0, frameSizeBytes))
                            bytes.subList(0, frameSizeBytes).clear()
                            val arrayJson = JsonObject().apply {
                                add("frameBuffer", JsonArray().apply {
                                    for (byte in sublist) {
                                        // Each byte becomes a signed JSON number, so frames arrive
                                        // as arrays of values from -128 to 127.
                                        add(JsonPrimitive(byte))
                                    }
                                })
                                addProperty("isLastFrame", false)
                            }
                            notifyRecorderEvent("onFrameRecorded", arrayJson)

                        }
                        if (end) {
                            val arrayJson = JsonObject().apply {
                                add("frameBuffer", JsonArray().apply {
                                    for (byte in bytes) {
                                        add(JsonPrimitive(byte))
                                    }
                                })
                                addProperty("isLastFrame", true)
                            }
                            notifyRecorderEvent("onFrameRecorded", arrayJson)
                        }
                    }
                    RecordHelper.getInstance().setRecordDataListener { recordData ->
                        Log.d("RecordManagerPlugin", "onRecordData:" + recordData.size)
                        // Frames reach the page only when it asked for them with a frameSize.
                        if (frameSizeBytes > 0) recordDataCallback(recordData, false)
                    }
                    // State changes send no event; only onError reaches the page, with the
                    // helper's message as errMsg.
                    RecordHelper.getInstance().setRecordStateListener(object : RecordStateListener {
                        override fun onStateChange(status: RecordHelper.RecordState) {

                        }

                        override fun onError(error: String) {
                            val errorJson = JsonObject().apply {
                                addProperty("errMsg", error)
                            }
                            notifyRecorderEvent("onError", errorJson)
                        }
                    })
                    RecordHelper.getInstance()
                        .setRecordResultListener(object : RecordResultListener {
                            override fun onResult(
                                file: File,
                                duration: Long
                            ) {
                                // The flush runs before onStop is sent, so the last frame goes out
                                // before the finished file.
                                if (frameSizeBytes > 0) recordDataCallback(ByteArray(0), true)
                                val size = file.length()
                                val tempFilePath =
                                    "finfile://${file.absolutePath.substringAfterLast("/")}"

                                val dataJson = JsonObject().apply {
                                    addProperty("tempFilePath", tempFilePath)
                                    addProperty("duration", duration)
                                    addProperty("fileSize", size)
                                }

                                notifyRecorderEvent("onStop", dataJson)
                            }
                        })

                    // createRecordFilePath gives a path inside the configured record directory, or
                    // null when that directory cannot be created.
                    RecordHelper.getInstance().start(
                        createRecordFilePath(
                            config.recordDir,
                            config.format
                        ), config
                    )
                    // Success and onStart are sent right after start returns, without waiting for
                    // any state change from the helper.
                    callback.onSuccess(JSONObject())
                    val emptyJson = JsonObject()
                    notifyRecorderEvent("onStart", emptyJson)
                }
                .onDenied {
                    unauthorized(callback, "recorderManager")
                }
                .onDisallowByApplet {
                    disableAuthorized(callback, "recorderManager")
                }
                .go()

        } else {
            callback.onFail()
        }
    }

    /**
     * Success and onPause are reported right after pause is called, whatever state the recorder is
     * in.
     */
    private fun pauseRecording(callback: ICallback) {
        RecordHelper.getInstance().pause()
        callback.onSuccess(JSONObject())
        val emptyJson = JsonObject()
        notifyRecorderEvent("onPause", emptyJson)
    }


    private fun stopRecording(callback: ICallback) {
        // No onStop event is sent here; it comes from the result listener once the helper produces
        // the file.
        RecordHelper.getInstance().stop()
        callback.onSuccess(JSONObject())
    }

    private fun resumeRecording(callback: ICallback) {
        RecordHelper.getInstance().resume()
        callback.onSuccess(JSONObject())
        val emptyJson = JsonObject()
        notifyRecorderEvent("onResume", emptyJson)
    }


    /**
     * Wraps each event as {"method": type, "data": data} and delivers it to the page's
     * onRecorderManager subscription.
     */
    private fun notifyRecorderEvent(type: String, data: JsonObject) {
        val json = JsonObject().apply {
            addProperty("method", type)
            add("data", data)
        }
        activity.serviceSubscribeCallbackHandler("onRecorderManager", json.toString(), 0, null)
    }

    /**
     * Builds the path from the folder, "/tmp_record_", the current time in the yyyyMMdd_HH_mm_ss
     * pattern and the format's extension.
     */
    private fun createRecordFilePath(recordFolder: String, format: RecordConfig.RecordFormat): String? {
        val isFolderCreated = FileUtils.createDirectory(recordFolder)
        if (!isFolderCreated) {
            Log.w("RecordManagerPlugin", "文件夹创建失败：$recordFolder")
            return null
        }
        val formatter =
            SimpleDateFormat("yyyyMMdd_HH_mm_ss", Locale.SIMPLIFIED_CHINESE)
        val nowTime: String =
            FileUtils.formatNow(formatter)
        return String.format(
            Locale.getDefault(),
            "%s/%s%s",
            recordFolder,
            String.format(Locale.getDefault(), "tmp_record_%s", nowTime),
            format.extension
        )
    }
}
