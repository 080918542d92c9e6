/*
 * Checks the unpacked framework directory for the activity's store name and framework version,
 * then either continues or fails the applet launch. The root must hold at least two
 * subdirectories. A css subdirectory needs at least one CSS file, and a script subdirectory needs
 * at least two script files. If the layout passes, the successful flag chooses between loading the
 * service and reporting an unzip failure. Any failed layout check reports a framework-load failure
 * instead.
 */
package app.applet.load

import app.task.CssFilter
import app.task.DirectoryFilter
import app.task.ScriptFilter
import app.util.getFrameworkDirByName
import app.util.replaceAppletName
import com.syvonix.lib.applet.R

internal class UnzipCheckTask constructor(private val host: OwnerCallback, private val successful: Boolean) :
    Runnable {
    override fun run() {
        val activity = host.owner.activity
        val storeRootDir = getFrameworkDirByName(activity, activity.finAppletStoreName, activity.frameworkVersion)
        if (storeRootDir.exists()) {
            val children = storeRootDir.listFiles(DirectoryFilter())
            // Other directory names are not checked, and a missing css or script directory does
            // not fail the check as long as two subdirectories exist.
            if (children != null && children.size >= 2) {
                var validSubDirs = true
                for (child in children) {
                    when (child.name) {
                        "css" -> {
                            val cssFiles = child.listFiles(CssFilter())
                            if (cssFiles == null || cssFiles.size < 1) {
                                validSubDirs = false
                                break
                            }
                        }
                        "script" -> {
                            val scriptFiles = child.listFiles(ScriptFilter())
                            if (scriptFiles == null || scriptFiles.size < 2) {
                                validSubDirs = false
                                break
                            }
                        }
                    }
                }

                if (validSubDirs) {
                    if (successful) {
                        activity.recordTraceEvent("unzip_done")
                        // The unzip_done trace event is recorded before loadService, and usage is
                        // recorded after it.
                        host.owner.loadService()
                        activity.recordAppletUsage(host.owner.finAppInfo.appId)
                    } else {
                        // The unzip-failure text has its applet name replaced by the configured
                        // appletText before it is recorded and reported.
                        val errorMsg = replaceAppletName(activity.getString(R.string.fin_applet_unzip_failed),
                            activity.mFinAppConfig.appletText)
                        recordStartFailure(errorMsg)
                        activity.onOpenAppletFailure(errorMsg)
                    }

                    return
                }
            }
        }

        // Reached when the root is missing, when listing returns null or fewer than two
        // directories, or when a css or script check breaks the loop.
        val errorMsg = activity.getString(R.string.fin_applet_framework_load_failed)
        recordStartFailure(errorMsg)
        activity.onOpenAppletFailure(errorMsg)
    }

    private fun recordStartFailure(errorMsg: String) {
        host.owner.recordStartFailure(errorMsg)
    }
}
