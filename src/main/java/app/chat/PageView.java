/*
 * Holds one entry of the page stack. It inflates the page layout, places a NavigationBar in either
 * the custom or the default navigation layout, and keeps one PageLayout per tab path for tab pages
 * or a single PageLayout otherwise. currentPage marks the layout that is shown. The route methods
 * set pagePath and openType, and loadUrl then posts applyPage, which restyles the status bar,
 * navigation bar and orientation and opens the matching PageLayout. When a layout reports
 * DOMContentLoaded, notifyAppRoute sends onAppRoute to the service, or keeps it in pendingEvent
 * until the service is ready. Runtime colors and titles are stored per path in navBarStyles and
 * pageTitles and override AppConfig whenever the bar is rebuilt.
 */
package app.chat;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import app.api.check.WebApisManager;
import app.chat.tabbar.NavigationBarColor;
import app.chat.tabbar.TabBarView;
import app.chat.tabbar.TabItem;
import app.page.view.htmlweb.FinPageWebView;
import app.page.view.htmlweb.HtmlWebLayout;
import app.page.view.htmlweb.SwipeableWebView;
import app.applet.moremenu.MoreMenuView;
import app.util.CommonUtilsKt;
import app.applet.load.FinAppState;
import app.applet.load.PageManager;
import app.pageframe.ServiceView;
import app.sdk.lib.core.view.swipeback.BasePageView;
import app.sdk.lib.core.view.swipeback.LifecycleObserver;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.interfaces.OnEventListener;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.model.TabItemInfo;
import com.syvonix.lib.applet.model.WebViewEvent;
import com.syvonix.lib.applet.page.view.NavigationBar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page 是小程序的其中一个页面，包含页面的显示处理等
 */
@SuppressLint("ViewConstructor")
public class PageView extends BasePageView implements SwipeableWebView.SwipeListener, TabBarView.TabBarListener,
        PageLayout.PageCallback {

    /**
     * The route kind of the last load, such as "appLaunch", "navigateTo" or "switchTab". It is
     * sent in onAppRoute and decides whether orientation is applied on DOMContentLoaded.
     */
    public String openType;
    /**
     * The path of the shown page, which may carry a query string. It is the key into navBarStyles
     * and pageTitles and the input to every AppConfig lookup.
     */
    public String pagePath;

    public AppConfig appConfig;

    public NavigationBar navigationBar;
    public FrameLayout customNavBarLayout;
    public FrameLayout defaultNavBarLayout;
    /**
     * Holds only PageLayout children, one per tab or a single one. The search and dispatch methods
     * cast every child to PageLayout.
     */
    public FrameLayout webLayout;
    /**
     * The cover over the page; notifyAppRoute hides it on each route.
     */
    public FrameLayout coverLayout;


    /**
     * 上一次导航栏的风格，在执行导航样式的动画后需要记录本次的风格，下次执行动画的时候使用
     */
    public Map<String, NavigationBarColor> navBarStyles;
    /**
     * 按页面路径保存通过 setNavigationBarTitle 设置的标题
     */
    public Map<String, String> pageTitles;

    public LifecycleObserver lifecycleListener;

    public ServiceView runtime;

    public OnEventListener eventListener;
    public TabBarView tabBar;

    public MoreMenuView moreMenu;

    /**
     * Stays false until one second after the first DOMContentLoaded. Until then a tab tap only
     * moves the tab selection, and the page is not switched.
     */
    public boolean domReady;
    /**
     * The onAppRoute held while the service was not ready. A newer route replaces it, so only the
     * latest is sent.
     */
    public WebViewEvent pendingEvent;

    /**
     * createPage sets this to each new layout. A tab page therefore points at the last tab's
     * layout after construction, until openTabPage selects the right one.
     */
    public PageLayout currentPage;
    /**
     * The running navigation-color animation, cancelled before a new one starts.
     */
    public ValueAnimator titleAnimator;

    /**
     * isActivePage casts this to PageManager.
     */
    public ActivePageProvider pageManager;

    /**
     * The web API manager handed to every PageLayout this page creates.
     */
    public WebApisManager appInfo;

    public PageView(Context context, String path, AppConfig appConfig, WebApisManager appInfo,
                ServiceView runtime, OnEventListener eventListener, ActivePageProvider pageManager) {
        super(context);
        this.appConfig = appConfig;
        this.appInfo = appInfo;
        this.runtime = runtime;
        this.eventListener = eventListener;
        this.pageManager = pageManager;

        navBarStyles = new HashMap<>();
        pageTitles = new HashMap<>();

        // Inflates into this view, so the findViewById calls below search this page's own layout.
        inflate(context, R.layout.fin_applet_page, this);


        customNavBarLayout = findViewById(R.id.custom_navigation_bar_layout);
        // 根据屏幕方向设置 customNavBarLayout#topMargin
        int orientation = CommonUtilsKt.getScreenOrientation(context);
        // In portrait the custom navigation layout is pushed below the status bar; in landscape
        // its margin is 0.
        applyTopMargin(orientation);

        defaultNavBarLayout = findViewById(R.id.default_navigation_bar_layout);

        webLayout = findViewById(R.id.web_layout);
        webLayout.setClipChildren(false);
        webLayout.setClipToPadding(false);

        coverLayout = findViewById(R.id.fl_cover);

        navigationBar = new NavigationBar(context);
        // The more button stays hidden until the page DOM is loaded; the close button follows the
        // page config.
        navigationBar.updateButtonVisibility(false,
                !appConfig.isHideNavigationBarCloseButton(path));
        navigationBar.setMoreClickListener(new BackClickListener(this));
        navigationBar.setCloseClickListener(new NavCloseClickListener(this));

        this.pagePath = path;
        // This only sets the status bar. The navigation bar is attached to a layout later, when
        // applyPage calls applyNavigationBar.
        refreshNavigationBar(path);

        // A tab page creates a layout for every tab now, and openTabPage later shows one and hides
        // the rest.
        if (appConfig.isTabPage(path)) {
            //加载tabBar
            tabBar = new TabBarView(context, appConfig);
            tabBar.setTabBarListener(this);
            LinearLayout topLayout = findViewById(R.id.top_layout);
            LinearLayout bottomLayout = findViewById(R.id.bottom_layout);
            if (appConfig.isTopTabBar()) {
                //标签导航设置为top
                topLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.GONE);
                topLayout.addView(tabBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                setTopLayout(path);
            } else {
                //标签导航设置为bottom
                topLayout.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.VISIBLE);
                bottomLayout.addView(tabBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            List<TabItemInfo> tabItems = appConfig.getTabItemList();
            // A null tab list creates no layouts, so webLayout stays empty.
            int count = null == tabItems ? 0 : tabItems.size();
            TabItemInfo item;
            for (int i = 0; i < count; i++) {
                item = tabItems.get(i);
                // A null item passes a null path to createPage.
                String pagePath = null != item ? item.pagePath : null;
                webLayout.addView(createPage(context, pagePath), new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
        } else {
            //加载页面
            webLayout = findViewById(R.id.web_layout);
            webLayout.addView(createPage(context, this.pagePath), new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        // The more menu is added to page_layout aligned to its bottom; updateMoreMenu may also
        // align it to the top of content_layout.
        moreMenu = MoreMenuView.Companion.create(getContext());
        RelativeLayout relativeLayout = findViewById(R.id.page_layout);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        relativeLayout.addView(moreMenu, layoutParams);
        moreMenu.setMoreMenuListener(new WebLayoutInfoProvider(this));
        updateMoreMenu(CommonUtilsKt.getScreenOrientation(getContext()));
        //  把此Page塞进Activity中
        setContentView(findViewById(R.id.page_layout));
        //  监听此Page的生命周期
        lifecycleListener = new LifecycleObserver(this);
        // The observer is removed again in onDetachedFromWindow.
        addLifecycleObserver(lifecycleListener);
    }

    /**
     * Returns the value set, so it can be used inside an expression.
     */
    public static boolean setDomReady(PageView page, boolean domReady) {
        page.domReady = domReady;
        return domReady;
    }

    public static AppConfig getAppConfig(PageView page) {
        return page.appConfig;
    }

    public String getPagePath() {
        return pagePath;
    }

    /**
     * Returns null when no layout is current; the same holds for the two getters below.
     */
    public String getHtmlWebViewUserAgent() {
        if (currentPage == null) {
            return null;
        }
        return currentPage.getHtmlWebViewUserAgent();
    }

    public String getHtmlWebViewUrl() {
        if (currentPage == null) {
            return null;
        }
        return currentPage.getHtmlWebViewUrl();
    }

    public kotlin.Pair<Integer, Integer> getSelectedTextRange() {
        if (currentPage == null) {
            return null;
        }
        return currentPage.getSelectedTextRange();
    }

    /**
     * Returns 0 for a non-tab page, or while the tab bar has not been laid out.
     */
    public int getTabBarHeight() {
        if (tabBar == null) {
            return 0;
        }
        return tabBar.getHeight();
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public PageLayout getCurrentPageCore() {
        return currentPage;
    }

    private void setNavigationBarBackgroundColor(String path) {
        // The color comes from the runtime style for the path, falling back to the config color.
        int color = getNavigationBarBackgroundColor(path);
        navigationBar.setBackgroundColor(color);
    }

    /**
     * Does nothing when the bar already uses the same non-empty style. Otherwise the bar is
     * detached and re-added under the layout for the new style. For "hide", or any other value,
     * both layouts are hidden and the bar stays detached.
     */
    private void setNavigationBarLayout(String path) {
        //避免重复添加
        String lastNavigationStyle = navigationBar.getNavigationStyle();
        String navigationStyle = getNavigationStyle(path);
        if (!TextUtils.isEmpty(lastNavigationStyle)
                && lastNavigationStyle.equals(navigationStyle)) {
            return;
        }

        // Removing first is required, because adding a View that still has a parent throws
        // IllegalStateException.
        ViewParent viewParent = navigationBar.getParent();
        if (viewParent instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) viewParent;
            parent.removeView(navigationBar);
        }
        if ("custom".equals(navigationStyle)) {
            navigationBar.setNavigationStyle("custom");
            customNavBarLayout.setVisibility(View.VISIBLE);
            defaultNavBarLayout.setVisibility(View.GONE);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // In custom style the bar is only as large as its content and sits at the end side,
            // over the page's own header.
            layoutParams.gravity = Gravity.END;
            customNavBarLayout.addView(navigationBar, layoutParams);
        } else if ("default".equals(navigationStyle)) {
            navigationBar.setNavigationStyle("default");
            customNavBarLayout.setVisibility(View.GONE);
            defaultNavBarLayout.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            defaultNavBarLayout.addView(navigationBar, layoutParams);
        } else {
            navigationBar.setNavigationStyle("hide");
            customNavBarLayout.setVisibility(View.GONE);
            defaultNavBarLayout.setVisibility(View.GONE);
        }
    }

    private void setNavigationBarTextStyle(String path) {
        int color = getNavigationBarTextColor(path);
        // The title and buttons are chosen from whether the text color is light: white title with
        // "light" buttons, otherwise black title with "dark" buttons.
        if (CommonUtilsKt.isLightColor(color)) {
            navigationBar.setTitleTextColor(CommonUtilsKt.parseColor("#ffffffff"));
            navigationBar.setButtonStyle("light");
        } else {
            navigationBar.setTitleTextColor(CommonUtilsKt.parseColor("#ff000000"));
            navigationBar.setButtonStyle("dark");
        }
    }

    /**
     * Float mode always allows every user orientation, whatever the page declares. Otherwise
     * "landscape" maps to user landscape and "auto" to user rotation, and "portrait" or any other
     * string locks portrait.
     */
    private void setRequestedOrientation(String path) {
        if (appConfig == null) {
            return;
        }
        FinAppHomeActivity activity = (FinAppHomeActivity) getContext();
        if (activity == null) {
            return;
        }
        String orientation = appConfig.getPageOrientation(path);
        if (FinAppState.finAppConfig.isFloatModel()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
            return;
        }
        switch (orientation) {
            case "landscape":
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                break;
            case "auto":
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                break;
            case "portrait":
            default:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
    }

    /***
     * 设置顶部 tabBar 布局的位置
     * 两种styles状态：默认状态下设置在default_navigation_bar_layout下面
     *               自定义状态下设置在custom_navigation_bar_layout下面
     */
    private void setTopLayout(String path) {
        // addRule replaces the earlier BELOW rule, because RelativeLayout stores one anchor per
        // verb. Switching style therefore re-anchors the top tab bar instead of stacking rules.
        LinearLayout topLayout = findViewById(R.id.top_layout);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topLayout.getLayoutParams();
        String navigationStyle = getNavigationStyle(path);
        if ("default".equals(navigationStyle)) {
            layoutParams.addRule(RelativeLayout.BELOW, R.id.default_navigation_bar_layout);
        } else {
            layoutParams.addRule(RelativeLayout.BELOW, R.id.custom_navigation_bar_layout);
        }
    }

    /**
     * Integer.MIN_VALUE + 1 marks that no runtime color was found. A saved frontColor for the path
     * wins. Otherwise the config text style is used, with "black" and "white" mapped to hex, and
     * any other string passed to parseColor as it stands.
     */
    public int getNavigationBarTextColor(String path) {
        int color = Integer.MIN_VALUE + 1;

        if (navBarStyles != null && navBarStyles.containsKey(path)) {
            NavigationBarColor navBarColor = navBarStyles.get(path);
            if (navBarColor != null) {
                color = navBarColor.frontColor;
            }
        }
        if (color == Integer.MIN_VALUE + 1) {
            String textStyle = appConfig.getNavigationBarTextStyle(path);
            if ("black".equals(textStyle)) {
                textStyle = "#000000";
            } else if ("white".equals(textStyle)) {
                textStyle = "#ffffff";
            }
            color = CommonUtilsKt.parseColor(textStyle);
        }

        return color;
    }

    /**
     * Searches linearly through webLayout's layouts and returns null when no web view has the id.
     */
    public final PageLayout findPageByWebViewId(int webViewId) {
        int count = webLayout.getChildCount();
        PageLayout page;
        for (int i = 0; i < count; i++) {
            page = (PageLayout) webLayout.getChildAt(i);
            if (page.getPageWebView().getViewId() == webViewId) {
                return page;
            }
        }
        return null;
    }

    /**
     * Hides the toast of the layout with the id, and returns false when no layout has it.
     */
    public boolean reloadPageById(int webViewId) {
        PageLayout pageLayout = findPageByWebViewId(webViewId);

        if (pageLayout == null) {
            return false;
        }

        pageLayout.hideToast();
        return true;
    }

    /**
     * PageManager maps hideNavigationBarLoading here.
     */
    public void resetNavigationBar() {
        navigationBar.hideProgress();
    }

    /**
     * A tab path goes through openTabPage with "switchTab", and other paths load as "appLaunch".
     * Both hide the back-to-home entry afterwards.
     */
    public void onAppLaunch(String path) {
        FinAppTrace.d("Page", String.format("onAppLaunch view@%s (%s)", getWebViewId(), path));
        if (appConfig.isTabPage(path)) {
            openTabPage(path, "switchTab");
        } else {
            loadUrl(path, "appLaunch");
        }

        appConfig.setShowBackToHomePage(false);
    }

    public RelativeLayout getButtonContainer() {
        if (navigationBar == null) {
            return null;
        }

        return navigationBar.getButtonContainer();
    }

    /**
     * Returns 0 when there is no current layout, so log lines and events then carry id 0.
     */
    public int getWebViewId() {
        if (currentPage == null) {
            return 0;
        }

        return getWebViewIdOf((SwipeableWebView) currentPage.getPageWebView());
    }

    public void onNavigateTo(String path) {
        FinAppTrace.d("Page", String.format("Page route onNavigateTo view@%s, url:%s", getWebViewId(), path));
        loadUrl(path, "navigateTo");
    }

    /**
     * The tab bar is hidden because a redirected page replaces the tab page.
     */
    public void onRedirectTo(String path) {
        FinAppTrace.d("Page", String.format("Page route onRedirectTo view@%s, url:%s", getWebViewId(), path));
        if (null != tabBar) {
            tabBar.setVisibility(View.GONE);
        }
        loadUrl(path, "redirectTo");
    }

    /**
     * The back-to-home entry is cleared only when relaunching to the root path.
     */
    public void onReLaunch(String path) {
        FinAppTrace.d("Page", String.format("Page route onReLaunch view@%s onReLaunch(%s)", getWebViewId(), path));
        if (appConfig.isTabPage(path)) {
            openTabPage(path, "reLaunch");
        } else {
            loadUrl(path, "reLaunch");
        }
        if (appConfig.isRootPath(path)) {
            appConfig.setShowBackToHomePage(false);
        }
    }

    /**
     * The layout is set first, so the style and color calls act on the bar where it now sits. The
     * title comes from pageTitles when setNavigationBarTitle set one for this path, otherwise from
     * config. The more button appears only once the layout's DOM is loaded.
     */
    public final void applyNavigationBar(String path) {
        setNavigationBarLayout(path);
        setNavigationBarTextStyle(path);
        setNavigationBarBackgroundColor(path);
        if (appConfig.isDisableNavigationBack(path)) {
            //隐藏返回键
            navigationBar.refreshNavigationIcon(true);
        }

        //标题
        String title = pageTitles.get(path);
        if (title == null) {
            title = appConfig.getNavigationBarTitleText(path);
        }
        navigationBar.setTitle(title);

        PageLayout pageLayout = findPageByPath(path);
        if (pageLayout != null && pageLayout.getPageWebView().isDomContentLoaded()) {
            navigationBar.updateButtonVisibility(
                    !appConfig.isHideNavigationBarMoreButton(path),
                    !appConfig.isHideNavigationBarCloseButton(path));
        } else {
            //DOM 未加载完成时先隐藏“更多”按钮
            navigationBar.updateButtonVisibility(false,
                    !appConfig.isHideNavigationBarCloseButton(path));
        }
    }

    /**
     * Touches only the status bar and fullscreen state, using the runtime color for the path or
     * the config color.
     */
    public void refreshNavigationBar(String path) {
        int textColor = getNavigationBarTextColor(path);
        int backgroundColor = getNavigationBarBackgroundColor(path);
        //状态栏
        applyPageOrientation(path, textColor, backgroundColor);
    }

    public void resumePage() {
        // Delegates to the current layout's video player; pausePage below does the same for
        // pausing.
        currentPage.resumeVideoPlayer();
    }

    public void pausePage() {
        currentPage.pauseVideoPlayer();
    }


    /**
     * Re-sends the held onAppRoute; nothing is sent when none is held.
     */
    public void dispatchPendingEvent() {
        if (pendingEvent != null) {
            notifyService(pendingEvent.getName(), pendingEvent.getParams(), pendingEvent.getWebViewId());
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        FinAppTrace.d("Page", String.format("view@%s onAttachedToWindow()", getWebViewId()));

        // Only the top page of the stack resets its back icon and applies the slide-to-close
        // setting.
        boolean isActivePage = isActivePage();
        if (isActivePage) {
            navigationBar.refreshNavigationIcon(false);
            boolean enableGesture = FinAppState.finAppConfig.getUiConfig() == null
                    || !FinAppState.finAppConfig.getUiConfig().isDisableSlideCloseAppletGesture();
            setEnableGesture(enableGesture);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        FinAppTrace.d("Page", String.format("view@%s onDetachedFromWindow()", getWebViewId()));

        // Hides the soft keyboard so it does not stay open after the page leaves the window.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        removeLifecycleObserver(lifecycleListener);
    }

    /**
     * Only DOMContentLoaded is acted on here: it shows the more button, applies orientation for
     * appLaunch, and sends the route. The first time, it also schedules the domReady switch one
     * second later, which then opens a tab tapped before the page was ready.
     */
    @Override
    public void onPageInvoke(PageLayout layout, String event, String params, String viewIds) {
        FinPageWebView webView = layout.getPageWebView();
        FinAppTrace.d("Page", String.format("view@%s publish(), event=%s, params=%s, viewIds=%s",
                getWebViewIdOf((SwipeableWebView) webView), event, params, viewIds));
        if ("custom_event_DOMContentLoaded".equals(event)) {
            FinAppTrace.d("Page", "custom_event_DOMContentLoaded");
            //body已经加载好了，显示“更多”按钮
            navigationBar.updateButtonVisibility(
                    !appConfig.isHideNavigationBarMoreButton(pagePath),
                    !appConfig.isHideNavigationBarCloseButton(pagePath));

            // applyPage skips orientation for appLaunch, so the launch page sets it here once its
            // DOM is loaded.
            if ("appLaunch".equals(openType)) {
                setRequestedOrientation(pagePath);
            }

            //导航路由
            notifyAppRoute(webView);

            //如果从未完成domReady状态变为完成状态，则切换选中tabbar
            if (!domReady) {
                // View.postDelayed runs the block on the UI thread after 1000 ms.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        domReady = true;

                        if (null != tabBar) {
                            TabItem tabItem = tabBar.getCurrentTabItemView();
                            if (null != tabItem) {
                                String path = tabItem.getPagePath();
                                // Example: "pages/b" was tapped before ready while "pages/a"
                                // loaded. onTabSelected only moved the selection, so this opens
                                // "pages/b".
                                if (!TextUtils.equals(path, pagePath)) {
                                    switchTab(path);
                                }
                            }
                        }
                    }
                }, 1000);
            }
        }
    }

    /**
     * Hides the cover and sends {webviewId, openType, path, query, referrerInfo}. The query comes
     * from the launch params, which are then cleared so only the first route gets them, or else
     * from the query of pagePath. Pairs without "=", or with an empty key or value, are skipped:
     * "a=1&b=&=c&d" gives {"a":"1"}. Values stay URL-encoded, and a repeated key keeps its last
     * value.
     */
    public final void notifyAppRoute(FinPageWebView webView) {
        setCoverVisibility(false);
        String pageParams;
        int webViewId = getWebViewIdOf((SwipeableWebView) webView);
        try {
            JSONObject pageParamsJson = new JSONObject();
            pageParamsJson.put("webviewId", webViewId);
            pageParamsJson.put("openType", openType);
            if (!TextUtils.isEmpty(pagePath)) {
                Uri uri = Uri.parse(pagePath);
                // The query is dropped from path: "pages/a?x=1" gives "pages/a".
                pageParamsJson.put("path", uri.getPath());
                JSONObject query = new JSONObject();
                FinAppInfo.StartParams launchParams = FinAppState.launchParams;
                String queryStr = null;
                com.google.gson.JsonObject referrerInfo = null;
                if (launchParams != null) {
                    queryStr = launchParams.launchParams;
                    referrerInfo = launchParams.referrerInfo;
                }

                if (queryStr != null && !queryStr.isEmpty()) {
                    String[] keyVal = queryStr.split("&");
                    for (String kv : keyVal) {
                        int i = kv.indexOf("=");
                        if (i > 0 && i < kv.length() - 1) {
                            String key = kv.substring(0, i);
                            String value = kv.substring(i + 1);
                            query.put(key, value);
                        }
                    }
                    // Clearing the launch query means later routes read their own path query
                    // instead.
                    launchParams.launchParams = null;
                } else {
                    queryStr = uri.getEncodedQuery();
                    if (queryStr != null && !queryStr.isEmpty()) {
                        String[] keyVal = queryStr.split("&");
                        for (String kv : keyVal) {
                            int i = kv.indexOf("=");
                            if (i > 0 && i < kv.length() - 1) {
                                String key = kv.substring(0, i);
                                String value = kv.substring(i + 1);
                                query.put(key, value);
                            }
                        }
                    }
                }
                pageParamsJson.put("query", query);
                if (referrerInfo != null) {
                    pageParamsJson.put("referrerInfo", referrerInfo);
                    // referrerInfo is likewise consumed by the first route that sends it.
                    launchParams.referrerInfo = null;
                }
            }
            pageParams = pageParamsJson.toString();
        } catch (JSONException e) {
            FinAppTrace.e("Page", "onDomContentLoaded assembly params exception!");
            // Any JSON error sends "{}" in place of the whole params object.
            pageParams = "{}";
        }

        // While the service is not ready, the route is held, replacing any route held before,
        // until dispatchPendingEvent sends it.
        if (runtime.getServiceReady()) {
            notifyService("onAppRoute", pageParams, webViewId);
        } else {
            pendingEvent = new WebViewEvent("onAppRoute", pageParams, webViewId);
        }
    }

    @Override
    public void onPagePublish(PageLayout layout, String event, String params, String viewIds) {
        FinAppTrace.d("Page", String.format("view@%s invoke(), event=%s, params=%s, callbackIds=%s",
                getWebViewIdOf((SwipeableWebView) layout.getPageWebView()), event, params, viewIds));

        // While the HTML web layout is shown, getNavigationStyle turns custom into default, so
        // both the status bar and the navigation bar are rebuilt. On removal only the bar layout
        // is restored.
        if ("insertHTMLWebView".equals(event)) {
            refreshNavigationBar(pagePath);
            applyNavigationBar(pagePath);
        } else if ("removeHTMLWebView".equals(event)) {
            setNavigationBarLayout(pagePath);
        } else if ("enablePullDownRefresh".equals(event)) {
            // forEachWebViewId calls the first handler once when params list no webview ids, and
            // the second handler once for each listed id.
            forEachWebViewId(params, new OnPageHideHandler(this), new ChatPageIntHandler(this));
        } else if ("disablePullDownRefresh".equals(event)) {
            forEachWebViewId(params, new OnPageShowHandler(this), new OnPageInsetHandler(this));
        }
    }

    /**
     * Every call makes the new layout current. The anonymous callback gives the layout a route
     * back to this PageView.
     */
    public final PageLayout createPage(Context context, String url) {
        currentPage = new PageLayout((FinAppHomeActivity) context, appConfig,
                appInfo, this, url, eventListener, this, new PageContainerCallback() {
            @Override
            public PageView getPageView() {
                return PageView.this;
            }
        });

        return currentPage;
    }

    /**
     * PageManager maps showNavigationBarLoading here; it shows the navigation bar's progress
     * indicator.
     */
    public void closeNavigationMenu() {
        navigationBar.showProgress();
    }

    public void showForwardMenu() {
        if (moreMenu == null) {
            return;
        }
        moreMenu.setShowForwardMenuByAppletApi(true);
    }

    public void hideForwardMenu() {
        if (moreMenu == null) {
            return;
        }
        moreMenu.setShowForwardMenuByAppletApi(false);
    }

    /**
     * Returns true whenever a layout exists, even when refresh is disabled or already running and
     * nothing changes.
     */
    public boolean startPullDownRefresh() {
        if (currentPage == null) {
            return false;
        }

        if (currentPage.isEnabled() && !currentPage.isRefreshing()) {
            currentPage.setRefreshing(true);
        }

        return true;
    }

    public boolean stopPullDownRefresh() {
        if (currentPage == null) {
            return false;
        }

        if (currentPage.isRefreshing()) {
            currentPage.stopRefreshing();
        }

        return true;
    }

    /**
     * The argument is parsed as a color string and applied to the current page web view.
     */
    public void setBackgroundColor(String pagePath) {
        if (currentPage == null) {
            return;
        }

        currentPage.getPageWebView().setBackgroundColor(CommonUtilsKt.parseColor(pagePath));
    }

    public void setCoverVisibility(boolean visible) {
        if (coverLayout == null) {
            return;
        }

        if (visible) {
            coverLayout.setVisibility(View.VISIBLE);
        } else {
            coverLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void setEnableGesture(boolean enable) {
        // Enabling on the top page follows the slide-to-close setting in the UI config. Enabling
        // on other pages, and any disabling, passes through unchanged.
        if (enable) {
            boolean isActivePage = isActivePage();
            if (isActivePage) {
                FinAppConfig.UIConfig uiConfig = FinAppState.finAppConfig.getUiConfig();
                super.setEnableGesture(uiConfig == null || !uiConfig.isDisableSlideCloseAppletGesture());
            } else {
                super.setEnableGesture(enable);
            }
        } else {
            super.setEnableGesture(enable);
        }
    }

    public void setNavigationBarTitle(String title) {
        FinAppTrace.d("Page", String.format("setNavigationBarTitle view@%s", getWebViewId()));

        // The title is saved per path, so applyNavigationBar shows it again when the bar is
        // rebuilt.
        pageTitles.put(pagePath, title);
        navigationBar.setTitle(title);
    }

    @Override
    public boolean canNavigateBack() {
        //处于HTMLWebLayout且有历史记录时不交由父类处理
        return canGoBack && !hasHtmlWebLayoutHistory();
    }

    @Override
    public boolean isActivePage() {
        // The comparison is with PageManager's top page, so only one PageView in the stack is
        // active.
        return this == ((PageManager) pageManager).getCurrentPage();
    }

    public final boolean isTabPage(String path) {
        return appConfig.isTabPage(path);
    }

    /**
     * Re-sends the route of the exposed layout with openType "navigateBack", then restyles the
     * status bar and orientation. The navigation bar's style and title stay as they were.
     */
    public void navigateBack() {
        FinAppTrace.d("Page", String.format("Page route onNavigateBack view@%s", getWebViewId()));
        openType = "navigateBack";
        if (currentPage != null) {
            notifyAppRoute(currentPage.getPageWebView());
        }
        refreshNavigationBar(pagePath);
        setRequestedOrientation(pagePath);
    }

    public void switchTab(String path) {
        openTabPage(path, "switchTab");
    }

    public boolean hasHtmlWebLayoutHistory() {
        if (currentPage == null) {
            return false;
        }

        return currentPage.getHtmlWebLayout().canGoBackInHistory();
    }

    /**
     * The same int is passed to updateMoreMenu and applyTopMargin, which compare it with the
     * Configuration orientation constants.
     */
    public void onTabSelected(int position) {
        updateMoreMenu(position);
        if (null != tabBar) {
            tabBar.updateItemWidths(position);
        }
        applyTopMargin(position);
    }

    /**
     * Only hides the toast of the current layout, and returns false when there is none.
     */
    public boolean reloadCurrentPage() {
        if (currentPage == null) {
            return false;
        }

        currentPage.hideToast();
        return true;
    }

    /**
     * Does nothing outside FinAppHomeActivity or in float mode. "landscape" switches to
     * fullscreen. "portrait" colors the status bar when the nav style is default, and makes it
     * transparent over the page otherwise. Any other value, such as "auto", chooses between those
     * by the screen's actual orientation.
     */
    public void applyPageOrientation(String path, int textColor, int backgroundColor) {
        Context context = getContext();
        if (!(context instanceof FinAppHomeActivity)) {
            return;
        }

        //小窗模式不需要设置界面的方向和状态栏的颜色等
        if (FinAppState.finAppConfig.isFloatModel()) return;

        boolean navigationDefaultStyle = "default".equals(getNavigationStyle(path));
        FinAppHomeActivity activity = (FinAppHomeActivity) context;
        String orientation = appConfig.getPageOrientation(path);
        switch (orientation) {
            case "landscape": //横屏
                CommonUtilsKt.switchToFullScreen(activity);
                break;
            case "portrait"://竖屏
                if (navigationDefaultStyle) {
                    CommonUtilsKt.setStatusBarColor(activity, textColor, backgroundColor);
                } else {
                    CommonUtilsKt.setStatusBarTransparent(activity, backgroundColor);
                }
                break;
            default:
                int screenOrientation = CommonUtilsKt.getScreenOrientation(activity);
                if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    CommonUtilsKt.switchToFullScreen(activity);
                } else {
                    if (navigationDefaultStyle) {
                        CommonUtilsKt.setStatusBarColor(activity, textColor, backgroundColor);
                    } else {
                        CommonUtilsKt.setStatusBarTransparent(activity, backgroundColor);
                    }
                }
                break;
        }
    }

    /**
     * Without a current layout the call is dropped and the callback is never invoked.
     */
    public void invokeCallback(String pages, ICallback callback) {
        if (currentPage == null) {
            return;
        }

        currentPage.invokeNativeCallback(pages, callback);
    }

    public void dispatchSubscribe(PageLayout page, String event, String params) {
        if (page == null) {
            return;
        }
        page.subscribeHandler(event, params);
    }

    /**
     * Does nothing for a null or empty id list. The inner break makes each layout get the event at
     * most once, even when an id is repeated.
     */
    public void dispatchWebSubscribe(String event, String params, int[] viewIds) {
        FinAppTrace.d("Page", String.format("webSubscribeHandler('%s',%s)", event, params));
        if (viewIds == null || viewIds.length == 0) {
            return;

        }
        int count = webLayout.getChildCount();
        PageLayout page;
        SwipeableWebView webView;

        for (int i = 0; i < count; i++) {
            page = (PageLayout) webLayout.getChildAt(i);
            webView = page.getPageWebView();
            for (int id : viewIds) {
                if (id == webView.getViewId()) {
                    page.dispatchEvent(event, params);
                    break;
                }
            }
        }
    }

    /**
     * Same matching as dispatchWebSubscribe, but delivered through subscribeHandler of each
     * matched layout.
     */
    public void dispatchSubscribeToPages(String event, String params, int[] viewIds) {
        FinAppTrace.d("Page", String.format("subscribeHandler('%s',%s)", event, params));
        if (viewIds == null || viewIds.length == 0) {
            return;
        }
        int count = webLayout.getChildCount();
        PageLayout page;
        SwipeableWebView webView;

        for (int i = 0; i < count; i++) {
            page = (PageLayout) webLayout.getChildAt(i);
            webView = page.getPageWebView();
            for (int id : viewIds) {
                if (id == webView.getViewId()) {
                    dispatchSubscribe(page, event, params);
                    break;
                }
            }
        }
    }

    public void callWebSubscribeCallback(String event, String params, int callbackId, ValueCallback<String> callback) {
        if (currentPage != null) {
            FinAppTrace.d("Page", String.format("page webSubscribeCallBackHandler('%s',%s,%s)", event, params, callbackId));
            // The event is quoted, while params and callbackId are inserted raw, so params must
            // already be a JS literal. Example: ("e", "{\"a\":1}", 5) gives
            // javascript:FinChatJSBridge.webSubscribeCallBackHandler('e',{"a":1},5).
            String script = String.format("javascript:FinChatJSBridge.webSubscribeCallBackHandler('%s',%s,%s)", event, params, callbackId);
            currentPage.getHtmlWebLayout().evaluateJavascript(script, callback);
        }
    }

    /**
     * An empty path is ignored. The runnable reads pagePath and openType when it runs, so two
     * loadUrl calls before it runs both apply the later values.
     */
    public void loadUrl(String path, String openType) {
        FinAppTrace.d("Page", String.format("loadUrl(%s, %s) view@%s", path, openType, getWebViewId()));
        if (!TextUtils.isEmpty(path)) {
            pagePath = path;
            this.openType = openType;
            post(new Runnable() {
                @Override
                public void run() {
                    applyPage(PageView.this, pagePath, PageView.this.openType);
                }
            });
        }
    }

    /**
     * True only when this page's own path is a tab page and a layout's tag equals path exactly, so
     * a path with a query string does not match.
     */
    public boolean hasTabPage(String path) {
        if (appConfig.isTabPage(pagePath)) {
            PageLayout pageLayout = findPageByPath(path);
            return pageLayout != null;
        }
        return false;
    }

    public void setTabItemText(int index, String text) {
        if (null != tabBar) {
            // Sets the badge text of the tab at index; setTabItemVisible below shows or hides that
            // tab's dot. Both do nothing on a page without a tab bar.
            tabBar.setTabItemBadge(index, text);
        }
    }

    public void setTabItemVisible(int index, boolean visible) {
        if (null != tabBar) {
            tabBar.setTabItemDot(index, visible);
        }
    }

    public void updateTabBar(String textColor, String selectedColor,
                             String backgroundColor, String borderColor) {
        if (tabBar != null) {
            tabBar.updateStyle(textColor, selectedColor, backgroundColor, borderColor);
        }
    }

    public void updateTabItem(int index, String text, String iconPath, String selectedIconPath) {
        if (tabBar != null) {
            tabBar.updateTabItem(index, text, iconPath, selectedIconPath);
        }
    }

    public void setTabBarVisible(boolean visible) {
        if (tabBar == null) {
            return;
        }
        tabBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public final void updateMoreMenu(int orientation) {
        if (moreMenu == null) {
            return;
        }
        moreMenu.applyLayout(orientation);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) moreMenu.getLayoutParams();
        boolean isFloatModel = FinAppState.finAppConfig.isFloatModel();
        // In portrait or float mode the menu is aligned to the top of content_layout; otherwise
        // that rule is removed and only the bottom alignment applies.
        if (orientation == Configuration.ORIENTATION_PORTRAIT || isFloatModel) {
            layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.content_layout);
        } else {
            layoutParams.removeRule(RelativeLayout.ALIGN_TOP);
        }
    }

    public void scrollPageTo(int scrollTop, int duration) {
        if (currentPage == null) {
            return;
        }

        // Animates the page web view's scrollY property to scrollTop over duration ms.
        ObjectAnimator.ofInt(currentPage.getPageWebView(), "scrollY", scrollTop)
                .setDuration(duration)
                .start();
    }

    public final void notifyService(String event, String params, int webViewId) {
        eventListener.notifyServiceSubscribeHandler(event, params, webViewId);
    }

    /**
     * Before domReady only the tab selection moves. Afterwards onTabItemTap is sent with {index,
     * pagePath, text} and the id of the web view being left, and then the tab is switched.
     */
    @Override
    public void onTabSelected(int position, TabItemInfo item) {
        if (null == item) {
            return;
        }
        String path = item.pagePath;
        if (!domReady) {
            if (null != tabBar) {
                tabBar.selectTab(path);
            }
            return;
        }

        JSONObject data = new JSONObject();
        try {
            data.put("index", position);
            data.put("pagePath", path);
            data.put("text", item.text);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String params = data.toString();
        int webViewId = getWebViewId();
        eventListener.notifyServiceSubscribeHandler("onTabItemTap", params, webViewId);

        switchTab(path);
    }

    public final void openTabPage(String path, String openType) {
        // Layouts are matched by their web view tag against the path without its query:
        // "pages/home?x=1" matches "pages/home".
        String uriPath = Uri.parse(path).getPath();
        if (tabBar != null) {
            tabBar.selectTab(uriPath);
        }

        if (appConfig.isTopTabBar()) {
            setTopLayout(path);
        }
        int count = webLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            PageLayout pageLayout = (PageLayout) webLayout.getChildAt(i);
            FinPageWebView pageWebView = pageLayout.getPageWebView();
            Object tag = pageWebView.getTag();
            if (tag != null) {
                String tagPath = tag.toString();
                if (TextUtils.equals(uriPath, tagPath)) {
                    //显示目标 tab 页面
                    pageLayout.setVisibility(View.VISIBLE);
                    currentPage = pageLayout;
                    // A tab not loaded yet, with an empty URL, is loaded with the given openType.
                    // An already loaded tab is only restyled and re-announced, and always as
                    // "switchTab", even when reached through reLaunch.
                    if (TextUtils.isEmpty(pageWebView.getUrl())) {
                        loadUrl(path, openType);
                    } else {
                        this.pagePath = path;
                        this.openType = "switchTab";
                        refreshNavigationBar(path);
                        applyNavigationBar(path);
                        setRequestedOrientation(path);
                        notifyAppRoute(pageWebView);
                    }
                    // Skips hiding the matched layout; every other layout stops refreshing and is
                    // hidden.
                    continue;
                }
            }
            pageLayout.stopRefreshing();
            pageLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same sentinel scheme as getNavigationBarTextColor. In config, "black" and "white"
     * map to hex, and any other string not starting with "#" falls back to white. Example: "red"
     * gives "#ffffff".
     */
    public int getNavigationBarBackgroundColor(String path) {
        int color = Integer.MIN_VALUE + 1;

        if (navBarStyles != null && navBarStyles.containsKey(path)) {
            NavigationBarColor navBarColor = navBarStyles.get(path);
            if (navBarColor != null) {
                color = navBarColor.backgroundColor;
            }
        }

        if (color == Integer.MIN_VALUE + 1) {
            String bgColorText = appConfig.getNavigationBarBackgroundColor(path);
            if ("black".equals(bgColorText)) {
                bgColorText = "#000000";
            } else if ("white".equals(bgColorText)) {
                bgColorText = "#ffffff";
            } else if (bgColorText != null && !bgColorText.startsWith("#")) {
                bgColorText = "#ffffff";
            }
            color = CommonUtilsKt.parseColor(bgColorText);
        }

        return color;
    }

    /**
     * While the HTML web layout is visible, custom becomes default, so the bar is laid out as a
     * full-width bar.
     */
    public final String getNavigationStyle(String path) {
        String navigationStyle = appConfig.getNavigationStyle(path);
        //显示 HTML WebView 时，自定义导航栏改用默认导航栏
        if (currentPage != null && currentPage.isHtmlWebLayoutVisible()
                && "custom".equals(navigationStyle)) {
            navigationStyle = "default";
        }

        return navigationStyle;
    }

    /**
     * Returns the first layout whose tag equals path exactly, or null.
     */
    public final PageLayout findPageByPath(String path) {
        int count = webLayout.getChildCount();
        PageLayout pageLayout;
        Object tag;
        for (int i = 0; i < count; i++) {
            pageLayout = (PageLayout) webLayout.getChildAt(i);
            tag = pageLayout.getPageWebView().getTag();
            if (tag != null && TextUtils.equals(path, tag.toString())) {
                return pageLayout;
            }
        }
        return null;
    }

    public boolean isHtmlWebLayoutShown() {
        if (currentPage == null) {
            return false;
        }
        // Returns the HTML web layout's handleBack result, and false without a current layout.
        return currentPage.getHtmlWebLayout().handleBack();
    }

    public boolean setPageState(boolean show, String text) {
        if (currentPage == null) {
            return false;
        }

        // PageManager passes true for showLoading and false for showToast; text is the raw params
        // string.
        currentPage.showToast(show, text);
        return true;
    }

    public boolean hasPage(int webViewId) {
        PageLayout pageLayout = findPageByWebViewId(webViewId);
        return pageLayout != null;
    }

    /**
     * 根据webViewId显示或隐藏页面的提示
     */
    public boolean setPageStateById(int webViewId, boolean show, String text) {
        PageLayout pageLayout = findPageByWebViewId(webViewId);

        if (pageLayout == null) {
            return false;
        }

        pageLayout.showToast(show, text);
        return true;
    }


    /**
     * Returns 0 for a null web view.
     */
    public final int getWebViewIdOf(SwipeableWebView webView) {
        return webView != null ? webView.getViewId() : 0;
    }

    /**
     * 根据Id停止下拉刷新
     */
    public boolean stopPullDownRefreshById(int webViewId) {
        PageLayout pageLayout = findPageByWebViewId(webViewId);

        if (pageLayout == null) {
            return false;
        }

        if (pageLayout.isRefreshing()) {
            pageLayout.stopRefreshing();
        }

        return true;
    }

    /**
     * 判断Webview是否准备好
     */
    public boolean isWebViewReady() {
        if (currentPage == null) {
            return false;
        }

        return currentPage.getPageWebView().isViewReady();
    }

    public boolean isCurrentTabPage() {
        return isTabPage(pagePath);
    }

    /**
     * 根据 webViewId 启动下拉刷新
     *
     * @param pageId 指定页面的 ID
     */
    public boolean startPullDownRefreshById(int pageId) {
        PageLayout pageLayout = findPageByWebViewId(pageId);

        if (pageLayout == null) {
            return false;
        }

        if (pageLayout.isEnabled() && !pageLayout.isRefreshing()) {
            pageLayout.setRefreshing(true);
        }

        return true;
    }

    /**
     * Draws the HTML web view while it is visible, otherwise the page web view. The view must be
     * measured, since createBitmap rejects a width or height of 0. With disableForceLandscape the
     * web content's Picture is drawn; otherwise the view itself is drawn.
     */
    public Bitmap captureSnapshot(boolean disableForceLandscape) {
        WebView webView;
        if (currentPage != null && currentPage.isHtmlWebLayoutVisible()) {
            webView = currentPage.getHtmlWebLayout().getWebView();
        } else {
            webView = currentPage.getPageWebView();
        }
        Activity activity = (Activity) getContext();
        Bitmap bitmap = Bitmap.createBitmap(webView.getMeasuredWidth(), webView.getMeasuredHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(ContextCompat.getColor(webView.getContext(), android.R.color.transparent));
        if (disableForceLandscape) {
            webView.capturePicture().draw(canvas);
        } else {
            webView.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Order: page background, status bar, navigation bar, then orientation, which is skipped for
     * appLaunch because it is applied on DOMContentLoaded. Finally the layout tagged with the path
     * opens itself, and nothing opens when no tag matches.
     */
    public static void applyPage(PageView page, String pagePath, String openType) {
        page.setBackgroundColor(page.appConfig.getBackgroundColor(pagePath));
        //状态栏
        page.refreshNavigationBar(pagePath);
        //导航栏样式与标题
        page.applyNavigationBar(pagePath);
        //设置方向
        if (!"appLaunch".equals(openType)) {
            page.setRequestedOrientation(pagePath);
        }
        //通过path查找页面并打开
        PageLayout pageLayout = page.findPageByPath(pagePath);
        if (null != pageLayout) {
            pageLayout.openPage(openType);
        }
    }

    /**
     * The first handler runs once when params are empty, lack a "webviewIds" array, have an empty
     * array, or fail to parse. Otherwise the second handler runs once per entry. Example:
     * {"webviewIds":[3,"x"]} calls it with 3 and then -1, since optInt gives -1 for "x".
     */
    public final void forEachWebViewId(String params, kotlin.jvm.functions.Function0<Void> intValueHandler,
                                       kotlin.jvm.functions.Function1<Integer, Void> otherValueHandler) {
        if (TextUtils.isEmpty(params)) {
            intValueHandler.invoke();
            return;
        }

        try {
            JSONObject jsonParams = new JSONObject(params);
            JSONArray webviewIdArray = jsonParams.optJSONArray("webviewIds");
            if (webviewIdArray == null) {
                intValueHandler.invoke();
                return;
            }

            int length = webviewIdArray.length();
            if (length < 1) {
                intValueHandler.invoke();
                return;
            }

            for (int i = 0; i < length; i++) {
                otherValueHandler.invoke(webviewIdArray.optInt(i, -1));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            intValueHandler.invoke();
        }
    }

    /**
     * Calls disablePullRefresh on the layout with the id, and does nothing when no layout has it.
     */
    public static void refreshPageById(PageView page, int webViewId) {
        PageLayout pageLayout = page.findPageByWebViewId(webViewId);

        if (pageLayout == null) {
            return;
        }

        pageLayout.disablePullRefresh();
    }

    /**
     * Calls enablePullRefreshIfConfigured on the layout with the id, and does nothing when no
     * layout has it.
     */
    public static void hidePageById(PageView page, int webViewId) {
        PageLayout pageLayout = page.findPageByWebViewId(webViewId);

        if (pageLayout == null) {
            return;
        }

        pageLayout.enablePullRefreshIfConfigured();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (currentPage == null) {
            return;
        }
        // Activity results go to the current layout's HTML web layout only.
        currentPage.getHtmlWebLayout().handleActivityResult(requestCode, resultCode, data);
    }

    public void applyNavigationBarStyle(String frontColor, String backgroundColor, int duration, String timingFunc) {
        FinAppHomeActivity activity = (FinAppHomeActivity) getContext();
        int textColor = CommonUtilsKt.parseColor(frontColor);
        int bgColor = CommonUtilsKt.parseColor(backgroundColor);
        Boolean defaultNavigationBar = "default".equals(getNavigationStyle(pagePath));
        // Applies at once for a non-default style or a duration of 0 or less. Button style is
        // "light" only for the exact string "#ffffff", so "#FFFFFF" gives "dark". The colors are
        // saved for the path before refreshing the status bar.
        if (!defaultNavigationBar || duration <= 0) {
            navigationBar.setTitleTextColor(textColor);
            navigationBar.setBackgroundColor(bgColor);
            navigationBar.clearButtonColorFilter();
            if ("#ffffff".equals(frontColor)) {
                navigationBar.setButtonStyle("light");
            } else {
                navigationBar.setButtonStyle("dark");
            }
            //保存导航栏样式
            NavigationBarColor navBarColor = new NavigationBarColor(textColor, bgColor);
            navBarStyles.put(pagePath, navBarColor);
            refreshNavigationBar(pagePath);
        } else {
            // The animation starts from the saved runtime colors. Without them it starts from
            // config: text white only when the style is "white", otherwise black, and the parsed
            // config background.
            NavigationBarColor preNavBarColor = navBarStyles.get(pagePath);
            //保存导航栏样式
            NavigationBarColor currNavBarColor = new NavigationBarColor(-1, -1);
            // The entry is stored before animating and updated on every frame.
            // getNavigationBar*Color therefore reads the colors currently on screen, even
            // mid-animation.
            navBarStyles.put(pagePath, currNavBarColor);
            int preTextColor;
            if (null != preNavBarColor) {
                preTextColor = preNavBarColor.frontColor;
            } else {
                String textStyle = appConfig.getNavigationBarTextStyle(pagePath);
                if ("white".equals(textStyle)) {
                    preTextColor = Color.WHITE;
                } else {
                    preTextColor = Color.BLACK;
                }
            }
            //开始动画的前景色
            currNavBarColor.frontColor = preTextColor;

            PropertyValuesHolder colorHolder = PropertyValuesHolder.ofInt("titleTextColor", preTextColor, textColor);
            colorHolder.setEvaluator(new ArgbEvaluator());
            int preBGColor;
            if (preNavBarColor != null) {
                preBGColor = preNavBarColor.backgroundColor;
            } else {
                preBGColor = CommonUtilsKt.parseColor(appConfig.getNavigationBarBackgroundColor(pagePath));
            }
            //开始动画的背景色
            currNavBarColor.backgroundColor = preBGColor;
            PropertyValuesHolder backgroundHolder = PropertyValuesHolder.ofInt("backgroundColor", preBGColor, bgColor);

            backgroundHolder.setEvaluator(new ArgbEvaluator());

            String navigationStyle = navigationBar.getMButtonStyle();
            int[] colors;
            FinAppConfig.UIConfig.CapsuleConfig capsuleConfig = navigationBar.getCapsuleConfig();
            if ("light".equals(navigationStyle)) {
                colors = new int[]{Color.WHITE,
                        capsuleConfig.capsuleBgLightColor,
                        capsuleConfig.capsuleDividerLightColor};
            } else {
                colors = new int[]{Color.BLACK,
                        capsuleConfig.capsuleBgDarkColor,
                        capsuleConfig.capsuleDividerDarkColor};
            }
            //按钮相关的属性值不参与下面的动画
            PropertyValuesHolder preButtonColorFilter;
            PropertyValuesHolder currButtonBackgroundHolder;
            PropertyValuesHolder currButtonDividerHolder;

            preButtonColorFilter = PropertyValuesHolder
                    .ofInt("buttonColorFilter", colors[0],
                            CommonUtilsKt.isLightColor(textColor) ? Color.WHITE : Color.BLACK);
            preButtonColorFilter.setEvaluator(new ArgbEvaluator());

            currButtonBackgroundHolder = PropertyValuesHolder.ofInt("buttonContainerColor",
                    colors[1],
                    CommonUtilsKt.isLightColor(textColor) ? capsuleConfig.capsuleBgLightColor : capsuleConfig.capsuleBgDarkColor);
            currButtonBackgroundHolder.setEvaluator(new ArgbEvaluator());

            currButtonDividerHolder = PropertyValuesHolder.ofInt("buttonDividerColor",
                    colors[2],
                    CommonUtilsKt.isLightColor(textColor) ? capsuleConfig.capsuleDividerLightColor : capsuleConfig.capsuleDividerDarkColor);
            currButtonDividerHolder.setEvaluator(new ArgbEvaluator());

            // Cancelling a running animator also fires its onAnimationEnd, so the old button style
            // and status bar refresh run before the new animation starts.
            if (titleAnimator != null) {
                titleAnimator.cancel();
            }
            // ObjectAnimator sets titleTextColor and backgroundColor on NavigationBar through the
            // setters matching those property names.
            titleAnimator = ObjectAnimator
                    .ofPropertyValuesHolder(navigationBar,
                            colorHolder, backgroundHolder);
            titleAnimator.setDuration(duration);
            if ("easeInOut".equals(timingFunc)) {
                titleAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            } else if ("easeIn".equals(timingFunc)) {
                titleAnimator.setInterpolator(new AccelerateInterpolator());
            } else if ("easeOut".equals(timingFunc)) {
                titleAnimator.setInterpolator(new DecelerateInterpolator());
            } else {
                //linear
                titleAnimator.setInterpolator(new LinearInterpolator());
            }
            titleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    if (animator == null) {
                        return;
                    }
                    int titleTextColor = (int) animator.getAnimatedValue("titleTextColor");
                    int backgroundColor = (int) animator.getAnimatedValue("backgroundColor");

                    currNavBarColor.frontColor = titleTextColor;
                    currNavBarColor.backgroundColor = backgroundColor;

                    int orientation = CommonUtilsKt.getScreenOrientation(activity);
                    // The status bar follows the animation only in portrait.
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        CommonUtilsKt.setStatusBarColor(activity, titleTextColor, backgroundColor);
                    }
                }
            });
            titleAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // At the end, the buttons take the style for frontColor, and the status bar is
                    // refreshed from the final colors stored in navBarStyles.
                    navigationBar.clearButtonColorFilter();
                    if ("#ffffff".equals(frontColor)) {
                        navigationBar.setButtonStyle("light");
                    } else {
                        navigationBar.setButtonStyle("dark");
                    }

                    refreshNavigationBar(pagePath);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            titleAnimator.start();
        }
    }

    public static void updateBackButton(PageView page) {
        FinAppHomeActivity activity = (FinAppHomeActivity) page.getContext();
        // When the activity can go back, the back icon is tinted black for config text style
        // "black" and white for anything else.
        if (activity.canGoBack()) {
            int textColor = "black".equals(page.appConfig.getNavigationBarTextStyle(page.pagePath)) ? CommonUtilsKt.parseColor("#ff000000") : CommonUtilsKt.parseColor("#ffffffff");
            page.navigationBar.tintBackIconConditionally(page.getContext(), textColor, false);
        } else {
            page.navigationBar.refreshNavigationIcon(false);
        }
    }

    public final void applyTopMargin(int orientation) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) customNavBarLayout.getLayoutParams();
        // In portrait the custom navigation layout starts below the status bar; otherwise it
        // starts at the top edge.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            int statusBarHeight = CommonUtilsKt.getStatusBarHeight(getContext());
            layoutParams.topMargin = statusBarHeight;
        } else {
            layoutParams.topMargin = 0;
        }
    }

    /**
     * Declares no methods. PageView casts an instance to PageManager to find the top page.
     */
    public interface ActivePageProvider {

    }

    /**
     * Gives each PageLayout a way back to the PageView that created it.
     */
    public interface PageContainerCallback extends HtmlWebLayout.HtmlWebLayoutCallback {
        PageView getPageView();
    }
}
