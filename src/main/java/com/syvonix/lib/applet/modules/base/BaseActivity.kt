/*
 * Base activity that forwards each Android lifecycle callback to its own LifecycleRegistry as the
 * matching event, always after the superclass call, so listeners on lifecycleRegistry see the
 * framework's state already applied. It also makes the toolbar home button act as back navigation.
 * It offers two helpers that subclasses call themselves: configFloatWindow positions and sizes a
 * root view from the global float-window config, and configStatusBar colours the status bar and
 * picks light or dark icons.
 */
package com.syvonix.lib.applet.modules.base

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import app.util.isLightColor
import app.lifecycle.LifecycleRegistry
import app.lifecycle.LifecycleState
import app.applet.load.FinAppState

open class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleRegistry.handleEvent(LifecycleState.Event.ON_CREATE)
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycleRegistry.handleEvent(LifecycleState.Event.ON_DESTROY)
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleEvent(LifecycleState.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleEvent(LifecycleState.Event.ON_RESUME)
    }

    override fun onPause() {
        super.onPause()
        lifecycleRegistry.handleEvent(LifecycleState.Event.ON_PAUSE)
    }

    override fun onStop() {
        super.onStop()
        lifecycleRegistry.handleEvent(LifecycleState.Event.ON_STOP)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up arrow runs onBackPressed, so any subclass override of it, such as restoring the
        // status bar, also runs on Up.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun configFloatWindow(root: ViewGroup) {
        val finAppConfig = FinAppState.finAppConfig
        val uiConfig = finAppConfig.uiConfig
        val floatWindowConfig = uiConfig?.floatWindowConfig
        // Nothing changes when there is no UI config, no float-window config, or float mode is
        // off.
        if (floatWindowConfig != null && floatWindowConfig.floatMode) {
            // White is applied only when the root has no background of its own, so an existing
            // background is kept.
            if (root.background == null) {
                root.setBackgroundColor(Color.WHITE)
            }
            // The cast assumes the parent gave the root margin-capable params and throws
            // ClassCastException otherwise; the params object is changed in place without
            // setLayoutParams, so the new values apply at the next layout pass.
            val layoutParams =
                root.layoutParams as ViewGroup.MarginLayoutParams

            layoutParams.marginStart = floatWindowConfig.x
            layoutParams.topMargin = floatWindowConfig.y
            layoutParams.width = floatWindowConfig.width
            layoutParams.height = floatWindowConfig.height
        }
    }

    fun configStatusBar(color: Int) {
        // Colouring the status bar needs API 21 and light icons need API 23; below 21 this does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = color
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (isLightColor(color)) {
                    // 白底黑字
                    window.decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR // LightStatusBar is available at API 23
                } else {
                    // Assigning the flag replaces the whole value, which clears a light-status-bar
                    // flag set earlier so dark colours get light icons again, along with any other
                    // flags.
                    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                }
            }
        }
    }

    /**
     * Created during construction, so it exists before onCreate sends its first event.
     */
    val lifecycleRegistry = LifecycleRegistry()

}
