/*
 * Carries an event name, its params string and the id of the target web view. Equality and hashing
 * use all three fields, so the object can act as a key in hash collections, but only while none of
 * the setters change it after insertion.
 */
package com.syvonix.lib.applet.model;

import java.util.Objects;

public class WebViewEvent {
    public String name;
    public String params;
    public int webViewId;

    public WebViewEvent(String name, String params, int webViewId) {
        this.name = name;
        this.params = params;
        this.webViewId = webViewId;
    }

    public String getName() {
        return name;
    }

    public String getParams() {
        return params;
    }

    public int getWebViewId() {
        return webViewId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public void setWebViewId(int webViewId) {
        this.webViewId = webViewId;
    }

    /**
     * Using instanceof means an instance of a subclass can equal a WebViewEvent, and
     * Objects.equals lets name and params be null on both sides.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WebViewEvent)) return false;
        WebViewEvent that = (WebViewEvent) o;
        return webViewId == that.webViewId &&
                Objects.equals(name, that.name) &&
                Objects.equals(params, that.params);
    }

    /**
     * Hashes the same three fields that equals compares, so equal events always produce the same
     * hash code.
     */
    @Override
    public int hashCode() {
        return Objects.hash(name, params, webViewId);
    }

    @Override
    public String toString() {
        return "WebViewEvent{" +
                "name='" + name + '\'' +
                ", params='" + params + '\'' +
                ", webViewId=" + webViewId +
                '}';
    }
}
