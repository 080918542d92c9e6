/*
 * Carries one license's feature set as a plain bean: six strings for identifiers, gateway and
 * expiry, thirty-one boolean feature flags, and three integers. Values come in either all at once
 * through the forty-argument constructor or one by one through setters. Nothing here validates or
 * reads them back.
 */
package com.syvonix.finochat.sdkcore.model;

/**
 * License授权的功能项
 */
public class FinoFeature {

    /**
     * String fields keep their snake_case names; exp_ts is held as text and nothing here parses it
     * as a time.
     */
    private String key_id;
    private String app_id;
    private String user_id;
    private String app_type;
    private String apigateway;
    /**
     * One flag per feature. A flag left unset is false, the same as one switched off, so an unset
     * flag and a refused feature look alike.
     */
    private boolean isHttpEmbedded;
    private boolean isAPMEmbedded;
    private boolean isFederation;
    private boolean isConvoUI;
    private boolean isReadStatus;
    private boolean isOrganization;
    private boolean isE2EEncryption;
    private boolean isKnowledgeBase;
    private boolean isMessageSearch;
    private boolean isHistoryMessage;
    private boolean isFileSearch;
    private boolean isVoIP;
    private boolean isTheme;
    private boolean isVoiceMessage;
    private boolean isVideoMessage;
    private boolean isURLMessage;
    private boolean isRecommendMessage;
    private boolean isLocationMessage;
    private boolean isTakeScreen;
    private boolean isCustomSettings;
    private boolean isNetDisk;
    private boolean isSecretWall;
    private boolean isGroupOperation;
    private boolean isExtensionPlugins;
    private boolean isKeyboardQuotePlugin;
    private boolean isKeyboardStockPlugin;
    /**
     * Three integer settings stored as given, with no range check; each is 0 when left unset.
     */
    private int onLine;
    private int qps;
    private int tps;
    /**
     * A second group of flags follows the integers, ending with isValid.
     */
    private boolean isSwan;
    private boolean isApplet;
    private boolean isTagGroup;
    private boolean isWallet;
    private boolean isValid;
    private String exp_ts;

    /**
     * Leaves every flag false, every integer 0 and every string null until setters fill them.
     */
    public FinoFeature() {
    }

    /**
     * Takes all forty fields in their declaration order. With this many positional booleans, two
     * swapped arguments still compile, so a caller must follow the field list exactly: for
     * example, the 6th argument is isHttpEmbedded and the 32nd is onLine.
     */
    public FinoFeature(String key_id, String app_id, String user_id, String app_type, String apigateway, boolean isHttpEmbedded, boolean isAPMEmbedded, boolean isFederation, boolean isConvoUI, boolean isReadStatus, boolean isOrganization, boolean isE2EEncryption, boolean isKnowledgeBase, boolean isMessageSearch, boolean isHistoryMessage, boolean isFileSearch, boolean isVoIP, boolean isTheme, boolean isVoiceMessage, boolean isVideoMessage, boolean isURLMessage, boolean isRecommendMessage, boolean isLocationMessage, boolean isTakeScreen, boolean isCustomSettings, boolean isNetDisk, boolean isSecretWall, boolean isGroupOperation, boolean isExtensionPlugins, boolean isKeyboardQuotePlugin, boolean isKeyboardStockPlugin, int onLine, int qps, int tps, boolean isSwan, boolean isApplet, boolean isTagGroup, boolean isWallet, boolean isValid, String exp_ts) {
        this.key_id = key_id;
        this.app_id = app_id;
        this.user_id = user_id;
        this.app_type = app_type;
        this.apigateway = apigateway;
        this.isHttpEmbedded = isHttpEmbedded;
        this.isAPMEmbedded = isAPMEmbedded;
        this.isFederation = isFederation;
        this.isConvoUI = isConvoUI;
        this.isReadStatus = isReadStatus;
        this.isOrganization = isOrganization;
        this.isE2EEncryption = isE2EEncryption;
        this.isKnowledgeBase = isKnowledgeBase;
        this.isMessageSearch = isMessageSearch;
        this.isHistoryMessage = isHistoryMessage;
        this.isFileSearch = isFileSearch;
        this.isVoIP = isVoIP;
        this.isTheme = isTheme;
        this.isVoiceMessage = isVoiceMessage;
        this.isVideoMessage = isVideoMessage;
        this.isURLMessage = isURLMessage;
        this.isRecommendMessage = isRecommendMessage;
        this.isLocationMessage = isLocationMessage;
        this.isTakeScreen = isTakeScreen;
        this.isCustomSettings = isCustomSettings;
        this.isNetDisk = isNetDisk;
        this.isSecretWall = isSecretWall;
        this.isGroupOperation = isGroupOperation;
        this.isExtensionPlugins = isExtensionPlugins;
        this.isKeyboardQuotePlugin = isKeyboardQuotePlugin;
        this.isKeyboardStockPlugin = isKeyboardStockPlugin;
        this.onLine = onLine;
        this.qps = qps;
        this.tps = tps;
        this.isSwan = isSwan;
        this.isApplet = isApplet;
        this.isTagGroup = isTagGroup;
        this.isWallet = isWallet;
        this.isValid = isValid;
        this.exp_ts = exp_ts;
    }

    /**
     * Setters cover every field except user_id, app_type, onLine, qps, tps and isValid, which can
     * be set only through the full constructor. Each setter assigns its argument unchanged,
     * without checking it.
     */
    public void setKey_id(String key_id) {
        this.key_id = key_id;
    }

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public void setApigateway(String apigateway) {
        this.apigateway = apigateway;
    }

    /**
     * Stored as given; no format is checked, so any text, including null, is accepted.
     */
    public void setExp_ts(String exp_ts) {
        this.exp_ts = exp_ts;
    }

    /**
     * Boolean setters drop the field's "is" prefix: setAPMEmbedded writes isAPMEmbedded, and
     * setVoIP writes isVoIP.
     */
    public void setAPMEmbedded(boolean isAPMEmbedded) {
        this.isAPMEmbedded = isAPMEmbedded;
    }

    public void setApplet(boolean isApplet) {
        this.isApplet = isApplet;
    }

    public void setConvoUI(boolean isConvoUI) {
        this.isConvoUI = isConvoUI;
    }

    public void setCustomSettings(boolean isCustomSettings) {
        this.isCustomSettings = isCustomSettings;
    }

    public void setE2EEncryption(boolean isE2EEncryption) {
        this.isE2EEncryption = isE2EEncryption;
    }

    public void setExtensionPlugins(boolean isExtensionPlugins) {
        this.isExtensionPlugins = isExtensionPlugins;
    }

    public void setFederation(boolean isFederation) {
        this.isFederation = isFederation;
    }

    public void setFileSearch(boolean isFileSearch) {
        this.isFileSearch = isFileSearch;
    }

    public void setGroupOperation(boolean isGroupOperation) {
        this.isGroupOperation = isGroupOperation;
    }

    public void setHistoryMessage(boolean isHistoryMessage) {
        this.isHistoryMessage = isHistoryMessage;
    }

    public void setHttpEmbedded(boolean isHttpEmbedded) {
        this.isHttpEmbedded = isHttpEmbedded;
    }

    public void setKeyboardQuotePlugin(boolean isKeyboardQuotePlugin) {
        this.isKeyboardQuotePlugin = isKeyboardQuotePlugin;
    }

    public void setKeyboardStockPlugin(boolean isKeyboardStockPlugin) {
        this.isKeyboardStockPlugin = isKeyboardStockPlugin;
    }

    public void setKnowledgeBase(boolean isKnowledgeBase) {
        this.isKnowledgeBase = isKnowledgeBase;
    }

    public void setLocationMessage(boolean isLocationMessage) {
        this.isLocationMessage = isLocationMessage;
    }

    public void setMessageSearch(boolean isMessageSearch) {
        this.isMessageSearch = isMessageSearch;
    }

    public void setNetDisk(boolean isNetDisk) {
        this.isNetDisk = isNetDisk;
    }

    public void setOrganization(boolean isOrganization) {
        this.isOrganization = isOrganization;
    }

    public void setReadStatus(boolean isReadStatus) {
        this.isReadStatus = isReadStatus;
    }

    public void setRecommendMessage(boolean isRecommendMessage) {
        this.isRecommendMessage = isRecommendMessage;
    }

    public void setSecretWall(boolean isSecretWall) {
        this.isSecretWall = isSecretWall;
    }

    public void setSwan(boolean isSwan) {
        this.isSwan = isSwan;
    }

    public void setTagGroup(boolean isTagGroup) {
        this.isTagGroup = isTagGroup;
    }

    public void setTakeScreen(boolean isTakeScreen) {
        this.isTakeScreen = isTakeScreen;
    }

    public void setTheme(boolean isTheme) {
        this.isTheme = isTheme;
    }

    public void setURLMessage(boolean isURLMessage) {
        this.isURLMessage = isURLMessage;
    }

    public void setVideoMessage(boolean isVideoMessage) {
        this.isVideoMessage = isVideoMessage;
    }

    public void setVoIP(boolean isVoIP) {
        this.isVoIP = isVoIP;
    }

    public void setVoiceMessage(boolean isVoiceMessage) {
        this.isVoiceMessage = isVoiceMessage;
    }

    public void setWallet(boolean isWallet) {
        this.isWallet = isWallet;
    }
}
