/*
 * Holds the applet SDK's client settings, built through the nested Builder. Builder setters
 * normalize their input by stripping spaces, trimming or adding slashes, and clamping limits.
 * build() first puts a FinStoreConfig made from the main credentials at the front of the store
 * list, then creates the config, whose update() copies every settings field from the builder. The
 * builder keeps a link to that config, so changing builder fields and then calling
 * Builder.update() refreshes the live config. When float mode is on, update() also switches the
 * activity transition to a fade-in animation.
 */
package com.syvonix.lib.applet.client;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.anim.AnimKt;
import com.syvonix.lib.applet.anim.FadeInAnim;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A mutable snapshot of a Builder's values. The fields are public and can be written directly, but
 * any later update() overwrites them all from the builder.
 */
public class FinAppConfig {
    //Config
    public String sdkKey = "";
    public String sdkSecret = "";
    public String sdkFingerprint = "";
    public String apiUrl = "";
    public String apmServer = "";
    public String apiPrefix = "";
    /**
     * No initializer here, but the constructor's update() copies the builder's value, whose
     * default is an empty string.
     */
    public String userId;
    @Deprecated
    public String jwt;
    @Deprecated
    public String accessToken;
    public boolean isDebugMode;
    @Deprecated
    public boolean isGlideWithJWT;
    // 是否关闭系统的获取权限提示界面
    public boolean disableRequestPermissions;
    // 是否禁用TBS
    public boolean disableTbs;
    /**
     * Marked transient so Java serialization skips the back-reference to the builder that update()
     * reads from.
     */
    public final transient Builder builder;

    /**
     * May stay null when no UIConfig was set. isFloatModel() checks for this before reading it.
     */
    public UIConfig uiConfig;
    //自定义信息，上报中会包含这部分信息
    public Map<String, Object> apmExtendInfo;
    /**
     * When set through the builder setter, this is always either ENCRYPTION_TYPE_MD5 or
     * ENCRYPTION_TYPE_SM, and MD5 by default.
     */
    public String encryptionType;
    // 是否加密服务器数据
    public boolean encryptServerData;
    // 需要删除Cookies的域名
    public List<String> needToRemoveCookiesDomains;
    // WebView UserAgent
    public String customWebViewUserAgent;
    // WebView MixedContentMode
    public int webViewMixedContentMode;
    // 小程序定时更新上限（0~50）
    public int appletIntervalUpdateLimit;
    // 同时运行的小程序上限
    public int maxRunningApplet;
    // 通过FinStore小程序的数据来源
    public List<FinStoreConfig> finStoreConfigs;
    public ForegroundServiceConfig foregroundServiceConfig;
    public boolean bindAppletWithMainProcess;
    // 杀死小程序进程的提示语
    public String killAppletProcessNotice;
    // 自定义小程序名称
    public String appletText;
    // 开启client侧耗时上报数据压缩
    public boolean enableApmDataCompression;
    // 禁用小程序的应用状态检测
    public boolean disableGetSuperviseInfo;

    @Deprecated
    public String getAccessToken() {
        return accessToken;
    }

    public String getApiPrefix() {
        return apiPrefix;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public Map<String, Object> getApmExtendInfo() {
        return apmExtendInfo;
    }

    public String getApmServer() {
        return apmServer;
    }

    public int getAppletIntervalUpdateLimit() {
        return appletIntervalUpdateLimit;
    }

    public String getAppletText() {
        return appletText;
    }

    public Builder getBuilder() {
        return builder;
    }

    public String getCustomWebViewUserAgent() {
        return customWebViewUserAgent;
    }

    public String getEncryptionType() {
        return encryptionType;
    }

    public List<FinStoreConfig> getFinStoreConfigs() {
        return finStoreConfigs;
    }

    public ForegroundServiceConfig getForegroundServiceConfig() {
        return foregroundServiceConfig;
    }

    @Deprecated
    public String getJwt() {
        return jwt;
    }

    public String getKillAppletProcessNotice() {
        return killAppletProcessNotice;
    }

    public int getMaxRunningApplet() {
        return maxRunningApplet;
    }

    public List<String> getNeedToRemoveCookiesDomains() {
        return needToRemoveCookiesDomains;
    }

    public String getSdkFingerprint() {
        return sdkFingerprint;
    }

    public String getSdkKey() {
        return sdkKey;
    }

    public String getSdkSecret() {
        return sdkSecret;
    }

    public UIConfig getUiConfig() {
        return uiConfig;
    }

    public String getUserId() {
        return userId;
    }

    public int getWebViewMixedContentMode() {
        return webViewMixedContentMode;
    }

    public boolean isBindAppletWithMainProcess() {
        return bindAppletWithMainProcess;
    }

    public boolean isDebugMode() {
        return isDebugMode;
    }

    public boolean isDisableGetSuperviseInfo() {
        return disableGetSuperviseInfo;
    }

    public boolean isDisableRequestPermissions() {
        return disableRequestPermissions;
    }

    public boolean isDisableTbs() {
        return disableTbs;
    }

    public boolean isEnableApmDataCompression() {
        return enableApmDataCompression;
    }

    public boolean isFloatModel() {
        // Short-circuits on a null uiConfig. It also reads floatWindowConfig without a null check,
        // so it relies on the UIConfig default instance not having been replaced with null through
        // setFloatWindowConfig.
        return uiConfig != null && uiConfig.floatWindowConfig.floatMode;
    }

    @Deprecated
    public boolean isGlideWithJWT() {
        return isGlideWithJWT;
    }

    /**
     * Assigns references, not copies. The lists, the map and uiConfig are the same objects the
     * builder holds, so changing them through either side shows up in both without any call to
     * update.
     */
    public void update() {
        sdkKey = builder.sdkKey;
        sdkSecret = builder.sdkSecret;
        sdkFingerprint = builder. sdkFingerprint;
        apiUrl = builder.apiUrl;
        apmServer = builder.apmServer;
        apiPrefix = builder.apiPrefix;
        userId = builder.userId;
        jwt = builder.jwt;
        accessToken = builder.accessToken;
        isDebugMode = builder.isDebugMode;
        isGlideWithJWT = builder.isGlideWithJWT;
        uiConfig = builder.uiConfig;
        apmExtendInfo = builder.apmExtendInfo;
        encryptionType = builder.encryptionType;
        encryptServerData = builder.encryptServerData;
        disableRequestPermissions = builder.disableRequestPermissions;
        needToRemoveCookiesDomains = builder.needToRemoveCookiesDomains;
        disableTbs = builder.disableTbs;
        customWebViewUserAgent = builder.customWebViewUserAgent;
        webViewMixedContentMode = builder.webViewMixedContentMode;
        appletIntervalUpdateLimit = builder.appletIntervalUpdateLimit;
        maxRunningApplet = builder.maxRunningApplet;
        finStoreConfigs = builder.finStoreConfigs;
        foregroundServiceConfig = builder.foregroundServiceConfig;
        bindAppletWithMainProcess = builder.bindAppletWithMainProcess;
        killAppletProcessNotice = builder.killAppletProcessNotice;
        appletText = builder.appletText;
        enableApmDataCompression = builder.enableApmDataCompression;
        disableGetSuperviseInfo = builder.disableGetSuperviseInfo;
        // Only ever sets the fade-in animation. If float mode is turned off and update runs again,
        // nothing here puts a different transition back.
        if (isFloatModel()) {
            AnimKt.setActivityTransitionAnim(FadeInAnim.INSTANCE);
        }
    }

    /**
     * Private, so Builder.build() is the only way to get an instance. Calling update() here fills
     * every field before the constructor returns.
     */
    private FinAppConfig(Builder builder) {
        this.builder = builder;
        update();
    }

    /**
     * Upper bound used by setAppletIntervalUpdateLimit. Larger requests are cut down to this
     * value, not rejected.
     */
    public static final int APPLET_INTERVAL_UPDATE_MAX_LIMIT = 50;
    public static final int APPLET_INTERVAL_UPDATE_DEFAULT_LIMIT = 3;
    /**
     * Serves as both the default and the ceiling for maxRunningApplet.
     */
    public static final int MAX_RUNNING_APPLET = 5;
    public static final int MIXED_CONTENT_DEFAULT_MODE = -1;
    public static final String ENCRYPTION_TYPE_MD5 = "MD5";
    public static final String ENCRYPTION_TYPE_SM = "SM";

    /**
     * Chainable setters return this. The fields are public too, but writing them directly skips
     * the normalization the setters do, such as removing spaces and fixing slashes.
     */
    public static class Builder {
        public String sdkKey = "";
        public String sdkSecret = "";
        public String sdkFingerprint = "";
        public String apiUrl = "";
        public String apiPrefix = "";
        public String apmServer = "";
        /**
         * Starts as an empty mutable list so that addDefaultFinStoreConfig can insert the default
         * entry at index 0.
         */
        public List<FinStoreConfig> finStoreConfigs = new ArrayList<>();
        public String userId = "";
        @Deprecated
        public String jwt = "";
        @Deprecated
        public String accessToken = "";
        public boolean isDebugMode;
        @Deprecated
        public boolean isGlideWithJWT;
        // 是否关闭系统的获取权限提示界面
        public boolean disableRequestPermissions;
        // 是否禁用TBS
        public boolean disableTbs;

        public UIConfig uiConfig;
        //自定义信息，上报中会包含这部分信息
        public Map<String, Object> apmExtendInfo;
        /**
         * Defaults to MD5, the same value setEncryptionType falls back to for unknown input.
         */
        public String encryptionType = ENCRYPTION_TYPE_MD5;
        // 是否加密服务器数据
        public boolean encryptServerData;
        // 需要删除Cookies的域名
        public List<String> needToRemoveCookiesDomains;
        // WebView UserAgent
        public String customWebViewUserAgent;
        // WebView MixedContentMode
        public int webViewMixedContentMode = MIXED_CONTENT_DEFAULT_MODE;
        // 小程序定时更新上限（0~50）
        public int appletIntervalUpdateLimit = APPLET_INTERVAL_UPDATE_DEFAULT_LIMIT;
        // 同时运行的小程序上限
        public int maxRunningApplet = MAX_RUNNING_APPLET;
        public ForegroundServiceConfig foregroundServiceConfig;
        public boolean bindAppletWithMainProcess;
        // 杀死小程序进程的提示语
        public String killAppletProcessNotice;

        public String appletText;

        // 开启client侧耗时上报数据压缩
        public boolean enableApmDataCompression;

        // 禁用小程序的应用状态检测
        public boolean disableGetSuperviseInfo;

        /**
         * Assigned by build() and read by update(). It stays null until build() is called, which
         * makes Builder.update() do nothing before then.
         */
        public transient FinAppConfig finAppConfig;

        @Deprecated
        public Builder setAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        /**
         * Makes the prefix start and end with a slash. For example, " api/v1 " loses its spaces to
         * become "api/v1", gains a trailing slash as "api/v1/", then gains a leading one as
         * "/api/v1/". An empty string turns into "/", and a null argument throws inside
         * removeAllWhiteSpaces.
         */
        public Builder setApiPrefix(String apiPrefix) {
            this.apiPrefix = removeAllWhiteSpaces(apiPrefix);
            if (!this.apiPrefix.endsWith("/")) {
                this.apiPrefix += "/";
            }
            if (!this.apiPrefix.startsWith("/")) {
                this.apiPrefix = "/" + this.apiPrefix;
            }
            return this;
        }

        /**
         * Removes spaces and then at most one trailing slash, so "abc/" becomes "abc" and "abc//"
         * becomes "abc/". Removing the slash lets apiUrl be joined with a prefix that starts with
         * "/" without doubling it.
         */
        public Builder setApiUrl(String apiUrl) {
            this.apiUrl = removeAllWhiteSpaces(apiUrl);
            if (this.apiUrl.endsWith("/")) {
                this.apiUrl = this.apiUrl.substring(0, this.apiUrl.length() - 1);
            }
            return this;
        }

        public Builder setApmExtendInfo(Map<String, Object> apmExtendInfo) {
            this.apmExtendInfo = apmExtendInfo;
            return this;
        }

        /**
         * Applies the same normalization as setApiUrl. If this stays empty,
         * addDefaultFinStoreConfig may later fill it with apiUrl.
         */
        public Builder setApmServer(String apmServer) {
            this.apmServer = removeAllWhiteSpaces(apmServer);
            if (this.apmServer.endsWith("/")) {
                this.apmServer = this.apmServer.substring(0, this.apmServer.length() - 1);
            }
            return this;
        }

        /**
         *
         * @param appKey 请使用setSdkKey设置
         */
        @Deprecated
        public Builder setAppKey(String appKey) {
            // Only forwards to setSdkKey, so the key also gets its spaces removed.
            return setSdkKey(appKey);
        }

        /**
         *
         * @param appSecret 请使用setSdkSecret设置
         */
        @Deprecated
        public Builder setAppSecret(String appSecret) {
            // Only forwards to setSdkSecret, which also removes spaces.
            return setSdkSecret(appSecret);
        }

        /**
         * Clamps to the range 0 to 50. An input of 80 gives 50, -2 gives 0 through Math.max, and
         * 10 is kept as it is.
         */
        public Builder setAppletIntervalUpdateLimit(int appletIntervalUpdateLimit) {
            if (appletIntervalUpdateLimit > APPLET_INTERVAL_UPDATE_MAX_LIMIT) {
                this.appletIntervalUpdateLimit = APPLET_INTERVAL_UPDATE_MAX_LIMIT;
            } else {
                this.appletIntervalUpdateLimit = Math.max(appletIntervalUpdateLimit, 0);
            }
            return this;
        }

        public Builder setAppletText(String appletText) {
            this.appletText = appletText;
            return this;
        }

        public Builder setBindAppletWithMainProcess(boolean bindAppletWithMainProcess) {
            this.bindAppletWithMainProcess = bindAppletWithMainProcess;
            return this;
        }

        public Builder setCustomWebViewUserAgent(String customWebViewUserAgent) {
            this.customWebViewUserAgent = customWebViewUserAgent;
            return this;
        }

        public Builder setDebugMode(boolean debugMode) {
            isDebugMode = debugMode;
            return this;
        }

        public Builder setDisableGetSuperviseInfo(boolean disableGetSuperviseInfo) {
            this.disableGetSuperviseInfo = disableGetSuperviseInfo;
            return this;
        }

        public Builder setDisableRequestPermissions(boolean disableRequestPermissions) {
            this.disableRequestPermissions = disableRequestPermissions;
            return this;
        }

        public Builder setDisableTbs(boolean disableTbs) {
            this.disableTbs = disableTbs;
            return this;
        }

        public Builder setEnableApmDataCompression(boolean enableApmDataCompression) {
            this.enableApmDataCompression = enableApmDataCompression;
            return this;
        }

        /**
         * @param encryptServerData 是否加密服务器数据
         */
        public Builder setEncryptServerData(boolean encryptServerData) {
            this.encryptServerData = encryptServerData;
            return this;
        }

        /**
         * The equals check is case-sensitive. "SM" is kept, but "sm", "SHA" or null all fall back
         * to MD5 without any error.
         */
        public Builder setEncryptionType(String encryptionType) {
            if (ENCRYPTION_TYPE_MD5.equals(encryptionType) || ENCRYPTION_TYPE_SM.equals(encryptionType)) {
                this.encryptionType = encryptionType;
            } else {
                this.encryptionType = ENCRYPTION_TYPE_MD5;
            }
            return this;
        }

        /**
         * @param finStoreConfigs 多套数据来源的配置，为空时保留原有配置
         */
        public Builder setFinStoreConfigs(List<FinStoreConfig> finStoreConfigs) {
            // An empty list leaves the current list unchanged, as the Javadoc states. A null list
            // throws here, because isEmpty() is called on it.
            if (finStoreConfigs.isEmpty()) {
                return this;
            }

            // distinctBy keeps the first entry for each apiServer value and preserves order. For
            // example, [A(s1), B(s2), C(s1)] becomes [A, B].
            this.finStoreConfigs = CollectionsKt.distinctBy(finStoreConfigs, new Function1<FinStoreConfig, Object>() {
                @Override
                public Object invoke(FinStoreConfig finStoreConfig) {
                    return finStoreConfig.getApiServer();
                }
            });

            return this;
        }

        public Builder setForegroundServiceConfig(ForegroundServiceConfig foregroundServiceConfig) {
            this.foregroundServiceConfig = foregroundServiceConfig;
            return this;
        }

        @Deprecated
        public Builder setGlideWithJWT(boolean glideWithJWT) {
            isGlideWithJWT = glideWithJWT;
            return this;
        }

        @Deprecated
        public Builder setJwt(String jwt) {
            this.jwt = jwt;
            return this;
        }

        public Builder setKillAppletProcessNotice(String killAppletProcessNotice) {
            this.killAppletProcessNotice = killAppletProcessNotice;
            return this;
        }

        public Builder setMaxRunningApplet(int maxRunningApplet) {
            // Values outside 1 to 5 go back to the default of 5, not to the nearest bound. So 0
            // gives 5 and 7 gives 5, while 3 is kept.
            if (maxRunningApplet <= MAX_RUNNING_APPLET && maxRunningApplet > 0) {
                this.maxRunningApplet = maxRunningApplet;
            } else {
                this.maxRunningApplet = MAX_RUNNING_APPLET;
            }
            return this;
        }

        /**
         * @param needToRemoveCookiesDomains 需要删除Cookies的域名集合
         */
        public Builder setNeedToRemoveCookiesDomains(List<String> needToRemoveCookiesDomains) {
            this.needToRemoveCookiesDomains = needToRemoveCookiesDomains;
            return this;
        }

        public Builder setSdkFingerprint(String sdkFingerprint) {
            this.sdkFingerprint = sdkFingerprint;
            return this;
        }

        public Builder setSdkKey(String sdkKey) {
            // Strips spaces from the key. A null key throws here.
            this.sdkKey = removeAllWhiteSpaces(sdkKey);
            return this;
        }

        public Builder setSdkSecret(String sdkSecret) {
            this.sdkSecret = removeAllWhiteSpaces(sdkSecret);
            return this;
        }

        public Builder setUiConfig(UIConfig uiConfig) {
            this.uiConfig = uiConfig;
            return this;
        }

        public Builder setUserId(String userId) {
            // Strips spaces from the user id. A null argument throws here.
            this.userId = removeAllWhiteSpaces(userId);
            return this ;
        }

        public Builder setWebViewMixedContentMode(int webViewMixedContentMode) {
            this.webViewMixedContentMode = webViewMixedContentMode;
            return this;
        }

        /**
         * Pushes builder changes into the config made by the last build(). Without this call,
         * changing a setter after build() has no effect on that config.
         */
        public void update() {
            if (finAppConfig != null) {
                finAppConfig.update();
            }
        }

        /**
         * Each call makes a new FinAppConfig and repoints finAppConfig at it, so Builder.update()
         * only refreshes the latest one. Calling build() again does not add a second default
         * store, because the entry for apiUrl already exists by then.
         */
        public FinAppConfig build() {
            addDefaultFinStoreConfig();
            finAppConfig = new FinAppConfig(this);
            return finAppConfig;
        }

        private void addDefaultFinStoreConfig() {
            // All four values must be non-empty for the default store to be made. If any one is
            // missing, finStoreConfigs is left exactly as the caller set it.
            if (sdkKey.isEmpty() || sdkSecret.isEmpty() || apiUrl.isEmpty() || apiPrefix.isEmpty()) {
                return;
            }
            boolean exist = false;
            for (FinStoreConfig finStoreConfig : finStoreConfigs) {
                // Compares apiServer with the normalized apiUrl exactly. A caller's entry that
                // differs only by a trailing slash does not count as a match, so a second store is
                // added.
                if (finStoreConfig.getApiServer().equals(apiUrl)) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                //将SDKKEY等默认配置，包装一个FinStoreConfig放到list的第一个位置
                if (apmServer.isEmpty()) {
                    // Writes into the builder's own apmServer, so the update() that follows also
                    // copies apiUrl into the config's apmServer.
                    apmServer = apiUrl;
                }
                // Inserting at index 0 puts the store built from the main credentials ahead of any
                // stores the caller supplied.
                finStoreConfigs.add(0, new FinStoreConfig(sdkKey, sdkSecret, apiUrl, apmServer, apiPrefix, sdkFingerprint, encryptionType, encryptServerData));
            }
        }

        private String removeAllWhiteSpaces(String text) {
            // The pattern is a single literal space, so only U+0020 characters are removed. Tabs
            // and line breaks stay in the text.
            return text.replaceAll(" ", "");
        }
    }

    /**
     * Plain holder for the foreground-service notification values.
     */
    public static class ForegroundServiceConfig {
        public boolean runWithForegroundService;
        public int notificationIcon;
        public String notificationTitle;
        public String notificationContent;
        public String notificationChannelId;
        public String notificationChannelName;
        public String notificationChannelDesc;

        /**
         * The four-argument form leaves all three channel fields null.
         */
        public ForegroundServiceConfig(boolean runWithForegroundService, int notificationIcon, String notificationTitle, String notificationContent) {
            this.runWithForegroundService = runWithForegroundService;
            this.notificationIcon = notificationIcon;
            this.notificationTitle = notificationTitle;
            this.notificationContent = notificationContent;
        }

        public ForegroundServiceConfig(boolean runWithForegroundService, int notificationIcon, String notificationTitle, String notificationContent, String notificationChannelId, String notificationChannelName, String notificationChannelDesc) {
            this.runWithForegroundService = runWithForegroundService;
            this.notificationIcon = notificationIcon;
            this.notificationTitle = notificationTitle;
            this.notificationContent = notificationContent;
            this.notificationChannelId = notificationChannelId;
            this.notificationChannelName = notificationChannelName;
            this.notificationChannelDesc = notificationChannelDesc;
        }
    }

    /**
     * Plain holder for UI options. Unlike Builder, its setters return void, so they cannot be
     * chained.
     */
    public static class UIConfig {
        public int navigationBarTitleTextAppearance;
        public int navigationBarTitleTextLayoutGravity = 0;
        public boolean hideTransitionCloseButton;
        public boolean isHideForwardMenu;
        public boolean isHideFeedbackAndComplaints;
        public boolean isHideBackHome;
        public boolean isClearNavigationBarNavButtonBackground;
        public boolean isAlwaysShowBackInDefaultNavigationBar;
        /**
         * Defaults to 0, which equals MORE_MENU_DEFAULT.
         */
        public int moreMenuStyle;
        public CapsuleConfig capsuleConfig = new CapsuleConfig();
        public FloatWindowConfig floatWindowConfig = new FloatWindowConfig();
        public boolean disableSlideCloseAppletGesture;

        /**
         * Source retention means this annotation is discarded at compile time. It has no list of
         * allowed constants attached, so setMoreMenuStyle accepts any int.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface MoreMenuStyle {}

        public static final int MORE_MENU_DEFAULT = 0;
        public static final int MORE_MENU_NORMAL = 1;

        public CapsuleConfig getCapsuleConfig() {
            return capsuleConfig;
        }

        public FloatWindowConfig getFloatWindowConfig() {
            return floatWindowConfig;
        }

        public int getMoreMenuStyle() {
            return moreMenuStyle;
        }

        public int getNavigationBarTitleTextAppearance() {
            return navigationBarTitleTextAppearance;
        }

        public int getNavigationBarTitleTextLayoutGravity() {
            return navigationBarTitleTextLayoutGravity;
        }

        public boolean isAlwaysShowBackInDefaultNavigationBar() {
            return isAlwaysShowBackInDefaultNavigationBar;
        }

        public boolean isClearNavigationBarNavButtonBackground() {
            return isClearNavigationBarNavButtonBackground;
        }

        public boolean isDisableSlideCloseAppletGesture() {
            return disableSlideCloseAppletGesture;
        }

        public boolean isHideBackHome() {
            return isHideBackHome;
        }

        public boolean isHideFeedbackAndComplaints() {
            return isHideFeedbackAndComplaints;
        }

        public boolean isHideForwardMenu() {
            return isHideForwardMenu;
        }

        /**
         * 指导升级setHideTransitionCloseButton
         *
         * @return 是否隐藏过渡页中的关闭按钮
         */
        @Deprecated
        public boolean isHideNavigationBarCloseButton() {
            return hideTransitionCloseButton;
        }

        /**
         *
         * @return 是否隐藏过渡页中的关闭按钮
         */
        public boolean isHideTransitionCloseButton() {
            return hideTransitionCloseButton;
        }

        public void setAlwaysShowBackInDefaultNavigationBar(boolean alwaysShowBackInDefaultNavigationBar) {
            isAlwaysShowBackInDefaultNavigationBar = alwaysShowBackInDefaultNavigationBar;
        }

        /**
         * @param capsuleConfig 胶囊设置
         */
        public void setCapsuleConfig(CapsuleConfig capsuleConfig) {
            this.capsuleConfig = capsuleConfig;
        }

        /**
         * 头部后退按钮的背景
         * @param navigationBarNavButtonBackground 是否清除掉背景
         */
        public void setClearNavigationBarNavButtonBackground(boolean navigationBarNavButtonBackground) {
            isClearNavigationBarNavButtonBackground = navigationBarNavButtonBackground;
        }

        /**
         * @param disableSlideCloseAppletGesture 是否禁用滑动关闭小程序的手势
         */
        public void setDisableSlideCloseAppletGesture(boolean disableSlideCloseAppletGesture) {
            this.disableSlideCloseAppletGesture = disableSlideCloseAppletGesture;
        }

        /**
         * @param floatWindowConfig 浮窗设置
         */
        public void setFloatWindowConfig(FloatWindowConfig floatWindowConfig) {
            this.floatWindowConfig = floatWindowConfig;
        }

        public void setHideBackHome(boolean hideBackHome) {
            isHideBackHome = hideBackHome;
        }

        public void setHideFeedbackAndComplaints(boolean hideFeedbackAndComplaints) {
            isHideFeedbackAndComplaints = hideFeedbackAndComplaints;
        }

        public void setHideForwardMenu(boolean forwardMenu) {
            this.isHideForwardMenu = forwardMenu;
        }

        /**
         * 指导升级setHideTransitionCloseButton
         *
         * @param hide 隐藏关闭按钮
         *
         */
        @Deprecated
        public void setHideNavigationBarCloseButton(boolean hide) {
            hideTransitionCloseButton = hide;
        }

        /**
         *
         * @param hide 隐藏过渡页中的关闭按钮
         */
        public void setHideTransitionCloseButton(boolean hide) {
            hideTransitionCloseButton = hide;
        }

        /**
         *
         * @param moreMenuStyle 设置更多界面的类型
         */
        public void setMoreMenuStyle(@MoreMenuStyle int moreMenuStyle) {
            this.moreMenuStyle = moreMenuStyle;
        }

        /**
         * @param textAppearance 导航栏标题的文字样式
         */
        public void setNavigationBarTitleTextAppearance(int textAppearance) {
            navigationBarTitleTextAppearance = textAppearance;
        }

        /**
         *
         * @param gravity 组件Gravity
         */
        public void setNavigationBarTitleTextLayoutGravity(int gravity) {
            this.navigationBarTitleTextLayoutGravity = gravity;
        }

        /**
         * Defaults for the capsule's size, spacing, colors and icons. The color fields come in
         * light and dark pairs, and the images are drawable resource ids from the generated R
         * class.
         */
        public static class CapsuleConfig {
            public float capsuleWidth = 88f;
            public float capsuleHeight = 32f;
            public float capsuleRightMargin = 7f;
            public float capsuleCornerRadius = 5f;
            public float capsuleBorderWidth = 1f;
            public int capsuleBgLightColor = 0x33000000;
            public int capsuleBgDarkColor = 0x80ffffff;
            public int capsuleBorderLightColor = 0x80ffffff;
            public int capsuleBorderDarkColor = 0x26000000;
            public int capsuleDividerLightColor = 0x80ffffff;
            public int capsuleDividerDarkColor = 0x26000000;
            public int moreLightImage = R.drawable.miniapps_more_light;
            public int moreDarkImage = R.drawable.miniapps_more_dark;
            public float moreBtnWidth = 32f;
            public float moreBtnLeftMargin = 6f;
            public int closeLightImage = R.drawable.miniapps_close_light;
            public int closeDarkImage = R.drawable.miniapps_close_dark;
            public float closeBtnWidth = 32f;
            public float closeBtnLeftMargin = 6f;

            public CapsuleConfig() {
            }
        }

        public static class FloatWindowConfig {
            /**
             * The only flag isFloatModel() reads. When it is true, FinAppConfig.update() switches
             * the transition animation to a fade-in.
             */
            public boolean floatMode = false;
            /**
             * The position and size fields default to 0 until set.
             */
            public int x;
            public int y;
            public int width;
            public int height;
        }
    }
}
