/*
 * Bridges a Flutter method channel to the applet SDK and MainActivity. When the engine attaches,
 * the channel is opened under CHANNEL_NAME with this object as its handler; on detach both are
 * dropped. Flutter's "init" configures the SDK and replies once initialisation reports back,
 * "startApplet" opens an applet by id and replies straight away, and "showBotomSheetModel" is
 * handed to MainActivity with the call and result unchanged.
 */
package com.syvonix.finosprite.plugins

import com.syvonix.finosprite.FINO_EXTRA_KEY_APPID
import com.syvonix.finosprite.FINO_EXTRA_KEY_PATH
import com.syvonix.finosprite.FINO_EXTRA_KEY_QUERY
import com.syvonix.finosprite.FINO_EXTRA_KEY_SEQUENCE
import com.syvonix.finosprite.MainActivity
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The host's side of the Flutter channel: invokeMethod sends to Flutter, and Flutter's calls reach the applet SDK
 * and MainActivity here.
 */
class MethodChannelPlugin(private val activity: MainActivity) : FlutterPlugin, MethodChannel.MethodCallHandler {
    private var channel: MethodChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The Flutter side must use exactly this channel name, or calls in neither direction reach
        // the other side.
        channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
        channel?.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clearing the handler before dropping the reference stops the engine from calling into
        // this plugin after detach.
        channel?.setMethodCallHandler(null)
        channel = null
    }

    /**
     * Before attach or after detach the channel is null, and the message is dropped without any
     * error.
     */
    fun invokeMethod(method: String, arguments: Any?) {
        channel?.invokeMethod(method, arguments)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Any other method name replies notImplemented.
        when (call.method) {
            "init" -> init(call, result)
            "startApplet" -> startApplet(call, result)
            "showBotomSheetModel" -> activity.showBotomSheetModel(call, result)
            else -> result.notImplemented()
        }
    }

    /**
     * {sdkKey, sdkSecret, apiUrl, apiPrefix}: the SDK's default store; replies once init succeeds or fails.
     */
    private fun init(call: MethodCall, result: MethodChannel.Result) {
        // Missing arguments become "" rather than null, so the builder always receives a string.
        val config = FinAppConfig.Builder()
            .setSdkKey(call.argument<String>("sdkKey") ?: "")
            .setSdkSecret(call.argument<String>("sdkSecret") ?: "")
            .setApiUrl(call.argument<String>("apiUrl") ?: "")
            .setApiPrefix(call.argument<String>("apiPrefix") ?: "")
            .build()
        // result is answered from onSuccess or from onError. onProgress sends nothing, since a
        // MethodChannel result takes a single reply.
        FinAppClient.init(activity.application, config, object : FinCallback<Any> {
            override fun onSuccess(data: Any?) {
                result.success(null)
            }

            override fun onError(code: Int, error: String?) {
                // The integer code is sent as its text form: code 404 arrives in Flutter as "404".
                result.error(code.toString(), error, null)
            }

            override fun onProgress(status: Int, info: String?) {
            }
        })
    }

    /**
     * The map sent with "shareApi:openMiniProgram": {appId, path, query, sequence}.
     */
    private fun startApplet(call: MethodCall, result: MethodChannel.Result) {
        val appId = call.argument<String>(FINO_EXTRA_KEY_APPID)
        // A null or empty appId is rejected with code "-1" before the SDK is called.
        if (appId.isNullOrEmpty()) {
            result.error("-1", "appId empty", null)
            return
        }
        // sequence arrives as text and is parsed leniently: "3" becomes 3, while a missing or
        // non-numeric value such as "abc" becomes null instead of throwing.
        FinAppClient.appletApiManager.startApplet(
            activity,
            appId,
            call.argument<String>(FINO_EXTRA_KEY_SEQUENCE)?.toIntOrNull(),
            FinAppInfo.StartParams(call.argument<String>(FINO_EXTRA_KEY_PATH), call.argument<String>(FINO_EXTRA_KEY_QUERY))
        )
        // Replies as soon as startApplet returns; the null reply says nothing about whether the
        // applet opened.
        result.success(null)
    }

    companion object {
        const val CHANNEL_NAME = "com.syvonix.finosprite/channel"
    }
}
