/*
 * Shows an about screen for the currently loaded applet by filling a fixed layout from
 * FinAppState.finAppInfo and FinAppState.finAppConfig. onCreate calls configStatusBar before
 * super.onCreate, inflates the layout, passes its root to configFloatWindow, and then hands off to
 * initViews. initViews binds the toolbar, icon, info text, title and version fields. It shows the
 * subject row only when a group name is present.
 */
package com.syvonix.lib.applet.modules.about

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import app.applet.load.FinAppState
import app.applet.load.ImageLoadCallback
import app.image.ImageLoader
import app.util.replaceAppletName

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.base.BaseActivity

internal class AboutAppletActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        configStatusBar(Color.WHITE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_about_applet)
        // This lookup needs setContentView to have run first, or R.id.root would not be found in
        // the window.
        configFloatWindow(findViewById<LinearLayout>(R.id.root))
        initViews()
    }

    /**
     * Every lookup here targets the layout inflated in onCreate, so this must only run after
     * setContentView.
     */
    fun initViews() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The let block runs only when an action bar exists, which setSupportActionBar has just
        // provided from the toolbar.
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setTitle(getString(R.string.fin_applet_about))
        }

        // All labels below read from this one finAppInfo reference taken at this point.
        val finAppInfo = FinAppState.finAppInfo

        findViewById<ImageView>(R.id.ivIcon).let { iconView ->
            ImageLoader.with(this).load(finAppInfo.appAvatar, ImageLoadCallback(this, iconView))
        }

        findViewById<TextView>(R.id.tvInfo).let {
            it.text = replaceAppletName(getString(R.string.fin_applet_applet_info),
                FinAppState.finAppConfig.appletText)
        }

        findViewById<TextView>(R.id.tvTitle).let {
            // A null appTitle is shown as an empty string.
            it.text = finAppInfo.appTitle ?: ""
        }

        findViewById<TextView>(R.id.tvVersion).let {
            it.text = finAppInfo.appVersion
        }

        findViewById<TextView>(R.id.tvVersionDescription).let {
            it.text = finAppInfo.appVersionDescription
        }

        // A null, empty or whitespace-only groupName hides the divider, label and value together.
        // Both branches set visibility explicitly, so the result does not depend on the layout's
        // defaults.
        if (finAppInfo.groupName.isNullOrBlank()) {
            findViewById<View>(R.id.dividerVersionDescription).visibility = View.GONE
            findViewById<TextView>(R.id.tvSubjectInfoLabel).visibility = View.GONE
            findViewById<TextView>(R.id.tvSubjectInfo).visibility = View.GONE
        } else {
            findViewById<View>(R.id.dividerVersionDescription).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvSubjectInfoLabel).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvSubjectInfo).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvSubjectInfo).text = finAppInfo.groupName
        }
    }
}
