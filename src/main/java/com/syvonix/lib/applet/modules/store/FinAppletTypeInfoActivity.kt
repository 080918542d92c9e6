/*
 * Shows the details of a mini program, or an error, and lets the user open it as a trial. Each
 * companion method starts the activity with one of three extras: an app type string, a FinAppInfo
 * serialized to JSON, or a parcelable Error. onCreate reads only the app type, which labels the
 * button, while the JSON info and the error are read in onNewIntent, which fills either the info
 * panel or the error panel. startTrial later hands the info kept by onNewIntent to the app
 * manager, so the button does nothing until valid info has arrived.
 */
package com.syvonix.lib.applet.modules.store

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import app.util.addTaskFlags
import app.util.startByIntent
import app.store.update.AvatarLoader
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.common.gSon
import kotlin.jvm.internal.Ref

internal class FinAppletTypeInfoActivity : BaseActivity() {

    /**
     * Set in onCreate from the intent, or empty when the extra is missing.
     */
    private lateinit var appType: String
    /**
     * Stays null until onNewIntent parses valid info, and returns to null when a later intent
     * carries no parsable info.
     */
    private var finAppInfo: FinAppInfo? = null

    companion object {
        fun startWithAppType(context: Context, appType: String) {
            val intent = Intent(context, FinAppletTypeInfoActivity::class.java)
                .putExtra("appType", appType)
            intent.addTaskFlags()
            intent.startByIntent(context)
        }

        fun startWithInfo(context: Context, finAppInfo: FinAppInfo) {
            val intent = Intent(context, FinAppletTypeInfoActivity::class.java)
                .putExtra("finAppInfo", gSon.toJson(finAppInfo))
            intent.addTaskFlags()
            intent.startByIntent(context)
        }

        fun startWithError(context: Context, error: Error) {
            val intent = Intent(context, FinAppletTypeInfoActivity::class.java)
                .putExtra("error", error)
            intent.addTaskFlags()
            intent.startByIntent(context)
        }
    }

    /**
     * Shows the error panel and hides the info and loading panels, so only one of the three is
     * visible.
     */
    private fun showError(title: String?, message: String?) {
        findViewById<TextView>(R.id.tvErrorTitle).text = title
        findViewById<TextView>(R.id.tvErrorMessage).text = message
        findViewById<RelativeLayout>(R.id.rlError).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.rlAppletInfo).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rlLoading).visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        configStatusBar(ContextCompat.getColor(this, R.color.color_fafafa))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_applet_type_info)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setTitle("")
        findViewById<TextView>(R.id.tvClose).setOnClickListener { onBackPressed() }
        // A missing extra becomes an empty string, which getTypeLabel maps to an empty label in
        // the button text.
        appType = intent.getStringExtra("appType") ?: ""
        findViewById<Button>(R.id.btnNext).text = getString(R.string.fin_applet_go_to_applet_type, getTypeLabel(appType))
        findViewById<Button>(R.id.btnNext).setOnClickListener { startTrial() }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) return
        // An error extra takes precedence, and the info extra is not read when one is present.
        val error = intent.getParcelableExtra<Error>("error")
        if (error != null) {
            showError(error.title, error.message)
            return
        }
        // Any parse exception is caught and handled like a missing info extra.
        val info = try {
            gSon.fromJson(intent.getStringExtra("finAppInfo"), FinAppInfo::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        finAppInfo = info
        FinAppTrace.d("FinAppletTypeInfo", "onNewIntent finAppInfo : $finAppInfo")
        // Both missing and unparsable info end here, which shows the empty-info title with an
        // empty message.
        if (info == null) {
            val message = getString(R.string.fin_applet_app_info_is_empty)
            showError(message, "")
            return
        }
        val avatarLoadCount = Ref.IntRef()
        avatarLoadCount.element = 0
        AvatarLoader(this, info.appAvatar, avatarLoadCount).invoke()
        findViewById<TextView>(R.id.tvName).text = info.appTitle ?: ""
        findViewById<TextView>(R.id.tvType).text = getTypeLabel(info.appType ?: "")
        findViewById<TextView>(R.id.tvDeveloper).text = info.createdBy ?: ""
        findViewById<TextView>(R.id.tvVersion).text = info.appVersion ?: ""
        // createdTime is shown as year-month-day and 24-hour time in the device's default time
        // zone.
        findViewById<TextView>(R.id.tvUploadTime).text = DateFormat.format("yyyy-MM-dd HH:mm:ss", info.createdTime).toString()
        findViewById<TextView>(R.id.tvVersionDescription).text = info.appVersionDescription ?: ""
        findViewById<RelativeLayout>(R.id.rlAppletInfo).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.rlError).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rlLoading).visibility = View.GONE
    }

    private fun getTypeLabel(appType: String): String {
        // Maps the five known type strings to localized labels, and any other value, for example
        // "beta" or "", gives an empty string.
        return when (appType) {
            "trial" -> getString(R.string.fin_applet_type_trial)
            "release" -> getString(R.string.fin_applet_type_release)
            "development" -> getString(R.string.fin_applet_type_development)
            "temporary" -> getString(R.string.fin_applet_type_temporary)
            "review" -> getString(R.string.fin_applet_type_review)
            else -> ""
        }
    }

    private fun startTrial() {
        // Does nothing while finAppInfo is null; otherwise the activity finishes even when
        // finAppManager is null and nothing is launched.
        finAppInfo?.also {
            FinAppClient.finAppManager?.startTrialAppDirectly(this, it)
            finish()
        }
    }
}
