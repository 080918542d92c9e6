package com.syvonix.lib.applet.config;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import app.util.CommonUtilsKt;


import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.model.TabItemInfo;

import kotlin.text.StringsKt;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {
    public static final String TAG = "AppConfig";
    /**
     * 默认背景颜色白色
     */
    public static final String COLOR_FFFFFF = "#ffffff";
    /**
     * Eight-digit ARGB form of white. getBackgroundTextStyle returns this or COLOR_BLACK, not a
     * style name.
     */
    public static final String COLOR_WHITE = "#ffffffff";
    /**
     * 默认背景颜色黑色
     */
    public static final String COLOR_000000 = "#000000";
    public static final String COLOR_BLACK = "#ff000000";
    /**
     * tabBar上边框颜色
     */
    public static final String COLOR_E5E5E5 = "#e5e5e5";
    public static final String COLOR_F8F8F8 = "#f8f8f8";
    /**
     * 背景文字白色
     */
    public static final String WHITE = "white";
    /**
     * 背景文字黑色
     */
    public static final String BLACK = "black";
    /**
     * 背景文字颜色
     */
    public static final String LIGHT = "light";
    public static final String DARK = "dark";

    /**
     * getPageOrientation accepts only these three values. Any other value falls back to the window
     * value, then to portrait.
     */
    public static final String PAGE_ORIENTATION_AUTO = "auto";
    public static final String PAGE_ORIENTATION_PORTRAIT = "portrait";
    public static final String PAGE_ORIENTATION_LANDSCAPE = "landscape";

    /**
     * getNavigationStyle accepts only these three values. Any other value falls back to the window
     * value, then to default.
     */
    public static final String NAVIGATION_STYLE_DEFAULT = "default";
    public static final String NAVIGATION_STYLE_CUSTOM = "custom";
    public static final String NAVIGATION_STYLE_HIDE = "hide";

    /**
     * Window-level settings copied from the "window" object by initConfig. Strings that are absent
     * become "" and booleans become false, because optString and optBoolean are used. pages maps a
     * page key, as produced by getPath, to an object whose fields override these defaults for that
     * one page.
     */
    public static class WindowConfig {
        public String backgroundColor;
        public String backgroundTextStyle;
        public String navigationBarBackgroundColor;
        public String navigationBarTextStyle;
        public String navigationBarTitleText;
        public String navigationStyle;
        public boolean enablePullDownRefresh;
        public boolean disableNavigationBack;
        public boolean navigationBarHideMoreButton;
        public boolean navigationBarHideCloseButton;
        public String pageOrientation;
        public JSONObject pages;
    }

    /**
     * Tab bar settings from the "tabBar" object. list keeps the raw entries, which getTabItemList
     * and isTabPage read each time they are called, so nothing is cached between calls.
     */
    public static class TabBarConfig {
        public boolean custom;
        public String color;
        public String selectedColor;
        public String backgroundColor;
        public String borderStyle;
        public String position;
        public JSONArray list;
    }

    public static class DomainsConfig {
        public List<String> domains;
    }

    public String mAppId;
    public String mFinAppletStoreName;
    public String mFrameworkVersion;
    /**
     * Whole parsed configuration. initConfig is its only writer, and getRootPath also reads the
     * "root" key from it directly.
     */
    public JSONObject mConfig;
    public WindowConfig mWindowConfig;
    public TabBarConfig mTabBarConfig;
    public DomainsConfig mDomainsConfig;
    /**
     * Set only through setShowBackToHomePage and never read from the JSON, so initConfig leaves it
     * unchanged.
     */
    public boolean mShowBackToHomePage;
    public JSONObject mPlugins;

    /**
     * All three identifiers must be non-empty, or IllegalArgumentException is thrown. They are
     * passed to CommonUtilsKt to locate the temp, source, store, user data and app directories.
     */
    public AppConfig(String appId, String finAppletStoreName, String frameworkVersion) {
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("appId must not be empty!");
        }

        if (TextUtils.isEmpty(finAppletStoreName)) {
            throw new IllegalArgumentException("finAppletStoreName must not be empty!");
        }

        if (TextUtils.isEmpty(frameworkVersion)) {
            throw new IllegalArgumentException("frameworkVersion must not be empty!");
        }

        this.mAppId = appId;
        this.mFinAppletStoreName = finAppletStoreName;
        this.mFrameworkVersion = frameworkVersion;
    }

    public String getAppId() {
        return mAppId;
    }

    /**
     * Fills each config section only when its key holds the expected JSON type. A missing or
     * mistyped section leaves its field as it was, which is null on a first call.
     */
    public void initConfig(String config) {
        FinAppTrace.d(TAG, "initConfig : " + config);
        try {
            mConfig = new JSONObject(config);
        } catch (JSONException e) {
            FinAppTrace.e(TAG, String.format("config is not JSON format! config=%s", config));
        }

        if (mConfig == null) {
            FinAppTrace.e(TAG, "config is not initialized!");
            return;
        }

        JSONObject windowObject = mConfig.optJSONObject("window");
        if (windowObject != null) {
            mWindowConfig = new WindowConfig();
            mWindowConfig.backgroundColor = windowObject.optString("backgroundColor");
            mWindowConfig.backgroundTextStyle = windowObject.optString("backgroundTextStyle");
            mWindowConfig.navigationBarBackgroundColor = windowObject.optString("navigationBarBackgroundColor");
            mWindowConfig.navigationBarTextStyle = windowObject.optString("navigationBarTextStyle");
            mWindowConfig.navigationBarTitleText = windowObject.optString("navigationBarTitleText");
            mWindowConfig.navigationStyle = windowObject.optString("navigationStyle");
            mWindowConfig.enablePullDownRefresh = windowObject.optBoolean("enablePullDownRefresh");
            // The window-level flag is read from the key isDisableNavigationBack.
            // isDisableNavigationBack reads the per-page value under disableNavigationBack.
            mWindowConfig.disableNavigationBack = windowObject.optBoolean("isDisableNavigationBack");
            mWindowConfig.navigationBarHideMoreButton = windowObject.optBoolean("navigationBarHideMoreButton");
            mWindowConfig.navigationBarHideCloseButton = windowObject.optBoolean("navigationBarHideCloseButton");
            mWindowConfig.pageOrientation = windowObject.optString("pageOrientation");
            mWindowConfig.pages = windowObject.optJSONObject("pages");
        }
        JSONObject tabBarObject = mConfig.optJSONObject("tabBar");
        if (tabBarObject != null) {
            mTabBarConfig = new TabBarConfig();
            mTabBarConfig.custom = tabBarObject.optBoolean("custom");
            mTabBarConfig.color = tabBarObject.optString("color");
            mTabBarConfig.selectedColor = tabBarObject.optString("selectedColor");
            mTabBarConfig.backgroundColor = tabBarObject.optString("backgroundColor");
            mTabBarConfig.borderStyle = tabBarObject.optString("borderStyle");
            mTabBarConfig.position = tabBarObject.optString("position");
            mTabBarConfig.list = tabBarObject.optJSONArray("list");
        }
        JSONArray domainsArray = mConfig.optJSONArray("domains");
        if (domainsArray != null) {
            mDomainsConfig = new DomainsConfig();
            // CommonUtilsKt converts the array to a list. getDomains hands this list out as is.
            mDomainsConfig.domains = CommonUtilsKt.jsonArrayToList(domainsArray);
        }
        mPlugins = mConfig.optJSONObject("plugins");
    }

    /**
     * An empty path or a missing window section gives portrait at once. Otherwise a valid page
     * value wins over the window value. For example, with window "landscape" and a page entry
     * holding "sideways", the page value is rejected, landscape is used, and it passes the final
     * check.
     */
    public String getPageOrientation(String path) {
        if (TextUtils.isEmpty(path)) {
            return PAGE_ORIENTATION_PORTRAIT;
        }
        String pageOrientation;
        if (mWindowConfig == null) {
            return PAGE_ORIENTATION_PORTRAIT;
        }
        if (mWindowConfig.pages == null) {
            pageOrientation = mWindowConfig.pageOrientation;
        } else {
            JSONObject pageObject = mWindowConfig.pages.optJSONObject(getPath(path));
            if (pageObject == null) {
                pageOrientation = mWindowConfig.pageOrientation;
            } else {
                pageOrientation = pageObject.optString("pageOrientation");
                // A page entry without the key gives "", which is invalid here, so the window
                // value is used instead.
                if (!PAGE_ORIENTATION_AUTO.equals(pageOrientation)
                        && !PAGE_ORIENTATION_PORTRAIT.equals(pageOrientation)
                        && !PAGE_ORIENTATION_LANDSCAPE.equals(pageOrientation)) {
                    pageOrientation = mWindowConfig.pageOrientation;
                }
            }
        }

        // The window value itself may be "" or unknown. In that case portrait is returned.
        if (!PAGE_ORIENTATION_AUTO.equals(pageOrientation)
                && !PAGE_ORIENTATION_PORTRAIT.equals(pageOrientation)
                && !PAGE_ORIENTATION_LANDSCAPE.equals(pageOrientation)) {
            return PAGE_ORIENTATION_PORTRAIT;
        }
        return pageOrientation;
    }

    /**
     * Empty values become white. A page entry that lacks the key keeps the window color, because
     * the window color is the optString fallback. A page entry whose key holds "" is reset to
     * white by the check below.
     */
    public String getBackgroundColor(String path) {
        if (mWindowConfig == null) {
            return COLOR_FFFFFF;
        }
        String backgroundColor = mWindowConfig.backgroundColor;
        if (TextUtils.isEmpty(backgroundColor)) {
            backgroundColor = COLOR_FFFFFF;
        }
        if (mWindowConfig.pages == null) {
            return backgroundColor;
        }
        JSONObject pageObject = mWindowConfig.pages.optJSONObject(getPath(path));
        if (pageObject == null) {
            return backgroundColor;
        }
        backgroundColor = pageObject.optString("backgroundColor", backgroundColor);
        if (TextUtils.isEmpty(backgroundColor)) {
            return COLOR_FFFFFF;
        }
        return backgroundColor;
    }

    /**
     * Returns a color, not a style name: "light" maps to COLOR_WHITE, and anything else, including
     * "dark" or "", maps to COLOR_BLACK.
     */
    public String getBackgroundTextStyle(String path) {
        if (mWindowConfig == null) {
            return COLOR_BLACK;
        }
        String backgroundTextStyle;
        if (LIGHT.equals(mWindowConfig.backgroundTextStyle)) {
            backgroundTextStyle = COLOR_WHITE;
        } else {
            backgroundTextStyle = COLOR_BLACK;
        }
        if (mWindowConfig.pages == null) {
            return backgroundTextStyle;
        }
        JSONObject pageObject = mWindowConfig.pages.optJSONObject(getPath(path));
        if (pageObject == null) {
            return backgroundTextStyle;
        }
        // When the page key is absent, the fallback is the color that was already mapped. It
        // matches COLOR_WHITE or COLOR_BLACK and passes through unchanged.
        backgroundTextStyle = pageObject.optString("backgroundTextStyle", backgroundTextStyle);
        // A page value may be written as a style name or as one of the two ARGB strings. "light"
        // becomes white, and every other unknown value becomes black.
        if (!COLOR_WHITE.equals(backgroundTextStyle)
                && !COLOR_BLACK.equals(backgroundTextStyle)) {
            if (LIGHT.equals(backgroundTextStyle)) {
                backgroundTextStyle = COLOR_WHITE;
            } else {
                backgroundTextStyle = COLOR_BLACK;
            }
        }
        return backgroundTextStyle;
    }

    /**
     * Same resolution order as getPageOrientation. An empty path, no window section, or a value
     * outside default/custom/hide ends as NAVIGATION_STYLE_DEFAULT.
     */
    public String getNavigationStyle(String path) {
        if (TextUtils.isEmpty(path)) {
            return NAVIGATION_STYLE_DEFAULT;
        }
        String navigationStyle;
        if (mWindowConfig == null) {
            return NAVIGATION_STYLE_DEFAULT;
        }
        if (mWindowConfig.pages == null) {
            navigationStyle = mWindowConfig.navigationStyle;
        } else {
            JSONObject pageObject = mWindowConfig.pages.optJSONObject(getPath(path));
            if (pageObject == null) {
                navigationStyle = mWindowConfig.navigationStyle;
            } else {
                navigationStyle = pageObject.optString("navigationStyle");
                if (!NAVIGATION_STYLE_DEFAULT.equals(navigationStyle)
                        && !NAVIGATION_STYLE_CUSTOM.equals(navigationStyle)
                        && !NAVIGATION_STYLE_HIDE.equals(navigationStyle)) {
                    navigationStyle = mWindowConfig.navigationStyle;
                }
            }
        }
        if (!NAVIGATION_STYLE_DEFAULT.equals(navigationStyle)
                && !NAVIGATION_STYLE_CUSTOM.equals(navigationStyle)
                && !NAVIGATION_STYLE_HIDE.equals(navigationStyle)) {
            return NAVIGATION_STYLE_DEFAULT;
        }
        return navigationStyle;
    }

    /**
     * Defaults to "#000000" whenever the window value or the page value is empty. A page entry
     * without the key inherits the window color.
     */
    public String getNavigationBarBackgroundColor(String path) {
        if (mWindowConfig == null) {
            return COLOR_000000;
        }
        String navigationBarBackgroundColor = mWindowConfig.navigationBarBackgroundColor;
        if (TextUtils.isEmpty(navigationBarBackgroundColor)) {
            navigationBarBackgroundColor = COLOR_000000;
        }
        if (mWindowConfig.pages == null) {
            return navigationBarBackgroundColor;
        }
        JSONObject pageObject = mWindowConfig.pages.optJSONObject(getPath(path));
        if (pageObject == null) {
            return navigationBarBackgroundColor;
        }
        navigationBarBackgroundColor = pageObject.optString("navigationBarBackgroundColor", navigationBarBackgroundColor);
        if (TextUtils.isEmpty(navigationBarBackgroundColor)) {
            return COLOR_000000;
        }
        return navigationBarBackgroundColor;
    }

    public String getNavigationBarTextStyle(String path) {
        if (mWindowConfig == null) {
            return BLACK;
        }
        // Only "white" is kept. Every other value, including "", gives "black", so callers see
        // just these two strings.
        String navigationBarTextStyle = WHITE.equals(mWindowConfig.navigationBarTextStyle) ? WHITE : BLACK;
        if (mWindowConfig.pages == null) {
            return navigationBarTextStyle;
        }
        JSONObject pageObject = mWindowConfig.pages.optJSONObject(getPath(path));
        if (pageObject == null) {
            return navigationBarTextStyle;
        }
        // The inherited style is the fallback, so a page entry without the key returns the window
        // result. A page value other than "white" becomes "black".
        return WHITE.equals(pageObject.optString("navigationBarTextStyle", navigationBarTextStyle)) ? WHITE : BLACK;
    }

    /**
     * Unlike the color getters, an empty title is returned as is. A page entry whose key holds ""
     * gives an empty title even when the window title is set.
     */
    public String getNavigationBarTitleText(String path) {
        if (mWindowConfig == null) {
            return "";
        }
        String navigationBarTitleText = mWindowConfig.navigationBarTitleText;
        if (mWindowConfig.pages == null) {
            return navigationBarTitleText;
        }
        JSONObject pageObject = mWindowConfig.pages.optJSONObject(getPath(path));
        if (pageObject == null) {
            return navigationBarTitleText;
        }
        return pageObject.optString("navigationBarTitleText", navigationBarTitleText);
    }

    /**
     * An empty path gives false before the config is consulted. Otherwise the page value overrides
     * the window flag, and the window flag is also the fallback when the page key is absent.
     */
    public boolean isEnablePullDownRefresh(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (mWindowConfig == null) {
            return false;
        }
        boolean enablePullDownRefresh = mWindowConfig.enablePullDownRefresh;
        if (mWindowConfig.pages == null) {
            return enablePullDownRefresh;
        }
        JSONObject pageObject = mWindowConfig.pages.optJSONObject(getPath(path));
        if (pageObject == null) {
            return enablePullDownRefresh;
        }
        return pageObject.optBoolean("enablePullDownRefresh", enablePullDownRefresh);
    }

    /**
     * Unlike the window flag, the page override is read from the key disableNavigationBack.
     */
    public boolean isDisableNavigationBack(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (mWindowConfig == null) {
            return false;
        }
        boolean disableNavigationBack = mWindowConfig.disableNavigationBack;
        if (mWindowConfig.pages == null) {
            return disableNavigationBack;
        }
        JSONObject pageObject = mWindowConfig.pages.optJSONObject(getPath(path));
        if (pageObject == null) {
            return disableNavigationBack;
        }
        return pageObject.optBoolean("disableNavigationBack", disableNavigationBack);
    }


    public boolean isHideNavigationBarMoreButton(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (mWindowConfig == null) {
            return false;
        }
        boolean navigationBarHideMoreButton = mWindowConfig.navigationBarHideMoreButton;
        if (mWindowConfig.pages == null) {
            return navigationBarHideMoreButton;
        }
        JSONObject pageObject = mWindowConfig.pages.optJSONObject(getPath(path));
        if (pageObject == null) {
            return navigationBarHideMoreButton;
        }
        return pageObject.optBoolean("navigationBarHideMoreButton", navigationBarHideMoreButton);
    }

    public boolean isHideNavigationBarCloseButton(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (mWindowConfig == null) {
            return false;
        }
        boolean navigationBarHideCloseButton = mWindowConfig.navigationBarHideCloseButton;
        if (mWindowConfig.pages == null) {
            return navigationBarHideCloseButton;
        }
        JSONObject pageObject = mWindowConfig.pages.optJSONObject(getPath(path));
        if (pageObject == null) {
            return navigationBarHideCloseButton;
        }
        return pageObject.optBoolean("navigationBarHideCloseButton", navigationBarHideCloseButton);
    }

    /**
     * No window-level default exists for this flag. It is true only when the page entry sets it,
     * and a missing window section still gives false.
     */
    public boolean isNavigationBarTitleFixed(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        if (mWindowConfig == null) {
            return false;
        }
        boolean navigationBarTitleFixed = false;
        if (mWindowConfig.pages != null) {
            JSONObject pageObject = mWindowConfig.pages.optJSONObject(getPath(path));
            if (pageObject != null) {
                navigationBarTitleFixed = pageObject.optBoolean("navigationBarTitleFixed");
            }
        }
        return navigationBarTitleFixed;
    }

    /**
     * Builds the key for pages lookups: it takes the URI path and drops everything from the last
     * dot on. For example, "pages/home/home.html?id=1" becomes "pages/home/home". A leading "/" is
     * kept, so "/pages/a.html" gives "/pages/a".
     */
    private String getPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        String p = Uri.parse(path).getPath();
        if (TextUtils.isEmpty(p)) {
            return "";
        }
        int i = p.lastIndexOf(".");
        // A dot at index 0 marks no extension, so a name such as ".hidden" is returned whole.
        if (i > 0) {
            return p.substring(0, i);
        }
        return p;
    }

    private boolean isPluginUrl(String url) {
        return url != null && url.startsWith("plugin://");
    }

    /**
     * Uses a substring test. For example, root "pages/index/index" becomes
     * "pages/index/index.html", which matches "/pages/index/index.html?from=x".
     */
    public boolean isRootPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        String rootPath = getRootPath();
        if (TextUtils.isEmpty(rootPath)) {
            return false;
        }
        return path.contains(rootPath);
    }

    /**
     * Appends ".html" to the configured root. Returns "" when no config is loaded or the key is
     * missing or empty.
     */
    public String getRootPath() {
        if (mConfig == null) {
            return "";
        }
        String rootPath = mConfig.optString("root");
        if (!TextUtils.isEmpty(rootPath)) {
            return rootPath + ".html";
        }
        return "";
    }

    /**
     * 是否自定义了TabBar组件
     *
     * @return boolean
     */
    public boolean isCustomTabBar() {
        // False before initConfig or when the configuration has no tabBar object.
        return mTabBarConfig != null && mTabBarConfig.custom;
    }

    /**
     * @return 是否是TopTabBar
     */
    public boolean isTopTabBar() {
        return mTabBarConfig != null && "top".equals(mTabBarConfig.position);
    }

    /**
     * Falls back to white when no tab bar is configured or when its background color is empty.
     */
    public String getTabBarBackgroundColor() {
        String backgroundColor = COLOR_FFFFFF;
        if (mTabBarConfig == null) {
            return backgroundColor;
        }
        if (!TextUtils.isEmpty(mTabBarConfig.backgroundColor)) {
            backgroundColor = mTabBarConfig.backgroundColor;
        }
        return backgroundColor;
    }

    /**
     * Returns a border color, not a style: only the style "white" maps to white, and every other
     * value maps to "#e5e5e5".
     */
    public String getTabBarBorderStyle() {
        String borderStyle = COLOR_E5E5E5;
        if (mTabBarConfig == null) {
            return borderStyle;
        }
        if (WHITE.equals(mTabBarConfig.borderStyle)) {
            borderStyle = COLOR_FFFFFF;
        }
        return borderStyle;
    }

    /**
     * Returns null, not an empty list, when no tab bar or tab list exists. Entries that are not
     * objects, or that are empty objects, are skipped, so the result may hold fewer items than the
     * list. Every item shares the bar's color and selectedColor.
     */
    public List<TabItemInfo> getTabItemList() {
        if (mTabBarConfig == null) {
            return null;
        }
        if (mTabBarConfig.list == null) {
            return null;
        }
        List<TabItemInfo> info = new ArrayList<>();
        int length = mTabBarConfig.list.length();
        for (int i = 0; i < length; i++) {
            final JSONObject tab = mTabBarConfig.list.optJSONObject(i);
            if (tab == null || tab.length() == 0) {
                continue;
            }
            TabItemInfo tabItem = new TabItemInfo();
            tabItem.color = mTabBarConfig.color;
            tabItem.selectedColor = mTabBarConfig.selectedColor;
            tabItem.iconPath = tab.optString("iconPath");
            tabItem.selectedIconPath = tab.optString("selectedIconPath");
            tabItem.text = tab.optString("text");
            tabItem.pagePath = tab.optString("pagePath");
            if (!TextUtils.isEmpty(tabItem.pagePath)) {
                // The config stores page paths without an extension. The ".html" suffix is added
                // only when a path is present, so an empty path stays "".
                tabItem.pagePath = tabItem.pagePath + ".html";
            }
            info.add(tabItem);
        }
        return info;
    }

    /**
     * Compares the getPath form of the argument with each raw tab pagePath, exactly. For example,
     * "pages/home/home.html" matches the tab "pages/home/home", but "/pages/home/home.html" does
     * not, because the leading slash remains.
     */
    public boolean isTabPage(String pagePath) {
        if (TextUtils.isEmpty(pagePath)) {
            return false;
        }
        if (mTabBarConfig == null
                || mTabBarConfig.list == null) {
            return false;
        }
        String path = getPath(pagePath);
        int length = mTabBarConfig.list.length();
        for (int i = 0; i < length; i++) {
            JSONObject tab = mTabBarConfig.list.optJSONObject(i);
            if (tab != null && path.equals(tab.optString("pagePath"))) {
                return true;
            }
        }
        return false;
    }

    public boolean isShowBackToHomePage() {
        return mShowBackToHomePage;
    }

    public void setShowBackToHomePage(boolean showBackToHomePage) {
        mShowBackToHomePage = showBackToHomePage;
    }

    /**
     * Returns null when the configuration had no "domains" array. Otherwise it returns the stored
     * list itself.
     */
    public List<String> getDomains() {
        if (mDomainsConfig == null) {
            return null;
        } else {
            return mDomainsConfig.domains;
        }
    }

    /**
     * Both null and "" from the path resolver become a null File.
     */
    public File getLocalFile(Context context, String path) {
        String localFileAbsolutePath = getLocalFileAbsolutePath(context, path);
        return TextUtils.isEmpty(localFileAbsolutePath) ? null : new File(localFileAbsolutePath);
    }

    public String getLocalFileAbsolutePath(Context context, String path) {
        if (TextUtils.equals(path, "finfile://usr/")
                || TextUtils.equals(path, "finfile://usr")) {
            return getMiniAppUserDataPath(context);
        } else if (path.startsWith("finfile://usr/")) {
            return getUserDataFileAbsolutePath(context, path);
        } else if (TextUtils.equals(path, "finfile://temp/")
                || TextUtils.equals(path, "finfile://temp")) {
            return getMiniAppTempPath(context);
        } else if (path.startsWith("finfile://temp/")) {
            String tempDir = getMiniAppTempPath(context);
            String tempFilePath = new File(tempDir, path.substring(15)).getAbsolutePath();
            return isInsideDir(tempDir, tempFilePath) ? tempFilePath : null;
        } else if (TextUtils.equals(path, "finfile://store/")
                || TextUtils.equals(path, "finfile://store")) {
            return getMiniAppStorePath(context);
        } else if (path.startsWith("finfile://store/")) {
            String storeDir = getMiniAppStorePath(context);
            String storeFilePath = new File(storeDir, path.substring(16)).getAbsolutePath();
            return isInsideDir(storeDir, storeFilePath) ? storeFilePath : null;
        } else if (path.startsWith("finfile://")) {
            return getFinFileAbsolutePath(context, path);
        } else {
            if (new File(path).exists()
                    && (isInsideDir(getMiniAppSourcePath(context), path)
                    || isInsideDir(getMiniAppTempPath(context), path)
                    || isInsideDir(getMiniAppStorePath(context), path)
                    || isInsideDir(getMiniAppUserDataPath(context), path)
                    // getImageInfo saves network images here and returns this absolute path.
                    || isInsideDir(new File(context.getFilesDir(), "temp").getPath(), path))) {
                return path;
            } else {
                // The source path ends with a separator, so one leading "/" is removed before
                // joining. For example, "/img/a.png" becomes "<source>/img/a.png", which is
                // accepted only if it exists and stays inside the source directory.
                String sourceDir = getMiniAppSourcePath(context);
                String tempPath = sourceDir + StringsKt.removePrefix(path, (CharSequence) "/");
                if (isInsideDir(sourceDir, tempPath) && new File(tempPath).exists()) {
                    return tempPath;
                }
            }
            return "";
        }
    }

    /**
     * 得到小程序缓存文件夹路径
     *
     * @return path
     */
    public String getMiniAppTempPath(Context context) {
        // The trailing separator lets callers append a file name directly, as
        // getFinFileAbsolutePath does.
        return CommonUtilsKt.getTempDir(context, mFinAppletStoreName, mFrameworkVersion, mAppId).getAbsolutePath() + File.separator;
    }

    /**
     * 得到小程序源码文件夹路径
     *
     * @return path
     */
    public String getMiniAppSourcePath(Context context) {
        return CommonUtilsKt.getSourceDir(context, mFinAppletStoreName, mFrameworkVersion, mAppId).getAbsolutePath() + File.separator;
    }

    /**
     * Resolves to <app dir>/store/<user dir name>/ and creates the directory when it is missing.
     * As a result, even a lookup can create folders on disk.
     */
    public String getMiniAppStorePath(Context context) {
        StringBuilder sb = new StringBuilder();
        File finStoreDir = new File(CommonUtilsKt.getAppDir(context, mFinAppletStoreName, mFrameworkVersion, mAppId), "store/" + CommonUtilsKt.getUserDirName());
        if (!finStoreDir.exists() || !finStoreDir.isDirectory()) {
            finStoreDir.mkdirs();
        }
        sb.append(finStoreDir.getAbsolutePath()).append(File.separator);
        return sb.toString();
    }

    public String getMiniAppUserDataPath(Context context) {
        File usrDir = CommonUtilsKt.getUserDataDir(context, mFinAppletStoreName, mFrameworkVersion, mAppId);

        // Unlike the temp, source and store paths, this has no trailing separator. That is why
        // getUserDataFileAbsolutePath inserts "/" itself.
        return usrDir.getAbsolutePath();
    }

    public String getUserDataFileAbsolutePath(Context context, String fileUri) {
        if (!fileUri.startsWith("finfile://usr/")) {
            return null;
        }

        String resName = fileUri.substring(14);
        if (TextUtils.isEmpty(resName)) {
            return null;
        }

        String userDataDir = getMiniAppUserDataPath(context);
        String userDataFilePath = userDataDir + "/" + resName;
        return isInsideDir(userDataDir, userDataFilePath) ? userDataFilePath : null;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The base gets a
     * trailing separator, so "/x/temp2/a" is not inside "/x/temp", and the directory itself does
     * not count as inside it. An IOException counts as outside.
     */
    private static boolean isInsideDir(String dir, String filePath) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public String getFinFileAbsolutePath(Context context, String finFileUri) {
        final String PREFIX_FIN_FILE = "finfile://";
        final String PREFIX_TMP = "tmp_";
        final String PREFIX_STORE = "store_";

        if (!finFileUri.startsWith(PREFIX_FIN_FILE)) {
            return null;
        }

        String resName = finFileUri.substring(PREFIX_FIN_FILE.length());
        FinAppTrace.d(TAG, "getFinFileAbsolutePath resName=" + resName);
        if (TextUtils.isEmpty(resName)) {
            return null;
        }

        String key = null;
        if (resName.startsWith(PREFIX_TMP)) {
            FinAppTrace.d(TAG, "getFinFileAbsolutePath PREFIX_TMP");
            key = getMiniAppTempPath(context);
        } else if (resName.startsWith(PREFIX_STORE)) {
            FinAppTrace.d(TAG, "getFinFileAbsolutePath PREFIX_STORE");
            key = getMiniAppStorePath(context);
        }

        if (TextUtils.isEmpty(key)) {
            FinAppTrace.d(TAG, "getFinFileAbsolutePath return null");
            return null;
        }

        String finFilePath = key + resName;
        return isInsideDir(key, finFilePath) ? finFilePath : null;
    }

    public String replacePluginUrl(String url) {
        FinAppTrace.d(TAG, "getPathByPluginUrl url : " + url);
        if (!isPluginUrl(url)) {
            return url;
        }
        if (mPlugins == null) {
            return null;
        }
        // plugin://<pluginId>/<pageName>
        String pluginPath = StringsKt.substringAfter(url, "plugin://", "");
        if (pluginPath.isEmpty()) {
            return null;
        }
        String pluginId = StringsKt.substringBefore(pluginPath, "/", "");
        if (pluginId.isEmpty()) {
            return null;
        }
        String pageName = StringsKt.removeSuffix(StringsKt.substringAfter(pluginPath, "/", ""), ".html");
        if (pageName.isEmpty()) {
            return null;
        }
        JSONObject pluginObject = mPlugins.optJSONObject(pluginId);
        if (pluginObject == null) {
            return null;
        }
        JSONObject pagesObject = pluginObject.optJSONObject("pages");
        if (pagesObject == null) {
            return null;
        }
        String pagePath = pagesObject.optString(pageName);
        if (pagePath.isEmpty()) {
            return null;
        }
        String result = "plugin/" + pluginId + "/" + pagePath;
        // The configured page path may already end in ".html". The suffix is added only when it is
        // absent, so it is never doubled.
        if (!result.endsWith(".html")) {
            result = result + ".html";
        }
        FinAppTrace.d(TAG, "getPathByPluginUrl result : " + result);
        return result;
    }

}
