/*
 * Full-screen pager for a list of MediaViewerData items, opened through start with the list, a
 * starting index and a cache directory passed as intent extras. onCreate reads these extras back,
 * builds a MediaViewerAdapter over them and jumps to the index. Two seconds later it hides the
 * status bar, and onBackPressed shows it again before leaving. When start is given a source view,
 * the launch uses a shared-element scene transition keyed by a string resource.
 */
package com.syvonix.lib.applet.modules.mediaviewer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.viewpager.widget.ViewPager
import app.util.enableDisplayCutout
import app.util.showStatusBar
import app.util.viewDipToPx
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.base.BaseActivity

class MediaViewerActivity : BaseActivity() {
    companion object {
        const val EXTRA_MEDIA_FILE_CACHE_DIR = "mediaFileCacheDir"
        const val EXTRA_MEDIA_DATA = "mediaData"
        const val EXTRA_INDEX = "index"

        fun start(
            activity: Activity,
            mediaData: ArrayList<MediaViewerData>?,
            index: Int,
            view: View?,
            mediaFileCacheDir: String
        ) {
            val intent = Intent(activity, MediaViewerActivity::class.java)
                .putParcelableArrayListExtra(EXTRA_MEDIA_DATA, mediaData)
                .putExtra(EXTRA_INDEX, index)
                .putExtra(EXTRA_MEDIA_FILE_CACHE_DIR, mediaFileCacheDir)
            // With no source view there is nothing to animate from, so a plain launch is used.
            if (view == null) {
                activity.startActivity(intent)
            } else {
                // For the shared element to animate, this transition name has to match the one set
                // on both the source view and the receiving view.
                val shareElement = activity.getString(R.string.fin_applet_share_element)
                ActivityCompat.startActivity(
                    activity,
                    intent,
                    ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, shareElement).toBundle()
                )
            }
        }
    }

    override fun onBackPressed() {
        // Brings back the status bar hidden by the delayed post in onCreate before the activity
        // finishes.
        showStatusBar()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val window = this.window
        // Calls the private two-argument overload, not the inherited colour version, and does so
        // before the layout is set.
        configStatusBar(this, window)
        setContentView(R.layout.fin_applet_activity_media_viewer)
        // Lets the system pick the orientation, whatever orientation the calling activity is
        // locked to.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        val mediaViewerData = intent.getParcelableArrayListExtra<MediaViewerData>(
            EXTRA_MEDIA_DATA
        )
        val index = intent.getIntExtra(EXTRA_INDEX, 0)
        val mediaFileCacheDir = intent.getStringExtra(EXTRA_MEDIA_FILE_CACHE_DIR)

        val viewPager: ViewPager = findViewById(R.id.view_pager)
        // A missing media list gives an empty pager, but a missing cache directory makes the !!
        // throw; start always passes a non-null directory.
        viewPager.adapter = MediaViewerAdapter(
            this,
            mediaViewerData ?: emptyList(),
            mediaFileCacheDir!!
        )
        viewPager.currentItem = index
        viewPager.pageMargin = viewPager.viewDipToPx(16f)

        // Runs on the main thread 2000 ms later; assigning only FULLSCREEN replaces any visibility
        // flags that were set before.
        viewPager.postDelayed({
            // hide the status bar
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        }, 2000)
    }

    /**
     * A translucent status bar lets the pager draw behind it, and enabling the cutout lets content
     * reach into a display notch area.
     */
    private fun configStatusBar(context: Context, window: Window) {
        enableDisplayCutout()
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }
}
