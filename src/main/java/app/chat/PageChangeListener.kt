/*
 * Turns layout changes of a view into page show and hide reports. On each layout pass it asks the
 * PageManager for the current top page and compares it with the page remembered from the previous
 * pass, checking both path and webViewId; only a change counts. On a change, the old page is
 * reported hidden and the new one shown. Each report goes through a named AIDL server call on the
 * activity, and only when the app type is "release".
 */
package app.chat

import android.view.View
import app.applet.load.FinAppState
import app.applet.load.PageManager
import app.util.orZero
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * 用于记录页面布局日志并上传埋点事件
 * */
internal class PageChangeListener(
        private val activity: FinAppHomeActivity,
        private val pageManager: PageManager
) : View.OnLayoutChangeListener {

    /**
     * Holds the top page seen at the last change. It is null until the first page appears, so the
     * first page produces only a show event.
     */
    private var lastPage: PageView? = null

    override fun onLayoutChange(
            v: View?,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
    ) {

        // A local extension on Any, so TAG() resolves with the listener as receiver and returns a
        // fixed log tag.
        fun Any.TAG() : String {
            return "OnPageChangeListener"
        }

        val topPage = pageManager.getCurrentPage()
        if (topPage == null) {
            FinAppTrace.d(TAG(), "onLayoutChange topPage null")
            return
        }

        FinAppTrace.d(TAG(), "onLayoutChange topPage pageId : ${topPage.webViewId} & pagePath : ${topPage.pagePath}")

        //  如果上一个页面不为空，判断是否是同一个页面,如果相同返回
        val lastTimeTopPage = lastPage
        // Layout passes that keep the same page, such as a resize, end here without any report.
        if (lastTimeTopPage != null &&
                lastTimeTopPage.pagePath == topPage.pagePath &&
                lastTimeTopPage.webViewId == topPage.webViewId) {

            FinAppTrace.d(TAG(), "onLayoutChange isSamePage")
            return
        }

        //  否则表示不是同一个页面，上报上一个页面的隐藏事件
        lastTimeTopPage?.let { topPage ->
            FinAppTrace.d(TAG(), "onPageHide pageId : ${topPage.webViewId} & pagePath : ${topPage.pagePath}")

            // The release check reads FinAppState.finAppInfo, while the reported fields come from
            // activity.mFinAppInfo.
            FinAppState.finAppInfo.let {
                FinAppTrace.d("FinAppDataSource", "recordEvent ${it.appType}")
                if (it.appType == "release") {
                    activity.invokeAidlServerApi("recordPageHideEvent") {
                        try {
                            // Inside this let, topPage is the previous page and shadows the new
                            // one. Null ids and versions are sent as empty strings, and a null
                            // sequence as zero.
                            activity.mFinAppInfo.let {
                                // Hide events use recordPageHideEvent while show events use recordPageShowEvent;
                                // both send the same fields and current time.
                                recordPageHideEvent(
                                        it.appId ?: "",
                                        it.appVersion ?: "",
                                        it.sequence.orZero(),
                                        it.isGrayVersion,
                                        it.frameworkVersion ?: "",
                                        it.groupId,
                                        activity.finStoreConfig.apiServer,
                                        topPage.webViewId.toString(),
                                        topPage.pagePath,
                                        System.currentTimeMillis()
                                )
                            }


                        } catch (e: Exception) {
                            // A failed hide report is printed and dropped, so it does not escape
                            // into the listener.
                            e.printStackTrace()
                        }
                    }
                }
            }
        }

        // The new page is remembered before the release check and regardless of its result, so
        // non-release apps also skip repeat pages on later passes.
        lastPage = topPage
        FinAppTrace.d(TAG(), "onPageShow pageId : ${topPage.webViewId} & pagePath : ${topPage.pagePath}")
        FinAppState.finAppInfo.let {
            FinAppTrace.d("FinAppDataSource", "recordEvent ${it.appType}")
            if (it.appType == "release") {
                activity.invokeAidlServerApi("recordPageShowEvent") {
                    try {
                        activity.mFinAppInfo.let {
                            // Sends the same fields as the hide report, with the timestamp taken
                            // when the lambda runs.
                            recordPageShowEvent(
                                    it.appId ?: "",
                                    it.appVersion ?: "",
                                    it.sequence.orZero(),
                                    it.isGrayVersion,
                                    it.frameworkVersion ?: "",
                                    it.groupId,
                                    activity.finStoreConfig.apiServer,
                                    topPage.webViewId.toString(),
                                    topPage.pagePath,
                                    System.currentTimeMillis()
                            )
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

    }
}
