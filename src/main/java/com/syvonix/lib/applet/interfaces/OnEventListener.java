/*
 * Declares the notifications a listener receives: page events answered with a boolean, lifecycle
 * signals without arguments, subscribe-handler notices aimed at one or several web view ids, and
 * package failure and package-script notices.
 */
package com.syvonix.lib.applet.interfaces;

import com.syvonix.lib.applet.rest.model.Package;

import java.util.List;

public interface OnEventListener {
    boolean onPageEvent(String event, String info);

    void onServiceReady();

    void onApplyUpdate();

    void onLaunchCalled();

    void notifyPageSubscribeHandler(String event, String param, int[] webViewIds);

    void notifyWebSubscribeHandler(String event, String param, int[] webViewIds);

    void notifyServiceSubscribeHandler(String event, String param, int webViewId);

    void onGetPackageFailed(String appId, Package pkg);

    void onServiceLoading();

    void onServiceStart();

    void notifyServiceLoadPackageJs(List<Package> packages);

}
