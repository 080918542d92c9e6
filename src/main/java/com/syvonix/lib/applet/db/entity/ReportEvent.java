/*
 * Mutable record of one reported event: event type and name, a long timestamp, the applet id,
 * version, sequence and isGray flag it concerns, a basicPackVersion, organId, apiUrl and a payload
 * string. Every field is public and also has a getter and setter, and toString renders all twelve
 * fields.
 */
package com.syvonix.lib.applet.db.entity;

public class ReportEvent {
    /**
     * Only set by the caller; nothing here generates it.
     */
    public String id;

    public String eventType;

    public String eventName;

    public long timestamp;

    public String appletId;

    public String appletVersion;

    public int appletSequence;

    public boolean isGray;

    public String basicPackVersion;

    public String organId;

    public String apiUrl;

    /**
     * Kept as a single String; any structure inside it is up to the code that writes and reads it.
     */
    public String payload;

    /**
     * Parameters follow the field declaration order one to one, so positional calls can be checked
     * against the field list.
     */
    public ReportEvent(String id, String eventType, String eventName, long timestamp, String appletId, String appletVersion, int appletSequence, boolean isGray, String basicPackVersion, String organId, String apiUrl, String payload) {
        this.id = id;
        this.eventType = eventType;
        this.eventName = eventName;
        this.timestamp = timestamp;
        this.appletId = appletId;
        this.appletVersion = appletVersion;
        this.appletSequence = appletSequence;
        this.isGray = isGray;
        this.basicPackVersion = basicPackVersion;
        this.organId = organId;
        this.apiUrl = apiUrl;
        this.payload = payload;
    }

    /**
     * Leaves strings null, timestamp and appletSequence zero and isGray false until set.
     */
    public ReportEvent() {
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getAppletId() {
        return appletId;
    }

    public int getAppletSequence() {
        return appletSequence;
    }

    public String getAppletVersion() {
        return appletVersion;
    }

    public String getBasicPackVersion() {
        return basicPackVersion;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventType() {
        return eventType;
    }

    public String getId() {
        return id;
    }

    public boolean getIsGray() {
        return isGray;
    }

    public String getOrganId() {
        return organId;
    }

    public String getPayload() {
        return payload;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public void setAppletId(String appletId) {
        this.appletId = appletId;
    }

    public void setAppletSequence(int appletSequence) {
        this.appletSequence = appletSequence;
    }

    public void setAppletVersion(String appletVersion) {
        this.appletVersion = appletVersion;
    }

    public void setBasicPackVersion(String basicPackVersion) {
        this.basicPackVersion = basicPackVersion;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The parameter is named gray, so the field is assigned without this and is not shadowed.
     */
    public void setIsGray(boolean gray) {
        isGray = gray;
    }

    public void setOrganId(String organId) {
        this.organId = organId;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null prints as 'null' with quotes;
        // numbers and isGray are unquoted, and payload is printed in full however long it is.
        return "ReportEvent{" +
                "id='" + id + '\'' +
                ", eventType='" + eventType + '\'' +
                ", eventName='" + eventName + '\'' +
                ", timestamp=" + timestamp +
                ", appletId='" + appletId + '\'' +
                ", appletVersion='" + appletVersion + '\'' +
                ", appletSequence=" + appletSequence +
                ", isGray=" + isGray +
                ", basicPackVersion='" + basicPackVersion + '\'' +
                ", organId='" + organId + '\'' +
                ", apiUrl='" + apiUrl + '\'' +
                ", payload='" + payload + '\'' +
                '}';
    }
}
