/*
 * Holds the metadata for one applet as public fields with plain getters and setters, so callers
 * can read and write either way and nothing is checked on set. The one derived value is the
 * display text for the applet type, looked up in Android string resources from the type code. The
 * nested StartParams carries how the applet is opened: a page, launch parameters, a scene and
 * referrer data. It has value equality over those four fields so two launch requests can be
 * compared or used as map keys.
 */
package com.syvonix.lib.applet.client;

import android.content.Context;

import com.syvonix.lib.applet.R;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FinAppInfo {

    public String appId;
    public String appType;
    public String groupId;
    public String groupName;
    public String codeId;
    public String appVersion;
    public String createdBy;
    public long createdTime;
    public String url;
    public String md5;
    public String cryptInfo;
    public List<com.syvonix.lib.applet.rest.model.Package> packages;
    public String appDescription;
    public String appTitle;
    public String appAvatar;
    public String appThumbnail;
    public String appVersionDescription;
    public String userId;
    public String appPath;
    public String fromAppId;

    /**
     * Free-form extra data keyed by name; it is stored and returned as the same map reference, so
     * changes made through the getter show in this object.
     */
    public Map<String, Object> info;

    /**
     * Launch details for this applet; null unless a caller sets them.
     */
    public StartParams startParams;
    public FinStoreConfig finStoreConfig;
    public boolean isGrayVersion;
    public String frameworkVersion;
    /**
     * Starts at -1 rather than Java's default 0, so a value of -1 means setSequence was never
     * called with another value.
     */
    public int sequence = -1;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    /**
     * Maps the five known type codes to localized labels through the given Context, returning null
     * for any other code so callers must handle a missing label.
     */
    public String getAppTypeText(Context context) {
        // appType must be non-null here: a Java switch on a null String throws
        // NullPointerException before any case is tested.
        switch (appType) {
            case "release":
                return context.getString(R.string.fin_applet_type_release);
            case "development":
                return context.getString(R.string.fin_applet_type_development);
            case "review":
                return context.getString(R.string.fin_applet_type_review);
            case "temporary":
                return context.getString(R.string.fin_applet_type_temporary);
            case "trial":
                return context.getString(R.string.fin_applet_type_trial);
            // Unknown codes, including differently cased ones such as "Release", fall through to
            // null because string switches match exactly.
            default:
                return null;
        }
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getCodeId() {
        return codeId;
    }

    public void setCodeId(String codeId) {
        this.codeId = codeId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public List<com.syvonix.lib.applet.rest.model.Package> getPackages() {
        return packages;
    }

    public void setPackages(List<com.syvonix.lib.applet.rest.model.Package> packages) {
        this.packages = packages;
    }
    public String getCryptInfo() {
        return cryptInfo;
    }

    public void setCryptInfo(String cryptInfo) {
        this.cryptInfo = cryptInfo;
    }

    public String getAppDescription() {
        return appDescription;
    }

    public void setAppDescription(String appDescription) {
        this.appDescription = appDescription;
    }

    public String getAppTitle() {
        return appTitle;
    }

    public void setAppTitle(String appTitle) {
        this.appTitle = appTitle;
    }

    public String getAppAvatar() {
        return appAvatar;
    }

    public void setAppAvatar(String appAvatar) {
        this.appAvatar = appAvatar;
    }

    public String getAppThumbnail() {
        return appThumbnail;
    }

    public void setAppThumbnail(String appThumbnail) {
        this.appThumbnail = appThumbnail;
    }

    public String getAppVersionDescription() {
        return appVersionDescription;
    }

    public void setAppVersionDescription(String appVersionDescription) {
        this.appVersionDescription = appVersionDescription;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Map<String, Object> getInfo() {
        return info;
    }

    public void setInfo(Map<String, Object> info) {
        this.info = info;
    }

    public StartParams getStartParams() {
        return startParams;
    }

    public void setStartParams(StartParams startParams) {
        this.startParams = startParams;
    }

    public FinStoreConfig getFinStoreConfig() {
        return finStoreConfig;
    }

    public void setFinStoreConfig(FinStoreConfig finStoreConfig) {
        this.finStoreConfig = finStoreConfig;
    }

    public String getAppPath() {
        return appPath;
    }

    public void setAppPath(String appPath) {
        this.appPath = appPath;
    }

    public String getFromAppId() {
        return fromAppId;
    }

    public void setFromAppId(String fromAppId) {
        this.fromAppId = fromAppId;
    }

    public boolean isGrayVersion() {
        return isGrayVersion;
    }

    /**
     * The field is named isGrayVersion, so the plain assignment needs no this prefix; the getter
     * and setter follow the boolean bean naming of isX and setX.
     */
    public void setGrayVersion(boolean grayVersion) {
        isGrayVersion = grayVersion;
    }

    public String getFrameworkVersion() {
        return frameworkVersion;
    }

    public void setFrameworkVersion(String frameworkVersion) {
        this.frameworkVersion = frameworkVersion;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /**
     * Value object for how an applet is opened; all fields are public and mutable, so a copy is
     * needed before changing one that is shared.
     */
    public static class StartParams {
        public String pageURL;
        public String launchParams;
        public String scene;
        public JsonObject referrerInfo;

        /**
         * Shorter constructors chain down to the four-argument one, leaving scene and referrerInfo
         * null when they are not given.
         */
        public StartParams(String pageURL, String launchParams) {
            this(pageURL, launchParams, null);
        }

        public StartParams(String pageURL, String launchParams, String scene) {
            this(pageURL, launchParams, scene, null);
        }

        public StartParams(String pageURL, String launchParams, String scene, JsonObject referrerInfo) {
            this.pageURL = pageURL;
            this.launchParams = launchParams;
            this.scene = scene;
            this.referrerInfo = referrerInfo;
        }

        /**
         * Builds a new StartParams from the same four references; the Strings are immutable, but
         * the new instance shares the same referrerInfo JsonObject, so changing that object shows
         * in both copies.
         */
        public StartParams deepCopy() {
            return new StartParams(pageURL, launchParams, scene, referrerInfo);
        }

        @Override
        public boolean equals(Object other) {

            if (this == other) return true;
            // Uses an exact class match rather than instanceof, so an instance of any subclass
            // never equals a plain StartParams.
            if (other == null || StartParams.class != other.getClass()) return false;
            StartParams that = (StartParams) other;
            // Objects.equals treats two null fields as equal, so two instances built with only
            // pageURL and launchParams compare equal when those two match.
            return Objects.equals(pageURL, that.pageURL) &&
                    Objects.equals(launchParams, that.launchParams) &&
                    Objects.equals(scene, that.scene) &&
                    Objects.equals(referrerInfo, that.referrerInfo);
        }

        @Override
        public int hashCode() {

            // Hashes the same four fields that equals compares, keeping equal instances in the
            // same hash bucket.
            return Objects.hash(pageURL, launchParams, scene, referrerInfo);
        }
    }
}
