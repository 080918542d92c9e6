/*
 * Declares the license service that FinoChatSDKCoreClient hands out: checking and initialising an
 * app key, reporting whether the app is licensed and which features it has as a FinoFeature, and
 * key, content and digest helpers in two parallel families, one plain or AES-named and one
 * SM-named.
 */
package com.syvonix.finochat.sdkcore.client;

import android.content.Context;

import com.syvonix.finochat.sdkcore.model.FinoFeature;

import java.util.Map;

/**
 * License服务
 */
public interface IFinoLicenseService {

    boolean checkAppKey(Context context, Map<String, String> appKeyParams);

    boolean isLicensed();

    String getLicense();

    FinoFeature getFeature();

    boolean initWithAppKey(String appKey, String secure);

    Map<String, String> getSDKKey();

    Map<String, String> getSDKKeyBySMx();

    String decodeKey(String appKey, int repeat);

    String decodeKeyBySMx(String appKey, int repeat);

    String decodeAESContent(String content, int repeat);

    String encodeAESContent(String content, int repeat);

    String decodeSMContent(String content, int repeat);

    String encodeSMContent(String content, int repeat);

    String messageDigest(String data);
}
