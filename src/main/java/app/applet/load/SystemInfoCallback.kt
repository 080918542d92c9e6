/*
 * Receives the result of the system info script run by MeasureManager and only logs it.
 */
package app.applet.load

import android.webkit.ValueCallback
import com.syvonix.lib.applet.client.FinAppTrace

/**
 * 回调
 */
object SystemInfoCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        FinAppTrace.d("MeasureManager", "syncSystemInfo : $value")
    }
}
