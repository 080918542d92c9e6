package app.api.check

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Keeps every script run in a web view: events and answers sent to a page in one main-thread step arrive together,
 * and Robolectric's web view keeps only the last. robolectric.properties gives it to every test, so that a web view an
 * earlier test's applet still polls has the same shadow as the running test's.
 */
@Implements(WebView::class)
class Scripts : ShadowWebView() {
    @Implementation
    public override fun evaluateJavascript(script: String?, callback: ValueCallback<String>?) {
        // Every web view adds to one shared list that is never cleared here. A null script throws.
        all.add(script!!)
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val all = ArrayList<String>()
    }
}
