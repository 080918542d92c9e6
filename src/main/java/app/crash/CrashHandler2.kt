/*
 * Records crashes whose stack passes through the applet library, then hands each one on to
 * whichever default uncaught-exception handler was installed before it. The first access to the
 * object captures that earlier handler and installs itself as the process-wide default.
 * setActivity supplies the activity whose app info is attached to a report. Without an activity,
 * the stack trace is recorded with blank fields. With one, a report goes out through the
 * activity's AIDL call only when the app type is "release".
 */
package app.crash

import app.applet.load.FinAppState
import app.log.Logger
import app.util.orZero
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppBaseActivity
import com.syvonix.lib.applet.modules.common.eventRecorder
import java.io.PrintWriter
import java.io.StringWriter

object CrashHandler2 : Thread.UncaughtExceptionHandler {

    private const val TAG = "ExceptionHandler"

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this reads the
     * previous handler before the init block replaces it. Reversed, it would hold this object, and
     * uncaughtException would call itself forever.
     */
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
    /**
     * Holds only the most recent activity passed to setActivity, since each call overwrites the
     * last.
     */
    private var currentActivity: FinAppBaseActivity? = null

    init {
        Thread.setDefaultUncaughtExceptionHandler(this)
        FinAppTrace.d(TAG, "init")
    }

    fun release() {

    }

    fun setActivity(activity: FinAppBaseActivity) {
        currentActivity = activity
    }

    fun handleException(e: Throwable) {
        FinAppTrace.d(TAG, "handleException")
         val stackTraceElements = e.stackTrace
        // A throwable with no frames cannot be attributed to the applet library, so nothing is
        // recorded.
        if (stackTraceElements.isNullOrEmpty()) {
            FinAppTrace.d(TAG, "handleException stackTraceElements is empty")
            return
        }
         // Only crashes whose stack has a frame in com.syvonix.lib.applet are recorded; others
         // are ignored here.
         val firstAppletElement = stackTraceElements.firstOrNull {
            it.className?.contains("com.syvonix.lib.applet") == true
        }
        if (firstAppletElement == null) {
            FinAppTrace.d(TAG, "handleException firstAppletElement is null")
            return
        }

        val msg = stackTraceToString(e)
        Logger.log("handleException ", msg, TAG)
        // With no activity there is no app info to attach, so only the stack trace text is
        // recorded.
        if (currentActivity == null) {
            eventRecorder.recordStartDesc(
                 "",
                 "",
                 "",
                "",
                 "",
                msg
            )
        } else {
            Logger.log("recordEvent ", FinAppState.finAppInfo.appType, "FinAppDataSource")
            // For any other app type, the trace is only logged above and no event is sent.
            if (FinAppState.finAppInfo.appType == "release") {
                // Missing app info becomes empty strings and false, but groupId is passed on as
                // nullable.
                val appId = currentActivity?.mFinAppInfo?.appId ?: ""
                val appVersion = currentActivity?.mFinAppInfo?.appVersion ?: ""
                val sequence = currentActivity?.mFinAppInfo?.sequence.orZero()
                val isGrayVersion = currentActivity?.mFinAppInfo?.isGrayVersion == true
                val frameworkVersion = currentActivity?.mFinAppInfo?.frameworkVersion ?: ""
                val groupId = currentActivity?.mFinAppInfo?.groupId
                val apiServer = currentActivity?.finStoreConfig?.apiServer ?: ""

                // The values are read into locals before the call, so the lambda sends a snapshot
                // of the activity's info.
                currentActivity?.invokeAidlServerApi("recordSandboxCrashEvent") {
                    recordAppletStartFailEvent(appId, appVersion, sequence, isGrayVersion, frameworkVersion, groupId, apiServer, msg, System.currentTimeMillis())
                }
            }
        }
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        handleException(e)
        // Without an earlier handler, the crash is only logged as an error here and goes no
        // further.
        if (defaultHandler == null) {
            FinAppTrace.e(TAG, stackTraceToString(e))
        } else {
            defaultHandler.uncaughtException(t, e)
        }
    }

    /**
     * The output includes the causes that printStackTrace writes, and closing the PrintWriter
     * flushes it into the StringWriter before it is read.
     */
    fun stackTraceToString(e: Throwable): String {
        val stringWriter = StringWriter();
        val printWriter = PrintWriter(stringWriter)
        e.printStackTrace(printWriter)
        printWriter.close()
        return stringWriter.toString()
    }
}
