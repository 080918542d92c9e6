/*
 * Turns JSON requests from the page into native cover views and answers each request through the
 * page's callback handler. Insert, remove, update and animate all follow the same path. Blank or
 * unparsable JSON is rejected first. The target view is then looked up by tag in
 * scrollCoversLayout, then fixedCoversLayout, then otherParents. The request is applied and ok or
 * fail is reported for its callbackId. Taps, scrolls and image loads from cover views go back to
 * the page as JSON events through subscribeHandler.
 */
package app.cover

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.chat.PageLayout
import app.log.Logger
import app.util.dipToPxFloat
import app.util.orDefault
import app.util.orZero
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.page.components.coverview.model.AnimateParams
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.page.components.coverview.model.RemoveParams
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

/**
 * otherParents are searched only after both cover layouts. A cover can land in one of them only
 * when a parentId names it or a FrameLayout inside it.
 */
class CoverManager(
    private val pageCore: PageLayout,
    private val scrollCoversLayout: CoverContainerView,
    private val fixedCoversLayout: CoverContainerView,
    private val otherParents: List<FrameLayout>
) :
    CoverHost {

    private val contextLazy: Context by lazy {
        pageCore.context
    }
    private val context: Context
        get() = contextLazy

    /**
     * One Gson instance is created on the first parse and reused for every later request.
     */
    private val gsonLazy: Gson by lazy {
        Gson()
    }
    private val gson: Gson
        get() = gsonLazy

    /**
     * This is the shared insert path for all cover kinds. create receives the chosen parent and
     * the parsed params, and nothing it builds is returned or tracked here. If create throws,
     * neither callback is sent.
     */
    fun insertCover(
        jsonParams: String?,
        callbackId: String?,
        caller: String,
        create: (FrameLayout, CoverParams) -> Unit
    ) {
        // The raw JSON is logged before validation, so failed requests are recorded too.
        Logger.log(
            StringBuilder().append("insert ").append(caller).append(" : ").append(jsonParams).append(", "),
            callbackId,
            "CoversManager"
        )
        // Null, empty or whitespace-only JSON fails at once, without attempting a parse.
        if (jsonParams.isNullOrBlank()) {
            FinAppTrace.d("CoversManager", "$caller : fail with NullOrBlank")
            notifyFail(callbackId, caller)
            return
        }

        var coverParams: CoverParams? = null
        // Malformed JSON makes Gson throw. The exception is logged and then handled like a null
        // result, so the caller gets a single fail callback.
        try {
            coverParams = gson.fromJson(jsonParams, CoverParams::class.java)
        } catch (exception: Exception) {
            exception.printStackTrace()
            FinAppTrace.d("CoversManager", "$caller : fail with ${exception.message}")
        }
        if (coverParams == null) {
            notifyFail(callbackId, caller)
            return
        }

        val parentId = coverParams.parentId
        // Without a parentId the cover goes into a top-level layout. It uses the fixed layout only
        // when fixed is exactly true, so a missing or false flag both select the scrolling layout.
        if (parentId.isNullOrBlank()) {
            // add to fixed layout
            if (coverParams.fixed == true) {
                create(fixedCoversLayout, coverParams)
            } else {
                // add to scroll layout
                create(scrollCoversLayout, coverParams)
            }
        } else {
            // find parent layout and add to parent
            val parentView: FrameLayout? = scrollCoversLayout.findViewWithTag<FrameLayout>(parentId)
                ?: fixedCoversLayout.findViewWithTag(parentId)
                ?: findCoverView(parentId) as? FrameLayout
            // The parent lookup stops at the first match. A duplicate tag in a later layout is
            // never reached. A match from otherParents that is not a FrameLayout becomes null and
            // the request fails.
            if (parentView == null) {
                FinAppTrace.d("CoversManager", "$caller : fail with null parent cover view")
                notifyFail(callbackId, caller)
                return
            } else {
                create(parentView, coverParams)
            }
        }
        // Success is reported only after create has returned.
        notifySuccess(callbackId, caller)
    }

    /**
     * Builds a CoverView2 with the chosen parent and forwards its taps to onCoverTap.
     */
    fun insertTextView(jsonParams: String?, callbackId: String?) {
        insertCover(jsonParams, callbackId, "insertTextView") { parent, coverParams ->
            CoverView2(context, parent, coverParams, object : CoverView3.TouchListener {
                override fun onTouch(cover: CoverView3<*>, event: MotionEvent) {
                    onCoverTap(cover, event)
                }
            })
        }
    }

    /**
     * Image covers report taps to onCoverTap and their loaded size to onCoverImageLoad, which
     * emits the image-load event.
     */
    fun insertImageView(jsonParams: String?, callbackId: String?) {
        insertCover(jsonParams, callbackId, "insertImageView") { parent, coverParams ->
            CoverView(
                context,
                parent,
                coverParams,
                object : CoverView.CoverViewCallback {

                    override fun onTouch(cover: CoverView3<*>, event: MotionEvent) {
                        onCoverTap(cover, event)
                    }

                    override fun onCoverImageLoad(coverImage: CoverView, width: Int, height: Int) {
                        // The label is required because the anonymous callback declares an
                        // onCoverImageLoad with the same signature. An unqualified call would
                        // recurse into the callback itself.
                        this@CoverManager.onCoverImageLoad(coverImage, width, height)
                    }
                })
        }
    }

    fun insertScrollView(jsonParams: String?, callbackId: String?) {
        insertCover(jsonParams, callbackId, "insertScrollView") { parent, coverParams ->
            val scrollView = ScrollCover(context, null, 0)
            // The callback must be set before any touch reaches the view, because ScrollCover
            // reads it as a lateinit property on every dispatched event.
            scrollView.callback = object : ScrollCover.TouchListener {
                override fun onMove(cover: CoverView3<*>, event: MotionEvent) {
                    onCoverScroll(cover, event)
                }

                override fun onTouch(cover: CoverView3<*>, event: MotionEvent) {
                    onCoverTap(cover, event)
                }

                override fun onDispatch(cover: CoverView3<*>, event: MotionEvent) {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {

                        }
                    }
                }
            }
            // parentCover is set only when the parent is itself a cover. Inside a top-level layout
            // it stays null.
            if (parent is CoverView3<*>) {
                scrollView.parentCover = parent
            }
            // contentView becomes the scroll view's single child, filling it. Child covers are
            // later added into contentView rather than into the ScrollView directly.
            scrollView.addView(scrollView.contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // The adapter is attached last, after the callback, parentCover and contentView are
            // all in place.
            scrollView.coverAdapter.attach(parent, coverParams)
        }
    }

    fun removeCover(jsonParams: String?, callbackId: String?, caller: String) {
        FinAppTrace.d("CoversManager", "$caller : $jsonParams, $callbackId")
        if (jsonParams.isNullOrBlank()) {
            notifyFail(callbackId, caller)
            return
        }

        // Removal needs only the viewId, so the lighter RemoveParams type is parsed here instead
        // of CoverParams.
        var coverParams: RemoveParams? = null
        try {
            coverParams = gson.fromJson(jsonParams, RemoveParams::class.java)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        if (coverParams == null) {
            notifyFail(callbackId, caller)
            return
        }
        val viewId = coverParams.viewId
        val coverView =
            scrollCoversLayout.findViewWithTag<View>(viewId) ?: fixedCoversLayout.findViewWithTag<View>(viewId)
            ?: findCoverView(viewId)
        // A view found by tag that is not a cover, such as one of the parent layouts, is left in
        // place and the request fails.
        if (coverView !is CoverView3<*>) {
            notifyFail(callbackId, caller)
            return
        }
        (coverView.parent as? ViewGroup)?.removeView(coverView)
        notifySuccess(callbackId, caller)
    }

    /**
     * Full CoverParams are parsed again and handed to the existing cover's applyParams. This
     * method itself never moves the cover to another parent, even if parentId or fixed differ.
     */
    fun updateCover(jsonParams: String?, callbackId: String?, caller: String) {
        FinAppTrace.d("CoversManager", "$caller : $jsonParams, $callbackId")
        if (jsonParams.isNullOrBlank()) {
            notifyFail(callbackId, caller)
            return
        }

        var coverParams: CoverParams? = null
        try {
            coverParams = gson.fromJson(jsonParams, CoverParams::class.java)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        if (coverParams == null) {
            notifyFail(callbackId, caller)
            return
        }
        val viewId = coverParams.viewId
        // found exist cover view
        val coverView = scrollCoversLayout.findViewWithTag<View>(viewId)
            ?: fixedCoversLayout.findViewWithTag<View>(viewId)
            ?: findCoverView(viewId)
        if (coverView == null) {
            notifyFail(callbackId, caller)
            return
        }

        // A view found by tag that is not a cover cannot take params, so the request fails.
        if (coverView is CoverView3<*>) {
            coverView.applyParams(coverParams)
            notifySuccess(callbackId, caller)
        } else {
            notifyFail(callbackId, caller)
        }
    }

    fun animateCover(jsonParams: String?, callbackId: String?) {
        FinAppTrace.d("CoversManager", "animateCoverView : $jsonParams, $callbackId")
        if (jsonParams.isNullOrBlank()) {
            notifyFail(callbackId, "animateCoverView")
            return
        }

        var animateParams: AnimateParams? = null
        try {
            animateParams = gson.fromJson(jsonParams, AnimateParams::class.java)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        if (animateParams == null) {
            notifyFail(callbackId, "animateCoverView")
            return
        }
        val finalStyle = animateParams.finalStyle
        // An animation without a target style fails before any view lookup.
        if (finalStyle == null) {
            notifyFail(callbackId, "animateCoverView")
            return
        }
        val viewId = animateParams.viewId
        // found exist cover view
        val coverView = scrollCoversLayout.findViewWithTag<View>(viewId)
            ?: fixedCoversLayout.findViewWithTag<View>(viewId)
            ?: findCoverView(viewId)
        if (coverView == null) {
            notifyFail(callbackId, "animateCoverView")
            return
        }

        if (coverView is CoverView3<*>) {

            // Target offsets are measured from the position stored in the cover's current params,
            // because translation is relative to the laid-out position.
            val coverParams = coverView.coverParams
            val finalPosition = coverParams.position

            // Example: finalStyle.left 120 with position.left 100 animates translationX to 20 dp
            // converted to pixels. A null left keeps the current translationX, so that axis does
            // not move. Rotation, opacity and scale are always set from finalStyle through orZero
            // or orDefault(1f), never from the view's current values.
            coverView.animate()
                .setDuration(animateParams.duration)
                .rotation(finalStyle.rotate.orZero().toFloat())
                .alpha(finalStyle.opacity.orDefault(1f))
                .scaleX(finalStyle.scaleX.orDefault(1f))
                .scaleY(finalStyle.scaleY.orDefault(1f))
                .translationX(
                    if (finalStyle.left == null) coverView.translationX
                    else context.dipToPxFloat(
                        (finalStyle.left.orZero()
                            - finalPosition?.left.orZero()).toFloat()
                    )
                )
                .translationY(
                    if (finalStyle.top == null) coverView.translationY
                    else context.dipToPxFloat(
                        (finalStyle.top.orZero()
                            - finalPosition?.top.orZero()).toFloat()
                    )
                )
                .start()

            // Success is reported as soon as the animation starts, not when it finishes.
            notifySuccess(callbackId, "animateCoverView")
        } else {
            notifyFail(callbackId, "animateCoverView")
        }
    }

    /**
     * The ok string is built from the method name and delivered to callbackId through the page.
     */
    fun notifySuccess(callbackId: String?, method: String) {
        pageCore.invokeCallbackHandler(callbackId, apiOkString(method))
    }

    /**
     * The fail string is built from the method name in the same way and goes to the same handler.
     */
    fun notifyFail(callbackId: String?, method: String) {
        pageCore.invokeCallbackHandler(callbackId, apiFailString(method))
    }


    /**
     * Each parent in otherParents is tried in list order, and the parent itself may match. The
     * search stops at the first hit and returns null when the list is empty or nothing matches.
     */
    fun findCoverView(viewId: String): View? {
        var coverView: View? = null
        for (parent in otherParents) {
            coverView = parent.takeIf { it.tag == viewId } ?: parent.findViewWithTag(viewId)
            if (coverView != null) break
        }
        return coverView
    }


    /**
     * Builds a single-touch payload. clientX and clientY are relative to the cover view, while
     * pageX and pageY are raw screen coordinates. For a ScrollCover the event received is the
     * stored down event, so the tap reports where the finger went down.
     */
    fun onCoverTap(cover: CoverView3<*>, motionEvent: MotionEvent) {
        val coverParams = cover.coverParams
        val viewId = coverParams.viewId
        FinAppTrace.d(
            "CoversManager",
            "onCoverViewTapEvent $viewId $coverParams ${motionEvent.actionIndex}"
        )
        val json = JSONObject()
            .put("viewId", viewId)
            .put(
                "touches", JSONArray()
                    .put(
                        JSONObject()
                            .put("clientX", motionEvent.x)
                            .put("clientY", motionEvent.y)
                            .put("pageX", motionEvent.rawX)
                            .put("pageY", motionEvent.rawY)
                            .put("force", motionEvent.pressure)
                            // 默认是0, 如果支持多手势应该动态获取触摸的顺序
                            .put("identifier", 0)
                    )
            )
        // Image covers (CoverView) send the image tap event. Every other cover, scroll covers
        // included, sends the generic view tap event.
        pageCore.subscribeHandler(
            if (cover is CoverView) "custom_event_onCoverImageTapEvent" else "custom_event_onCoverViewTapEvent",
            json.toString()
        )
    }

    fun onCoverScroll(cover: CoverView3<*>, motionEvent: MotionEvent) {
        val coverParams = cover.coverParams
        val viewId = coverParams.viewId
        FinAppTrace.d(
            "CoversManager",
            "onCoverViewScrollEvent $viewId ${motionEvent.actionIndex}"
        )
        // Only scroll covers emit scroll events. scrollTop is scrollY in pixels with no dp
        // conversion. ScrollCover calls onMove before its own scroll handling, so the value is
        // read before the current move is applied.
        if (cover is ScrollCover) {
            val json = JSONObject()
                .put("viewId", viewId)
                .put("scrollTop", cover.scrollY)
            pageCore.subscribeHandler(
                "custom_event_onCoverViewScrollEvent",
                json.toString()
            )
        }
    }

    /**
     * Width and height are forwarded exactly as the image cover reports them.
     */
    fun onCoverImageLoad(coverImage: CoverView, width: Int, height: Int) {
        val coverParams = coverImage.coverParams
        val viewId = coverParams.viewId
        FinAppTrace.d("CoversManager", "onCoverImageViewLoad $viewId, $width, $height")
        val json = JSONObject()
            .put("viewId", viewId)
            .put("width", width)
            .put("height", height)
        pageCore.subscribeHandler(
            "custom_event_onCoverImageViewLoad",
            json.toString()
        )
    }
}
