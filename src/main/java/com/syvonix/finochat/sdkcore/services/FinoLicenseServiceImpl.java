/*
 * Turns an application key into a feature set. checkAppKey and initWithAppKey pass the key through
 * the native decode, then initialize parses the result and stores a FinoFeature in mFeature.
 * isLicensed, getFeature and getLicense only read the state that the last decode left behind. The
 * remaining methods are thin wrappers over native routines for SDK keys, encoding, decoding and
 * digests, so the native library loaded in the static block must load before any of them can run.
 */
package com.syvonix.finochat.sdkcore.services;

import android.content.Context;
import android.util.Base64;

import com.syvonix.finochat.sdkcore.client.IFinoLicenseService;
import com.syvonix.finochat.sdkcore.model.FinoFeature;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * License服务组件
 */
public class FinoLicenseServiceImpl implements IFinoLicenseService {

    private final String APPKEY_STR = "finochat_appKey";
    private final String mAppKeyCheckServer = "https://api.licensing.example/api/v1/fdc/sdk/auth/validity";
    private FinoFeature feature = null;
    private boolean appkeyChecker = false;
    /**
     * Holds the last decoded key, or the decoded license body when the key used the dotted format.
     * It starts empty, and getLicense returns "" until a key is decoded.
     */
    private String mLicense = "";

    private static final String LOG_TAG = "FinoLicenseServiceImpl";

    static {
        // Runs once when the class is initialised. If the library fails to load, the class cannot
        // be used and none of the native methods can be called.
        System.loadLibrary("finochat-sdkcore");
    }

    /**
     * getSDKKey expects this result to hold the key and the secret separated by a '|'.
     */
    public native String getSDKKeyInfo();

    public native String getSDKKeyInfoBySMx();

    private native String encodeAESContent(String content);

    private native String encodeSMContent(String content);

    private native String decodeBySMx(String content);

    private native String decodeAESContent(String content);

    private native String decodeSMContent(String content);

    private native String decode(String content);

    /**
     * Set only by initialize, and never reset to null. A later key that fails to parse therefore
     * leaves the earlier feature set in place, and the licence checks still report true.
     */
    private FinoFeature mFeature = null;

    public static void main(String[] args) {

    }


    /**
     * Accepts two formats: a '|'-separated list of at least 35 fields, or a '.'-separated token
     * whose second segment is Base64 JSON. The first format is detected by the presence of a '|'.
     * A null license throws NullPointerException at the indexOf check.
     */
    private void initialize(String license) {
        if (license.indexOf("|") >= 0) {
            String[] licenses = license.split("\\|");
            // Fewer than 35 fields leaves mFeature unchanged, so the license is not applied.
            if (licenses.length < 35)
                return;
            mFeature = new FinoFeature();
            // Fields 0, 1, 2 and 4 are strings: key id, app id, API gateway and expiry. Fields 5
            // to 34 are feature flags.
            mFeature.setKey_id((licenses[0] == null) ? "" : licenses[0]);
            mFeature.setApp_id(licenses[1]);
            mFeature.setApigateway(licenses[2]);
            mFeature.setExp_ts(licenses[4]);
            // Boolean.parseBoolean is true only for "true" in any letter case, so a field such as
            // "1" or "yes" turns its feature off.
            mFeature.setAPMEmbedded(Boolean.parseBoolean(licenses[5]));
            mFeature.setApplet(Boolean.parseBoolean(licenses[6]));
            mFeature.setConvoUI(Boolean.parseBoolean(licenses[7]));
            mFeature.setCustomSettings(Boolean.parseBoolean(licenses[8]));
            mFeature.setE2EEncryption(Boolean.parseBoolean(licenses[9]));
            mFeature.setExtensionPlugins(Boolean.parseBoolean(licenses[10]));
            mFeature.setFederation(Boolean.parseBoolean(licenses[11]));
            mFeature.setFileSearch(Boolean.parseBoolean(licenses[12]));
            mFeature.setGroupOperation(Boolean.parseBoolean(licenses[13]));
            mFeature.setHistoryMessage(Boolean.parseBoolean(licenses[14]));
            mFeature.setHttpEmbedded(Boolean.parseBoolean(licenses[15]));
            mFeature.setKeyboardQuotePlugin(Boolean.parseBoolean(licenses[16]));
            mFeature.setKeyboardStockPlugin(Boolean.parseBoolean(licenses[17]));
            mFeature.setKnowledgeBase(Boolean.parseBoolean(licenses[18]));
            mFeature.setLocationMessage(Boolean.parseBoolean(licenses[19]));
            mFeature.setMessageSearch(Boolean.parseBoolean(licenses[20]));
            mFeature.setNetDisk(Boolean.parseBoolean(licenses[21]));
            mFeature.setOrganization(Boolean.parseBoolean(licenses[22]));
            mFeature.setReadStatus(Boolean.parseBoolean(licenses[23]));
            mFeature.setRecommendMessage(Boolean.parseBoolean(licenses[24]));
            mFeature.setSecretWall(Boolean.parseBoolean(licenses[25]));
            mFeature.setSwan(Boolean.parseBoolean(licenses[26]));
            mFeature.setTagGroup(Boolean.parseBoolean(licenses[27]));
            mFeature.setTakeScreen(Boolean.parseBoolean(licenses[28]));
            mFeature.setTheme(Boolean.parseBoolean(licenses[29]));
            mFeature.setURLMessage(Boolean.parseBoolean(licenses[30]));
            mFeature.setVideoMessage(Boolean.parseBoolean(licenses[31]));
            mFeature.setVoIP(Boolean.parseBoolean(licenses[32]));
            mFeature.setVoiceMessage(Boolean.parseBoolean(licenses[33]));
            mFeature.setWallet(Boolean.parseBoolean(licenses[34]));
        } else {
            // For "h.eyJ...=.s", the middle segment is Base64-decoded with default flags. A
            // license with no '.' gives a one-element array, and the
            // ArrayIndexOutOfBoundsException from index 1 is not caught here. Invalid Base64
            // likewise throws IllegalArgumentException outside the try.
            byte[] decodeBytes = Base64.decode(license.split("\\.")[1], 0);
            String licenseBody = new String(decodeBytes);
            try {
                JSONObject object = new JSONObject(licenseBody);
                // Overwrites the decoded key held in mLicense with the decoded body, which
                // getLicense then returns.
                mLicense = decode(object.getString("data"));
                JSONObject body = new JSONObject(mLicense);
                JSONObject licFeature = body.getJSONObject("feature");
                JSONObject restrict = body.getJSONObject("restrict");
                // getJSONObject throws JSONException when either key is missing. That exception
                // lands in the catch below and leaves mFeature unchanged.
                if (restrict != null && licFeature != null) {
                    mFeature = new FinoFeature("", body.getString("app_id"), body.getString("user_id"), body.getString("app_type"), body.getJSONArray("apigateway").join(","), licFeature.getBoolean("isHttpEmbedded"), licFeature.getBoolean("isAPMEmbedded"), licFeature.getBoolean("isFederation"), licFeature.getBoolean("isConvoUI"), licFeature.getBoolean("isReadStatus"), licFeature.getBoolean("isOrganization"), licFeature.getBoolean("isE2EEncryption"), licFeature.getBoolean("isKnowledgeBase"), licFeature.getBoolean("isMessageSearch"), licFeature.getBoolean("isHistoryMessage"), licFeature.getBoolean("isFileSearch"), licFeature.getBoolean("isVoIP"), licFeature.getBoolean("isTheme"), licFeature.getBoolean("isVoiceMessage"), licFeature.getBoolean("isVideoMessage"), licFeature.getBoolean("isURLMessage"), licFeature.getBoolean("isRecommendMessage"), licFeature.getBoolean("isLocationMessage"), licFeature.getBoolean("isTakeScreen"), licFeature.getBoolean("isCustomSettings"), licFeature.getBoolean("isNetDisk"), licFeature.getBoolean("isSecretWall"), licFeature.getBoolean("isGroupOperation"), licFeature.getBoolean("isExtensionPlugins"), licFeature.getBoolean("isKeyboardQuotePlugin"), licFeature.getBoolean("isKeyboardStockPlugin"), restrict.getInt("OnLine"), restrict.getInt("QPS"), restrict.getInt("TPS"), licFeature.getBoolean("isSwan"), licFeature.getBoolean("isApplet"), licFeature.getBoolean("isTagGroup"), licFeature.getBoolean("isWallet"), true, body.getString("exp_ts"));
                }
            } catch (JSONException e) {
                // 解析失败时不设置 mFeature
            }
        }
    }

    /**
     * 校验AppKey
     */
    @Override
    public boolean checkAppKey(Context context, Map<String, String> appKeyParams) {
        // A null or empty map, or a map without "app_key", skips decoding. The result then
        // reflects only what an earlier call left in mFeature.
        if (appKeyParams != null && !appKeyParams.isEmpty()) {
            String appKey = appKeyParams.get("app_key");
            if (appKey != null) {
                mLicense = decode(appKey);
                initialize(mLicense);
            }
        }
        return mFeature != null;
    }

    /**
     * 是否可用
     * key是否被授权
     *
     * @return 是否可用
     */
    @Override
    public boolean isLicensed() {
        return mFeature != null;
    }

    /**
     * 获取License
     *
     * @return 返回授权码
     */
    @Override
    public String getLicense() {
        return mLicense;
    }

    @Override
    public FinoFeature getFeature() {
        return mFeature;
    }


    @Override
    public boolean initWithAppKey(String appKey, String secure) {
        // Same path as checkAppKey, but the key is taken directly.
        mLicense = decode(appKey);
        initialize(mLicense);
        return mFeature != null;
    }

    @Override
    public Map<String, String> getSDKKey() {
        String info = getSDKKeyInfo();
        Map<String, String> map = new HashMap<>();
        // Splits at the first '|', so "abc|def|g" gives key "abc" and secret "def|g". Without any
        // '|', indexOf returns -1 and substring(0, -1) throws StringIndexOutOfBoundsException.
        map.put("key", info.substring(0, info.indexOf("|")));
        map.put("secret", info.substring(info.indexOf("|") + 1));
        return map;
    }

    @Override
    public Map<String, String> getSDKKeyBySMx() {
        String info = getSDKKeyInfoBySMx();
        Map<String, String> map = new HashMap<>();
        // Splits at the first '|' exactly as getSDKKey does, with the same exception when no '|'
        // is present.
        map.put("key", info.substring(0, info.indexOf("|")));
        map.put("secret", info.substring(info.indexOf("|") + 1));
        return map;
    }

    @Override
    public String decodeKey(String appKey, int repeat) {
        return decode(appKey);
    }

    @Override
    public String decodeKeyBySMx(String appKey, int repeat) {
        return decodeBySMx(appKey);
    }

    @Override
    public String decodeAESContent(String content, int repeat) {
        // Overload resolution picks the private one-argument native method here, so this is a
        // delegation, not a recursive call.
        return decodeAESContent(content);
    }

    @Override
    public String encodeAESContent(String content, int repeat) {
        return encodeAESContent(content);
    }

    @Override
    public String decodeSMContent(String content, int repeat) {
        return decodeSMContent(content);
    }

    @Override
    public String encodeSMContent(String content, int repeat) {
        return encodeSMContent(content);
    }

    /**
     * 正文摘要
     *
     * @param data 数据
     * @return 摘要
     */
    @Override
    public native String messageDigest(String data);

}
