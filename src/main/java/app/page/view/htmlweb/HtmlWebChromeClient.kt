/*
 * A WebChromeClient that hands every file-input request from a web page to a single
 * FinHTMLWebViewFilePicker, built on first use for the given activity.
 */
package app.page.view.htmlweb

import android.app.Activity
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.syvonix.lib.applet.page.view.webview.FinHTMLWebViewFilePicker

/**
 * WebChromeClient of the H5 web views; file inputs open the applet's file picker.
 */
open class HtmlWebChromeClient(val activity: Activity) : WebChromeClient() {

    /**
     * Built lazily on first file input or the first getFileChooser call; the same picker serves
     * every later request.
     */
    private val chooser: FinHTMLWebViewFilePicker by lazy { FinHTMLWebViewFilePicker(activity) }

    fun getFileChooser(): FinHTMLWebViewFilePicker = chooser

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // Per the WebChromeClient contract, returning true means the picker has taken
        // filePathCallback and will answer it.
        return chooser.onShowFileChooser(filePathCallback, fileChooserParams)
    }
}
