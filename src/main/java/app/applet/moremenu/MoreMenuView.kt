/*
 * Builds the applet's more-menu overlay: a dimmed mask over a scrolling panel with the app avatar,
 * title and type label, a row of built-in items and a row of registered items. toggle drives
 * visibility. Showing runs refreshMenu, which rebuilds the built-in items and then starts the
 * slide-in animation and the background fade; hiding plays both in reverse and sets the view GONE
 * when the exit animation ends. Item clicks close the menu and go to the page as onShareAppMessage
 * or onMenuButtonList events, to the host over the AIDL server, or to a feedback web page. The
 * context must be a FinAppHomeActivity, and the listener must also implement
 * WebLayoutInfoProvider, because both are cast without checks.
 */
package app.applet.moremenu

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.RelativeLayout.CENTER_VERTICAL
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.aidl.router.ApiCallback
import app.aidl.router.FinAppAidlServer
import app.applet.load.FinAppState
import app.applet.load.ImageLoadCallback
import app.chat.PageView
import app.chat.WebLayoutInfoProvider
import app.image.ImageLoader
import app.async.AsyncRunner
import app.util.createIntent
import app.util.dipToPx
import app.util.getAppLabel
import app.util.getFloatWindowHeight
import app.util.getScreenOrientation
import app.util.viewDipToPx
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.about.AboutAppletActivity
import com.syvonix.lib.applet.modules.common.androidSystemVersion
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuType
import com.syvonix.lib.applet.rest.model.MenuInfo
import com.syvonix.lib.applet.rest.model.MenuInfoItem
import com.google.gson.reflect.TypeToken
import org.json.JSONArray
import org.json.JSONObject

/**
 * Open so that a style-specific subclass such as SimpleMoreMenuView can override the layout,
 * adapter and item-placement hooks, while this class keeps the animation and click routing.
 */
open class MoreMenuView(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        // Picks the menu view matching the configured more-menu style
        fun create(context: Context): MoreMenuView {
            // A style of 1 selects SimpleMoreMenuView; any other value, including a null uiConfig
            // or a null style, falls back to this default view.
            return when (FinAppState.finAppConfig.uiConfig?.moreMenuStyle) {
                1 -> SimpleMoreMenuView(context)
                else -> MoreMenuView(context)
            }
        }
    }

    /**
     * Must be set through setMoreMenuListener before the first toggle or click, since refreshMenu
     * and onMenuItemClicked read it. A lateinit read before that throws.
     */
    private lateinit var moreMenuListener: MoreMenuListener
    internal lateinit var showAnimation: Animation
    private lateinit var hideAnimation: Animation
    internal lateinit var bgValueAnimator: ValueAnimator
    /**
     * Set by the listeners of both the show and hide animations. While it is true, toggle ignores
     * calls, so a second tap cannot start an opposite animation mid-way.
     */
    private var isAnimationRunning: Boolean = false
    private lateinit var ivAvatar: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvAppType: TextView
    internal lateinit var rvInnerMenuItems: RecyclerView
    internal lateinit var dividerRegisterMenuItems: View
    internal lateinit var rvRegisterMenuItems: RecyclerView
    private lateinit var tvCancel: View
    internal lateinit var svContent: ScrollView
    private lateinit var rlContent: RelativeLayout
    /**
     * The two delegates each call createInnerAdapter, so the inner row and the registered row get
     * separate adapter instances that share the same click routing.
     */
    val innerMenuItemsAdapter: MoreMenuAdapter by lazy { createInnerAdapter() }
    val registerMenuItemsAdapter: MoreMenuAdapter by lazy { createInnerAdapter() }
    /**
     * Read once on first use and cached, with an empty string when the app info has no id.
     */
    internal val appId: String by lazy { FinAppState.finAppInfo.appId ?: "" }
    /**
     * Cached on first use; refreshMenu only checks it for blankness and loads the image from the
     * current app info.
     */
    private val appAvatar: String by lazy { FinAppState.finAppInfo.appAvatar ?: "" }
    /**
     * Three states. True adds an enabled forward item, and false adds it with a trailing false
     * flag. Null, the default, makes refreshMenu ask the page through an onShareAppMessage check
     * before laying out.
     */
    private var showForwardMenuByAppletApi: Boolean? = null
    /**
     * Target colour of the mask fade; bgValueAnimator runs from 0 (fully transparent) to this
     * colour.
     */
    private val backgroundColor: Int by lazy { ContextCompat.getColor(context, R.color.color_99969696) }
    internal val dip20: Int by lazy { context.dipToPx(20) }
    internal val dip40: Int by lazy { context.dipToPx(40) }

    init {
        // inflateLayout attaches the layout to this view, so the found views are its children. The
        // listeners, adapters and hidden state must be in place before innerPrepareAnimation,
        // which the first toggle relies on.
        inflateLayout().let {
            it.findViewById<RelativeLayout>(R.id.rlAboutApplet).setOnClickListener(AboutClickListener(this))
            ivAvatar = it.findViewById(R.id.ivAvatar)
            tvTitle = it.findViewById(R.id.tvTitle)
            tvAppType = it.findViewById(R.id.tvAppType)
            updateAppType()
            rvInnerMenuItems = it.findViewById<RecyclerView>(R.id.rvInnerMenuItems).apply {
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                adapter = innerMenuItemsAdapter
            }
            dividerRegisterMenuItems = it.findViewById(R.id.dividerRegisterMenuItems)
            rvRegisterMenuItems = it.findViewById<RecyclerView>(R.id.rvRegisterMenuItems).apply {
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                adapter = registerMenuItemsAdapter
            }
            tvCancel = it.findViewById<View>(R.id.tvCancel).apply {
                setOnClickListener(CloseClickListener(this@MoreMenuView))
            }
            svContent = it.findViewById<ScrollView>(R.id.svContent).apply {
                // Setting even a null listener makes the scroll view clickable, so taps inside the
                // panel are consumed and do not fall through to the mask listener set below.
                setOnClickListener(null)
            }
            rlContent = it.findViewById(R.id.rlContent)
            // Taps on the area outside the panel reach this view itself.
            setOnClickListener(MaskClickListener(this))
            // Starts hidden; toggle treats any state other than VISIBLE as closed and opens the
            // menu.
            visibility = View.GONE
        }
        // Loads the animations only after the views exist, because the hide listener changes this
        // view's visibility and the animator changes its background.
        innerPrepareAnimation()
    }

    /**
     * Portrait or floating-window mode uses the rounded item selector; landscape in full-screen
     * mode uses the variant without corners, matching the flat side panel that applyLayout builds.
     */
    open fun setCancelBackground(orientation: Int) {
        val isFloatModel: Boolean = FinAppState.finAppConfig.isFloatModel
        if (orientation == ORIENTATION_PORTRAIT || isFloatModel) {
            tvCancel.setBackgroundResource(R.drawable.fin_applet_selector_more_menu_item_icon_bg)
        } else {
            tvCancel.setBackgroundResource(R.drawable.fin_applet_selector_more_menu_cancel_txt_no_corner_bg)
        }
    }

    fun setMoreMenuListener(moreMenuListener: MoreMenuListener) {
        this.moreMenuListener = moreMenuListener
    }

    /**
     * Closes the menu first, unless an animation is running, and then opens the about screen as a
     * new activity.
     */
    open fun openAboutPage() {
        toggle()
        context.startActivity(createIntent(context, AboutAppletActivity::class.java))
    }

    /**
     * Every item click from either row goes through onMenuItemClicked, which closes the menu and
     * then routes the action.
     */
    open fun createInnerAdapter(): MoreMenuAdapter {
        val context: Context? = getContext()
        return MoreMenuAdapter(context!!, object : (MoreMenuItem) -> Unit {
            override fun invoke(menuItem: MoreMenuItem) {
                this@MoreMenuView.onMenuItemClicked(menuItem)
            }
        })
    }

    /**
     * Passing this as the root attaches the inflated layout to the view and returns the view
     * itself, not the layout's top child.
     */
    open fun inflateLayout(): View = inflate(getContext(), R.layout.fin_applet_more_menu, this)


    /**
     * Starts the panel's exit animation and plays the mask fade backwards from grey to
     * transparent. The GONE state is only set in the exit animation's end listener.
     */
    fun hideContent() {
        svContent.startAnimation(hideAnimation)
        bgValueAnimator.reverse()
    }

    /**
     * Rebuilds both animations and the fade animator for the current orientation. It runs in init
     * and again in applyLayout, so the slide direction follows the latest screen rotation.
     */
    fun innerPrepareAnimation() {
        val orientation = context.getScreenOrientation()
        val isFloatModel = FinAppState.finAppConfig.isFloatModel
        val inAnimRes: Int
        val outAnimRes: Int
        // Only landscape in full-screen mode uses the side-panel enter and exit animations;
        // portrait and floating-window mode always use the vertical ones.
        if (orientation == ORIENTATION_LANDSCAPE && !isFloatModel) {
            inAnimRes = R.anim.fin_applet_more_menu_content_enter_land
            outAnimRes = R.anim.fin_applet_more_menu_content_exit_land
        } else {
            inAnimRes = R.anim.fin_applet_more_menu_content_enter
            outAnimRes = R.anim.fin_applet_more_menu_content_exit
        }
        showAnimation = AnimationUtils.loadAnimation(context, inAnimRes).apply {
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(paramAnimation: Animation?) {}
                override fun onAnimationStart(animation: Animation?) {
                    isAnimationRunning = true
                }
                override fun onAnimationEnd(animation: Animation?) {
                    isAnimationRunning = false
                }
            })
        }
        hideAnimation = AnimationUtils.loadAnimation(context, outAnimRes).apply {
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(paramAnimation: Animation?) {}
                override fun onAnimationStart(animation: Animation?) {
                    isAnimationRunning = true
                }
                override fun onAnimationEnd(animation: Animation?) {
                    // Hiding the whole view here, rather than in hideContent, keeps the panel on
                    // screen until the exit animation has finished.
                    visibility = View.GONE
                    isAnimationRunning = false
                }
            })
        }
        // ArgbEvaluator blends each channel, so the mask goes from transparent to the grey colour
        // over 300 ms; hideContent plays the same animator backwards.
        bgValueAnimator = ValueAnimator.ofObject(ArgbEvaluator(), 0, backgroundColor).apply {
            addUpdateListener{setBackgroundColor(it.animatedValue as Int)}
            duration = 300L
        }
    }

    /**
     * Release builds show no type label. Other types show the text from getAppTypeText, unless
     * that text is null or blank, in which case the label is hidden and cleared.
     */
    fun updateAppType() {
        val fAppInfo = FinAppState.finAppInfo
        if (fAppInfo.appType == "release") {
            tvAppType.apply {
                visibility = View.GONE
                text = ""
            }
        } else {
            val str = fAppInfo.getAppTypeText(context)
            if (str.isNullOrBlank()) {
                tvAppType.apply {
                    visibility = View.GONE
                    text = ""
                }
            } else {
                tvAppType.apply {
                    visibility = View.VISIBLE
                    text = str
                }
            }
        }
    }

    /**
     * Item ids are strings, so the built-in items are matched by comparing against each resource
     * id turned into a string. Any other id is treated as a registered item.
     */
    fun onMenuItemClicked(item: MoreMenuItem) {
        // Closes the menu before acting. If an animation is running, the toggle is ignored but the
        // action still runs.
        toggle()
        var jsonObject: JSONObject

        val finAppInfo = (context as FinAppHomeActivity).mFinAppInfo
        when (item.id) {
            // Forward sends the page an onShareAppMessage event with the title, description,
            // thumbnail and page path, each defaulting to an empty string, plus from set to menu.
            R.id.fin_applet_more_menu_item_forward.toString() -> {
                jsonObject = JSONObject()
                jsonObject.put("title", finAppInfo.appTitle ?: "")
                jsonObject.put("desc", finAppInfo.appDescription ?: "")
                jsonObject.put("imageUrl", finAppInfo.appThumbnail ?: "")
                jsonObject.put("path", (moreMenuListener as WebLayoutInfoProvider).getPagePath() ?: "")
                jsonObject.put("from", "menu")
                var currentUrl = (moreMenuListener as WebLayoutInfoProvider).getCurrentUrl()
                // webViewUrl is added only for http or https URLs, so local or blank URLs leave
                // the key out entirely.
                if (URLUtil.isNetworkUrl(currentUrl)) {
                    jsonObject.put("webViewUrl", currentUrl)
                }
                (context as FinAppHomeActivity).subscribeHandler(
                    "onShareAppMessage",
                    jsonObject.toString(),
                    (moreMenuListener as WebLayoutInfoProvider).getWebViewId(),
                    null
                )
            }
            R.id.fin_applet_more_menu_item_back_to_home.toString() -> {
                (context as FinAppHomeActivity).backToHomePage()
            }
            // Opens the feedback page on the store's API server, with the app, device and system
            // details passed as query parameters in a single URL.
            R.id.fin_applet_more_menu_item_feedback_and_complaint.toString() -> {
                var apiServer = FinAppState.finAppInfo.finStoreConfig.apiServer
                val bindedName = getAppLabel(context)
                val appVersion = finAppInfo.appVersion
                val sysType = androidSystemVersion
                val deviceBrand = Build.BRAND
                val deviceModel = Build.MODEL
                val appLogo = finAppInfo.appAvatar?.substringAfterLast("/")
                val url = "$apiServer/mop/scattered-page/#/feedback?appId=$appId&appName=${finAppInfo.appTitle}&bindName=$bindedName&appVersion=$appVersion&sdkVersion=2.34.1&sysType=$sysType&deviceBrand=$deviceBrand&deviceModel=$deviceModel&appLogo=$appLogo"
                WebViewActivity.Launcher.start(
                    context,
                    url,
                    context.getString(R.string.fin_applet_more_menu_feedback_and_complaint),
                    "close",
                    1
                )
            }
            else -> {
                // COMMON items belong to the host app, so the click goes over AIDL with the app's
                // identity fields; items of any other type are handed to the page instead.
                if (item.type == MoreMenuType.COMMON) {
                    (context as FinAppHomeActivity).invokeAidlServerApi(
                        "onRegisteredMoreMenuItemClicked",
                        object : (FinAppAidlServer) -> Unit {
                            override fun invoke(apiServer: FinAppAidlServer) {
                                try {
                                    val jsonObject: JSONObject = JSONObject()
                                    jsonObject.put("appTitle", finAppInfo.appTitle)
                                    jsonObject.put("appAvatar", finAppInfo.appAvatar)
                                    jsonObject.put("appId", finAppInfo.appId)
                                    jsonObject.put("appType", finAppInfo.appType)
                                    jsonObject.put("userId", finAppInfo.userId)
                                    jsonObject.put("cryptInfo", finAppInfo.cryptInfo)
                                    try {
                                        // The callbacks ignore every result, so a failed or
                                        // cancelled host call leaves no trace beyond a printed
                                        // stack trace from a thrown exception.
                                        apiServer.onRegisteredMoreMenuItemClicked(
                                            appId,
                                            (moreMenuListener as WebLayoutInfoProvider).getPagePath(),
                                            item.id,
                                            jsonObject.toString(),
                                            null,
                                            object : ApiCallback.AidlCallbackStub() {
                                                override fun onFailure(code: Int, error: String?) {}

                                                override fun onSuccess(response: String?) {}

                                                override fun onCancel() {}
                                            })
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        })
                } else {
                    // Page-owned items reuse the share payload and add menuId, so the page can
                    // tell which registered item was tapped.
                    jsonObject = JSONObject()
                    jsonObject.put("menuId", item.id)
                    jsonObject.put("title", finAppInfo.appTitle ?: "")
                    jsonObject.put("desc", finAppInfo.appDescription ?: "")
                    jsonObject.put("imageUrl", finAppInfo.appThumbnail ?: "")
                    jsonObject.put("path", (moreMenuListener as WebLayoutInfoProvider).getPagePath() ?: "")
                    jsonObject.put("from", "menu")
                    var currentUrl = (moreMenuListener as WebLayoutInfoProvider).getCurrentUrl()
                    if (URLUtil.isNetworkUrl(currentUrl)) {
                        jsonObject.put("webViewUrl", currentUrl)
                    }
                    (context as FinAppHomeActivity).subscribeHandler(
                        "onMenuButtonList",
                        jsonObject.toString(),
                        (moreMenuListener as WebLayoutInfoProvider).getWebViewId(),
                        null
                    )
                }
            }
        }
    }

    /**
     * Opens or closes the menu depending on the current visibility, and does nothing while an
     * animation is running.
     */
    fun toggle() {
        if (isAnimationRunning) {
            return
        }
        // Opening rebuilds the menu contents first; the callback then makes the view visible and
        // starts the slide-in and the mask fade together.
        if (visibility != View.VISIBLE) {
            refreshMenu(object : () -> Unit {
                override fun invoke() {
                    this@MoreMenuView.visibility = View.VISIBLE
                    this@MoreMenuView.svContent.startAnimation(this@MoreMenuView.showAnimation)
                    this@MoreMenuView.bgValueAnimator.start()
                }
            })
        } else {
            hideContent()
        }
    }

    /**
     * Applies an orientation change. It hides the menu, rebuilds the animations for the new
     * orientation and then changes the panel's size and background.
     */
    fun applyLayout(orientation: Int) {
        hideContent()
        innerPrepareAnimation()
        val innerMenuLayoutParams = this.svContent.layoutParams
        val menuLayoutParams = this.rlContent.layoutParams
        val innerMenuItemsLayoutParams = this.rvInnerMenuItems.layoutParams as RelativeLayout.LayoutParams
        val isFloatModel = FinAppState.finAppConfig.isFloatModel
        // Portrait or floating-window mode uses a full-width bottom sheet whose height wraps its
        // content and which has a shaped background.
        if (orientation == ORIENTATION_PORTRAIT || isFloatModel) {
            innerMenuLayoutParams.width = MATCH_PARENT
            innerMenuLayoutParams.height = WRAP_CONTENT
            menuLayoutParams.height = WRAP_CONTENT
            innerMenuItemsLayoutParams.removeRule(CENTER_VERTICAL)
            svContent.setBackgroundResource(R.drawable.fin_applet_shape_more_menu)
        } else {
            // Landscape in full-screen mode uses a 310 dp wide panel as tall as the float window,
            // with a plain colour background instead of the shaped one.
            val windowHeight = context.getFloatWindowHeight()
            innerMenuLayoutParams.width = viewDipToPx(310)
            innerMenuLayoutParams.height = windowHeight
            menuLayoutParams.height = windowHeight
            svContent.setBackgroundColor(ContextCompat.getColor(context, R.color.color_f5f6f6))
        }
        setCancelBackground(orientation)
    }

    /**
     * Sets equal top and bottom margins on each row. In landscape full-screen mode it centres
     * vertically the row with the larger margin.
     */
    open fun layoutMenuItems(orientation: Int, innerMenuItemsLayoutParams: RelativeLayout.LayoutParams, innerMenuItemsMargin: Int, registerMenuItemsLayoutParams: RelativeLayout.LayoutParams, registerMenuItemsMargin: Int) {
        innerMenuItemsLayoutParams.topMargin = innerMenuItemsMargin
        innerMenuItemsLayoutParams.bottomMargin = innerMenuItemsMargin
        registerMenuItemsLayoutParams.topMargin = registerMenuItemsMargin
        registerMenuItemsLayoutParams.bottomMargin = registerMenuItemsMargin
        val isFloatModel = FinAppState.finAppConfig.isFloatModel
        // Centring is only used in landscape full-screen mode; portrait and floating-window
        // layouts stack both rows without it.
        if (orientation == ORIENTATION_PORTRAIT || isFloatModel) {
            innerMenuItemsLayoutParams.removeRule(CENTER_VERTICAL)
            registerMenuItemsLayoutParams.removeRule(CENTER_VERTICAL)
        } else if (innerMenuItemsMargin < registerMenuItemsMargin) {
            innerMenuItemsLayoutParams.removeRule(CENTER_VERTICAL)
            registerMenuItemsLayoutParams.addRule(CENTER_VERTICAL)
        } else if (innerMenuItemsMargin > registerMenuItemsMargin) {
            innerMenuItemsLayoutParams.addRule(CENTER_VERTICAL)
            registerMenuItemsLayoutParams.removeRule(CENTER_VERTICAL)
        } else {
            innerMenuItemsLayoutParams.removeRule(CENTER_VERTICAL)
            registerMenuItemsLayoutParams.removeRule(CENTER_VERTICAL)
        }
    }

    /**
     * Loads the host's registered items and filters them through the cached menu info. Every
     * failure, cancel, parse error or empty result reports an empty list to onLoaded.
     */
    fun requestRegisteredItems(info: MenuInfo, onLoaded: (List<MoreMenuItem>) -> Unit) {
        val menuInfoItems = info.list
        FinAppTrace.d("MoreMenu", "getRegisteredMoreMenuItemsOnMenuInfoExist menuInfoItems : $menuInfoItems")
        // An empty menu info list means nothing can match, so no host call is made.
        if (menuInfoItems == null || menuInfoItems.isEmpty()) {
            onLoaded(emptyList())
        } else {
            val activity = context as FinAppHomeActivity
            val fetchAction = object : (FinAppAidlServer) -> Unit {
                override fun invoke(apiServer: FinAppAidlServer) {
                    try {
                        // The request runs through invokeAidlServerApi, and each callback branch
                        // ends in exactly one onLoaded call.
                        apiServer.getRegisteredMoreMenuItems(this@MoreMenuView.appId, object : ApiCallback.AidlCallbackStub() {
                            override fun onFailure(code: Int, error: String?) {
                                onLoaded(emptyList())
                            }

                            override fun onSuccess(response: String?) {
                                // Keeps only the items listed in the menu info, in its order, with its name and image
                                val applyMenuInfoItems = object : (List<MoreMenuItem>) -> Unit {
                                    override fun invoke(tempRegisteredMenuItems: List<MoreMenuItem>) {
                                        val result = ArrayList<MoreMenuItem>()
                                        menuInfoItems.forEach { menuItemConfig: MenuInfoItem? ->
                                            if (menuItemConfig == null) return@forEach
                                            val matchedItem = tempRegisteredMenuItems.find { menuItem: MoreMenuItem -> menuItem.id == menuItemConfig.id }
                                            matchedItem?.let {
                                                val string: String = menuItemConfig.name.takeUnless { name -> name.isNullOrBlank() } ?: matchedItem.title
                                                result.add(MoreMenuItem(matchedItem.id, string, menuItemConfig.image ?: "", matchedItem.icon, matchedItem.type, matchedItem.isEnable))
                                            }
                                        }
                                        onLoaded(result)
                                    }
                                }
                                try {
                                    // Gson yields null for a null or empty response, which falls
                                    // through to the else branch below.
                                    val registeredMenuItems: List<MoreMenuItem>? = gSon.fromJson<List<MoreMenuItem>>(response, object : TypeToken<List<MoreMenuItem>>() {}.type)
                                    FinAppTrace.d("MoreMenu", "registeredMenuItems : $registeredMenuItems")
                                    if (registeredMenuItems != null) {
                                        if (registeredMenuItems.isEmpty()) {
                                            onLoaded(emptyList())
                                            return
                                        }
                                        val commonMenuItems = ArrayList<MoreMenuItem>()
                                        // Only COMMON and ON_MINI_PROGRAM items are kept; items of
                                        // any other type never reach the menu.
                                        commonMenuItems.addAll(registeredMenuItems.filter { it.type == MoreMenuType.COMMON }.toMutableList())
                                        val miniProgramMenuItems = registeredMenuItems.filter { it.type == MoreMenuType.ON_MINI_PROGRAM }
                                        // With no page-owned items there is nothing to confirm, so
                                        // the host items are filtered straight away.
                                        if (miniProgramMenuItems.isEmpty()) {
                                            applyMenuInfoItems(commonMenuItems)
                                            return
                                        }
                                        // The page receives the page-owned item ids in an
                                        // onMenuButtonList event and answers with an array of
                                        // objects that hold menuId and a boolean value.
                                        val params = JSONObject().put("menuIds", JSONArray(miniProgramMenuItems.map { it.id }))
                                        FinAppTrace.d("MoreMenu", "params : $params")
                                        (this@MoreMenuView.context as FinAppHomeActivity).subscribeHandler(
                                            "onMenuButtonList",
                                            params.toString(),
                                            (this@MoreMenuView.moreMenuListener as WebLayoutInfoProvider).getWebViewId(),
                                            object : ValueCallback<String> {
                                                override fun onReceiveValue(value: String?) {
                                                    FinAppTrace.d("MoreMenu", "s : $value")
                                                    try {
                                                        val jsonArray: JSONArray = JSONArray(value)
                                                        if (jsonArray.length() > 0) {
                                                            var length = jsonArray.length()
                                                            for (index in 0 until length) {
                                                                val jsonObject: JSONObject = jsonArray.get(index) as JSONObject
                                                                jsonObject.optString("eventName")
                                                                val menuId: String? = jsonObject.optString("menuId")
                                                                // Only items whose value is true are added after the
                                                                // host items. Ids in the reply that match no
                                                                // requested item are ignored.
                                                                if (jsonObject.optBoolean("value")) {
                                                                    miniProgramMenuItems.find { menuItem -> menuItem.id == menuId }?.let {
                                                                        commonMenuItems.add(it)
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } catch (e: Exception) {
                                                        e.printStackTrace()
                                                    } finally {
                                                        // Runs in finally, so a malformed reply still
                                                        // delivers the host items that were collected before
                                                        // the failure.
                                                        applyMenuInfoItems.invoke(commonMenuItems)
                                                    }
                                                }
                                            })
                                    } else {
                                        onLoaded(emptyList())
                                        return
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    onLoaded(emptyList())
                                }
                            }

                            override fun onCancel() {
                                onLoaded(emptyList())
                            }
                        })
                    } catch (e: Exception) {
                        e.printStackTrace()
                        onLoaded(emptyList())
                    }
                }
            }
            activity.invokeAidlServerApi("getRegisteredMoreMenuItems", fetchAction)
        }
    }

    /**
     * onLoaded may be invoked from a callback thread, so the layout step is posted to the UI
     * thread.
     */
    private fun showRegisteredMenu(orientation: Int, innerMenuItems: List<MoreMenuItem>, registeredMenuItems: List<MoreMenuItem>) {
        AsyncRunner.runOnUiThread(context, MenuLayoutUpdater(this, innerMenuItems, registeredMenuItems, orientation)::layoutMenus)
    }

    /**
     * Both branches end in showRegisteredMenu. Without cached menu info the fetch goes to
     * RegisteredMenuLoader; with it, requestRegisteredItems filters the items against that info.
     */
    fun fetchRegisteredItems(orientation: Int, innerMenuItems: List<MoreMenuItem>) {
        val onRegisteredItemsLoaded = { registeredMenuItems: List<MoreMenuItem> -> showRegisteredMenu(orientation, innerMenuItems, registeredMenuItems)}
        val info = FinAppState.menuInfo
        FinAppTrace.d("MoreMenu", "getRegisteredMoreMenuItems menuInfo : $info")
        if (info == null)
            (context as FinAppHomeActivity).invokeAidlServerApi("getRegisteredMoreMenuItems", RegisteredMenuLoader(this, onRegisteredItemsLoaded))
        else
            requestRegisteredItems(info, onRegisteredItemsLoaded)
    }

    /**
     * Fills the header and builds the built-in item list, then hands the list to MenuLayoutAction,
     * either directly or after the page's forward check.
     */
    fun refreshMenu(onComplete: () -> Unit) {
        // Uses the cached avatar only to decide visibility; a blank value hides the image view
        // instead of loading nothing.
        if (appAvatar.isBlank()) {
            ivAvatar.visibility = View.GONE
        } else {
            ivAvatar.visibility = View.VISIBLE
            ImageLoader.with(context).load(FinAppState.finAppInfo.appAvatar, ImageLoadCallback(context, ivAvatar))
        }
        tvTitle.text = FinAppState.finAppInfo.appTitle ?: ""
        val orientation = context.getScreenOrientation()
        val innerMenuItems = ArrayList<MoreMenuItem>()
        val layoutAction = MenuLayoutAction(this, orientation, innerMenuItems)
        // A null uiConfig counts as not hidden, so back-to-home is shown by default. The page
        // config only decides whether the item gets the trailing false flag.
        if (FinAppState.finAppConfig.uiConfig?.isHideBackHome != true) {
            if (PageView.getAppConfig((moreMenuListener as WebLayoutInfoProvider).page).isShowBackToHomePage) {
                innerMenuItems.add(MoreMenuItem(R.id.fin_applet_more_menu_item_back_to_home, R.drawable.fin_applet_more_menu_item_back_to_home, context.getString(R.string.fin_applet_more_menu_back_to_home)))
            } else {
                innerMenuItems.add(MoreMenuItem(R.id.fin_applet_more_menu_item_back_to_home, R.drawable.fin_applet_more_menu_item_back_to_home, context.getString(R.string.fin_applet_more_menu_back_to_home), false))
            }
        }
        if (FinAppState.finAppConfig.uiConfig?.isHideFeedbackAndComplaints != true)
            innerMenuItems.add(MoreMenuItem(R.id.fin_applet_more_menu_item_feedback_and_complaint, R.drawable.fin_applet_more_menu_item_feedback, context.getString(R.string.fin_applet_more_menu_feedback_and_complaint)))
        // The forward item goes in at index 0, so with every item shown the order is forward,
        // back-to-home, feedback. When the API flag is null, the onShareAppMessage check's
        // callback receives the list and the layout action.
        if (FinAppState.finAppConfig.uiConfig?.isHideForwardMenu == true) {
            layoutAction.invoke()
        } else if (showForwardMenuByAppletApi == true) {
            innerMenuItems.add(0, MoreMenuItem(R.id.fin_applet_more_menu_item_forward, R.drawable.fin_applet_more_menu_item_forward, context.getString(R.string.fin_applet_more_menu_forward)))
            layoutAction.invoke()
        } else if (showForwardMenuByAppletApi == false) {
            innerMenuItems.add(0, MoreMenuItem(R.id.fin_applet_more_menu_item_forward, R.drawable.fin_applet_more_menu_item_forward, context.getString(R.string.fin_applet_more_menu_forward), false))
            layoutAction.invoke()
        } else
            (context as FinAppHomeActivity).subscribeHandler("onShareAppMessage", "{\"isCheck\":true}", (moreMenuListener as WebLayoutInfoProvider).getWebViewId(), ForwardMenuItemCallback(this, innerMenuItems, layoutAction))
        // Runs right after the branch above returns, whether or not the forward-check callback has
        // been called yet, so the show animation starts immediately.
        onComplete.invoke()
    }


    /**
     * Null resets to asking the page on every refresh; true or false fixes the forward item's flag
     * until it is changed again.
     */
    fun setShowForwardMenuByAppletApi(enable: Boolean?) {
        showForwardMenuByAppletApi = enable
    }

    /**
     * The object passed to setMoreMenuListener is also cast to WebLayoutInfoProvider for its page,
     * path, URL and web view id, so it has to implement both.
     */
    interface MoreMenuListener {
        fun getPagePath(): String?

        fun getWebViewId(): Int

        fun getCurrentUrl(): String?
    }

}
