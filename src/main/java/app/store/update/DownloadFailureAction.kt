/*
 * Turns a download failure message into a failure notification for the callback's applet through
 * FinAppAidlRouter, passing the message as both detail arguments.
 */
package app.store.update

import app.aidl.router.FinAppAidlRouter

internal class DownloadFailureAction constructor(
    private val infoCallback: StoreImpl.AppletInfoCallback
) : (String) -> Unit {
    override fun invoke(failureInfo: String) {
        reportFailure(failureInfo)
    }

    private fun reportFailure(failureInfo: String) {
        FinAppAidlRouter.notifyAppletInfoFailureById(
            infoCallback.appletId, false, failureInfo, failureInfo
        )
    }
}
