/*
 * Declares the calls a bridge implementation offers: a synchronous invoke that returns a string
 * and may throw JSONException, an invoke keyed by a callback id, and publish and callback methods,
 * each with a web-prefixed twin.
 */
package com.syvonix.lib.applet.interfaces;

import org.json.JSONException;

public interface IBridge {
    String invoke(String appId, String string) throws JSONException;
    void invoke(String event, final String params, String callBackId);
    void publish(String webviewId, String event, String params);
    void callback(String callBackId, String string);
    void webInvoke(String appId, String event, String params);
    void webCallback(String callbackId, String args);
    void webPublish(String webviewId, String event, String params);
}
