package app.sdk.core.impl.scancode.decode;

/**
 * Where the scan request came from.
 */
public enum IntentSource {
    NATIVE_APP_INTENT,
    PRODUCT_SEARCH_LINK,
    ZXING_LINK,
    /**
     * The request came from none of the sources above.
     */
    NONE
}
