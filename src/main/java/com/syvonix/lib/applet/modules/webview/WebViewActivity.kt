/*
 * Full-screen host for a FinAppletWebView whose URL, title, toolbar style and orientation arrive
 * as intent extras written by start. onCreate reads them back with defaults: portrait orientation
 * and type "default". Type "close" swaps the navigation icon and makes the up button finish the
 * activity instead of stepping back. Back presses try web history first, and activity results are
 * passed on to the embedded view.
 */
package com.syvonix.lib.applet.modules.webview

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar

import app.log.Logger
import app.util.createIntent

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.base.BaseActivity

internal class WebViewActivity : BaseActivity() {

    companion object Launcher {
        /**
         * The extra keys written here must match the ones read in onCreate.
         */
        fun start(
            context: Context, url: String, title: String?,
            type: String, screenOrientation: Int
        ) {
            context.startActivity(
                createIntent(
                    context, WebViewActivity::class.java,
                    "url" to url,
                    "title" to title,
                    "type" to type,
                    "screenOrientation" to screenOrientation
                )
            )
        }
    }

    /**
     * Set from the "type" extra in onCreate and checked again when the up button is pressed.
     */
    private var pageType = "default"
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        findViewById<FinAppletWebView>(R.id.finAppletWebView)
            .dispatchActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // The activity closes only when the web view has no earlier page it will return to.
        if (findViewById<FinAppletWebView>(R.id.finAppletWebView)
                .goBackIfPossible()
        ) {
            return
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_web_view)
        // Falls back to portrait when no orientation extra is present.
        requestedOrientation =
            intent.getIntExtra("screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        pageType = intent.getStringExtra("type") ?: "default"
        if (pageType == "close") {
            findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.fin_applet_ic_webview_close)
        }
        val title: String? = intent.getStringExtra("title")
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setTitle(title)
        }
        val extraUrl = intent.getStringExtra("url")
        Logger.log("extraUrl : ", extraUrl, "WebViewActivity")
        // The file picker is created before the first load, so file inputs on the first page are
        // handled.
        findViewById<FinAppletWebView>(R.id.finAppletWebView)
            .initFilePicker(this)
        // A missing url extra loads an empty string.
        findViewById<FinAppletWebView>(R.id.finAppletWebView)
            .loadUrl(extraUrl ?: "")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // In "close" mode the up button leaves at once; otherwise it behaves like back and
                // walks the web history first.
                if (pageType == "close") {
                    finish()
                } else {
                    onBackPressed()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
