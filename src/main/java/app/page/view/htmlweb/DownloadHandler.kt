/*
 * Asks the user to confirm each download a web page starts and, once confirmed and storage
 * permissions are available, hands the URL, content disposition and MIME type to the layout's
 * downloadFile. onDownloadStart shows the dialog, the confirm listener carries that request's
 * values, and cancel does nothing. An Activity context can request missing permissions, while any
 * other context goes ahead only if both are already granted.
 */
package app.page.view.htmlweb

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.webkit.DownloadListener
import app.util.fileName
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.modules.permission.isPermissionGranted

/**
 * Handles Downloads from within a FinHTMLWeb page
 */
internal class DownloadHandler(
    private val downloader: HtmlWebLayout,
    private val context: Context
) : DownloadListener {

    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
        FinAppTrace.d(
            "FinHTMLWebLayout",
            "onDownloadStart $url, $userAgent, $contentDisposition, $mimetype, $contentLength"
        )

        // The dialog is cancelable, and dismissing it has the same effect as cancel: nothing is
        // downloaded.
        AlertDialog.Builder(context)
            .setTitle("下载提示")
            .setMessage("是否下载${url?.fileName()}？")
            .setNegativeButton("取消", DialogCancelListener)
            .setPositiveButton("确定", DownloadConfirmListener(url, contentDisposition, mimetype))
            .setCancelable(true)
            .show()
    }

    private object DialogCancelListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
        }
    }

    /**
     * An inner class, so it can reach the handler's context and downloader; each dialog gets its
     * own instance holding that download's values.
     */
    private inner class DownloadConfirmListener(
        private val url: String?,
        private val contentDisposition: String?,
        private val mimeType: String?
    ) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            // Only an Activity can request permissions; if they are denied or requests are
            // disabled, the download is dropped without notice.
            if (context is Activity) {
                context.checkPermissions(
                    *arrayOf(
                        "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                    ),
                    granted = {
                        downloader.downloadFile(url!!, contentDisposition.orEmpty(), mimeType.orEmpty())
                    },
                    denied = {},
                    disableRequestPermissions = {}
                )
            } else if (isPermissionGranted(context,
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                )
            ) {
                // The double-bang operator throws if the page supplied no URL; a missing content
                // disposition or MIME type is passed as an empty string.
                downloader.downloadFile(url!!, contentDisposition.orEmpty(), mimeType.orEmpty())
            }
        }
    }
}
