/*
 * Shared string names: intent extras, JSON keys read from a share message, the share-record
 * preferences file, the broadcast action and the Flutter method names.
 */
package com.syvonix.finosprite

const val FINO_EXTRA_MESSAGE = "message_ext"
const val FINO_EXTRA_TRANSACTION = "transaction"
const val FINO_EXTRA_KEY_PATH: String = "path"
const val FINO_EXTRA_KEY_APPID: String = "appId"
const val FINO_EXTRA_KEY_QUERY: String = "query"
const val FINO_EXTRA_KEY_SEQUENCE: String = "sequence"
const val FINO_SHARE_TO_WECHAT = "com.syvonix.finosprite.shareToWechat"
const val FINO_SHARE_RECORD = "share-record"
const val FINO_API_DO_SHARE = "shareApi:doShare"
const val FINO_API_OPEN_MINI_PROGRAM = "shareApi:openMiniProgram"
const val FINO_EXTRA_WECHAT_APPID = "YOUR_WECHAT_APP_ID"
