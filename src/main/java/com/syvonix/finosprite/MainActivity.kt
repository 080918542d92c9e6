/*
 * A Flutter host activity that links share messages and native broadcasts to a Flutter method
 * channel. configureFlutterEngine creates MethodChannelPlugin and registers the
 * FINO_SHARE_TO_WECHAT receiver, which calls shareApi:doShare; onDestroy unregisters it. A message
 * extra on a launch or new intent is URL-decoded, parsed as JSON and sent as
 * shareApi:openMiniProgram. On first launch this waits two seconds, and is skipped if its
 * transaction id is already recorded. showBotomSheetModel works the other way, telling an applet
 * process to show its bottom sheet.
 */
package com.syvonix.finosprite

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.annotation.NonNull
import androidx.core.content.ContextCompat
import com.syvonix.finosprite.plugins.MethodChannelPlugin
import com.syvonix.finosprite.utils.getProcessName
import com.syvonix.lib.applet.client.FinAppClient
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import org.json.JSONException
import org.json.JSONObject

class MainActivity : FlutterActivity() {
    /**
     * Set in configureFlutterEngine. The receiver and jump both read it, so touching it before the
     * engine is configured throws.
     */
    private lateinit var methodChannelPlugin: MethodChannelPlugin;
    private val TAG = MainActivity::class.java.name
    private var channel: MethodChannel? = null
    override fun configureFlutterEngine(@NonNull flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        methodChannelPlugin = MethodChannelPlugin(this)
        flutterEngine.plugins.add(methodChannelPlugin)
        val intentFilter = IntentFilter(FINO_SHARE_TO_WECHAT)
        ContextCompat.registerReceiver(
            this,
            broadcastReceiver,
            intentFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The message is handled only on a fresh create, so recreating the activity from saved
        // state does not replay it.
        if (savedInstanceState == null) {
            var parameter = intent.getStringExtra(FINO_EXTRA_MESSAGE)
            val transaction = intent.getStringExtra(FINO_EXTRA_TRANSACTION)
            val sharedPrefs = getSharedPreferences(FINO_SHARE_RECORD, Context.MODE_PRIVATE)
            if (!transaction.isNullOrEmpty()) {
                // Example: if "t1" is stored as true, a launch with transaction "t1" returns here
                // and nothing is sent to Flutter.
                val shared = sharedPrefs.getBoolean(transaction, false)
                if (shared) {
                    Log.e(TAG, "shared:$shared")
                    return
                }
            }
            if (!parameter.isNullOrEmpty()) {
                // The two-second delay comes before the call to Flutter. The transaction is marked
                // as shared once jump has run, even if jump returned early because the JSON was
                // bad or the appId was empty.
                Handler(Looper.getMainLooper()).postDelayed({
                    jump(parameter, true)
                    if (transaction != null) {
                        sharedPrefs.edit().putBoolean(transaction, true).apply()
                    }
                }, 2000)
                // Blanking the extra means later reads of this intent find an empty message.
                intent.putExtra(FINO_EXTRA_MESSAGE, "")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(broadcastReceiver)
    }

    /**
     * The receiver is built when the activity object is created, so it already exists when
     * configureFlutterEngine registers it.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            methodChannelPlugin.invokeMethod(FINO_API_DO_SHARE, "")
        }
    }

    /**
     * Unlike onCreate, this path has no transaction check and no delay.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.e(TAG, "onNewIntent")
        val parameter = intent.getStringExtra(FINO_EXTRA_MESSAGE)
        if (!parameter.isNullOrEmpty()) {
            Log.e(TAG, "onCreate,parameter:$parameter")
            // Only the intent's extra is blanked. The local copy still carries the message into
            // jump.
            intent.putExtra(FINO_EXTRA_MESSAGE, "")
        }
        // An empty or missing message still reaches jump, which logs it and returns.
        jump(parameter, false)

    }

    /**
     * jumpIfNeeded is not read. An empty message or missing appId means nothing is sent; malformed
     * JSON is logged and nothing is sent.
     */
    private fun jump(parameter: String?, jumpIfNeeded: Boolean) {
        Log.e(TAG, "onNewIntent,parameter:$parameter")
        if (parameter.isNullOrEmpty()) {
            Log.e(TAG, "parameter empty")
            return
        }
        Log.e(TAG, "jump,parameter:$parameter")
        // This undoes percent-encoding. Example: %7B%22appId%22%3A%22a1%22%7D becomes
        // {"appId":"a1"}.
        val decoded: String = Uri.decode(parameter)
        val jsonObject = try {
            JSONObject(decoded)
        } catch (e: JSONException) {
            Log.e(TAG, "parameter not valid json", e)
            return
        }
        val paramMap = HashMap<String, String>()
        // optString returns an empty string for a missing key, so each isNotEmpty check also skips
        // absent fields. Example: {"appId":"a1","path":"p"} becomes {path=p, appId=a1}.
        val path = jsonObject.optString(FINO_EXTRA_KEY_PATH)
        if (path.isNotEmpty()) {
            paramMap.put(FINO_EXTRA_KEY_PATH, path)
        }
        val appId = jsonObject.optString(FINO_EXTRA_KEY_APPID)
        if (appId.isEmpty()) {
            Log.e(TAG, "appId empty")
            return
        }
        paramMap.put(FINO_EXTRA_KEY_APPID, appId)
        val query = jsonObject.optString(FINO_EXTRA_KEY_QUERY)
        if (query.isNotEmpty()) {
            paramMap.put(FINO_EXTRA_KEY_QUERY, query)
        }
        val sequence = jsonObject.optString(FINO_EXTRA_KEY_SEQUENCE)
        if (sequence.isNotEmpty()) {
            paramMap.put(FINO_EXTRA_KEY_SEQUENCE, sequence)
        }
        Log.e(TAG, "shareApi:openMiniProgram:$paramMap")
        // The map arrives in Flutter as the arguments of the openMiniProgram call.
        methodChannelPlugin.invokeMethod(FINO_API_OPEN_MINI_PROGRAM, paramMap)
    }

    /**
     * Reads appId from the Flutter call and finds the applet process running that app. It then
     * broadcasts "<process name>.showBottomSheet", the action App registers in that process.
     */
    fun showBotomSheetModel(call: MethodCall, result: MethodChannel.Result) {
        Log.e(TAG, "showBotomSheetModel")
        val arguments = call.arguments
        val appId = call.argument<String>(FINO_EXTRA_KEY_APPID)
        appId?.let {
            // A null result here means no broadcast is sent.
            val finAppProcess = FinAppClient.appletApiManager.getFinAppProcessId(it)
            if (finAppProcess != null) {
                Log.e(TAG, "finAppProcess:$finAppProcess,appId:$appId")
            } else {
                Log.e(TAG, "finAppProcess empty ,appId:$appId")
            }

            finAppProcess?.let {
                // The name found here becomes the action prefix, so it must match what App reads
                // as the process name on the receiving side.
                val currProcessName = getProcessName(
                    this,
                    it
                )
                Log.e(TAG, "send action:$currProcessName.showBottomSheet")
                val intent = Intent()
                intent.action = "$currProcessName.showBottomSheet"
                intent.setPackage(packageName)
                sendBroadcast(intent)
            }
        }
        // This always replies with an empty map, whether or not a broadcast was sent.
        result.success(emptyMap<String, Any>())
    }
}
