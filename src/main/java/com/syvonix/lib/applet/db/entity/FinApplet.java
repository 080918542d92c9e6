/*
 * Mutable record of one applet's metadata: identifiers and type, name, icon, thumbnail and
 * description, group, version and sequence, a fileMd5 string, an API address, a packages list and
 * a free-form info map, plus usage counters and creation data. Every field is public and also has
 * a getter and setter, so callers may use either route. The two routes differ only for fileMd5,
 * which the accessor pair turns from null into an empty string. getFinStoreName is the one derived
 * value, computed from apiUrl each time it is called.
 */
package com.syvonix.lib.applet.db.entity;

import android.text.TextUtils;

import com.syvonix.lib.applet.rest.model.Package;

import java.util.List;
import java.util.Map;

public class FinApplet {

    public String id;

    public String codeId;
    public String appletType;

    public String name;

    public String icon;

    public String thumbnail;

    public String description;

    public String url;

    public String developer;

    public String groupId;

    public String groupName;

    public String path;

    public String version;

    public String versionDescription;

    public int sequence;

    public boolean inGrayRelease;

    public String fileMd5;

    public String apiUrl;

    public String frameworkVersion;

    /**
     * Kept by reference from the constructor or setter with no copy, so changes the caller later
     * makes to the list show here.
     */
    public List<Package> packages;

    /**
     * Held by reference like packages; values are untyped Object, so readers must cast.
     */
    public Map<String, Object> info;

    public long timeLastUsed;

    public int numberUsed;

    /**
     * A plain String field, unrelated to Object.hashCode, which this class does not override.
     */
    public String hashcode;

    public boolean needCrt;

    public String createdBy;
    public long createdTime;

    /**
     * Takes every field except thumbnail, which stays null until setThumbnail is called; the
     * parameter order differs from the field order at name and appletType, so positional calls
     * need care.
     */
    public FinApplet(String id, String codeId, String name, String appletType, String icon, String description, String url, String developer, String groupId, String groupName, String path, String version, String versionDescription, int sequence, boolean inGrayRelease, String fileMd5, String apiUrl, String frameworkVersion, List<Package> packages, Map<String, Object> info, long timeLastUsed, int numberUsed, String hashcode, boolean needCrt, String createdBy, long createdTime) {
        this.id = id;
        this.codeId = codeId;
        this.appletType = appletType;
        this.name = name;
        this.icon = icon;
        this.description = description;
        this.url = url;
        this.developer = developer;
        this.groupId = groupId;
        this.groupName = groupName;
        this.path = path;
        this.version = version;
        this.versionDescription = versionDescription;
        this.sequence = sequence;
        this.inGrayRelease = inGrayRelease;
        this.fileMd5 = fileMd5;
        this.apiUrl = apiUrl;
        this.frameworkVersion = frameworkVersion;
        this.packages = packages;
        this.info = info;
        this.timeLastUsed = timeLastUsed;
        this.numberUsed = numberUsed;
        this.hashcode = hashcode;
        this.needCrt = needCrt;
        this.createdBy = createdBy;
        this.createdTime = createdTime;
    }

    /**
     * Leaves all references null, numbers zero and flags false; fileMd5 still reads as an empty
     * string through getFileMd5.
     */
    public FinApplet() {
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getAppletType() {
        return appletType;
    }

    public String getCodeId() {
        return codeId;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public String getDescription() {
        return description;
    }

    public String getDeveloper() {
        return developer;
    }

    public String getFileMd5() {
        // Returns an empty string instead of null because the field can still be null when set
        // directly or through the constructor.
        return fileMd5 == null ? "" : fileMd5;
    }

    public String getFinStoreName() {
        if (TextUtils.isEmpty(apiUrl)) {
            return null;
        }
        // strip a leading scheme, then keep the host part
        String url = apiUrl;
        if (url.startsWith("http://")) {
            url = url.substring("http://".length());
        }
        if (url.startsWith("https://")) {
            url = url.substring("https://".length());
        }
        int pos = url.indexOf("/");
        if (pos > 0) {
            return url.substring(0, pos);
        } else {
            return url;
        }
    }

    public String getFrameworkVersion() {
        return frameworkVersion;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getHashcode() {
        return hashcode;
    }

    public String getIcon() {
        return icon;
    }

    public String getId() {
        return id;
    }

    public boolean getInGrayRelease() {
        return inGrayRelease;
    }


    public Map<String, Object> getInfo() {
        return info;
    }

    public String getName() {
        return name;
    }

    public int getNumberUsed() {
        return numberUsed;
    }

    public List<Package> getPackages() {
        return packages;
    }

    public String getPath() {
        return path;
    }

    public int getSequence() {
        return sequence;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public long getTimeLastUsed() {
        return timeLastUsed;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    public String getVersionDescription() {
        return versionDescription;
    }

    public boolean isNeedCrt() {
        return needCrt;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public void setAppletType(String appletType) {
        this.appletType = appletType;
    }

    public void setCodeId(String codeId) {
        this.codeId = codeId;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDeveloper(String developer) {
        this.developer = developer;
    }

    public void setFileMd5(String fileMd5) {
        // Turns null into an empty string at write time, matching getFileMd5.
        this.fileMd5 = fileMd5 == null ? "" : fileMd5;
    }

    public void setFrameworkVersion(String frameworkVersion) {
        this.frameworkVersion = frameworkVersion;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setHashcode(String hashcode) {
        this.hashcode = hashcode;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInGrayRelease(boolean inGrayRelease) {
        this.inGrayRelease = inGrayRelease;
    }

    public void setInfo(Map<String, Object> info) {
        this.info = info;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNeedCrt(boolean needCrt) {
        this.needCrt = needCrt;
    }

    public void setNumberUsed(int numberUsed) {
        this.numberUsed = numberUsed;
    }

    public void setPackages(List<Package> packages) {
        this.packages = packages;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setTimeLastUsed(long timeLastUsed) {
        this.timeLastUsed = timeLastUsed;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setVersionDescription(String versionDescription) {
        this.versionDescription = versionDescription;
    }

    public static final String INFO_MAP_KEY_FIN_STORE_APP = "finStoreApp";

}
