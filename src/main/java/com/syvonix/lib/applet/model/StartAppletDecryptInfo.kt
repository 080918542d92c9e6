/*
 * Describes how an applet is launched. It turns its nested start params into the client's
 * start-params type only when the path or the query has content.
 */
package com.syvonix.lib.applet.model

import androidx.annotation.Keep
import com.syvonix.lib.applet.client.FinAppInfo

/**
 * appId, mopQrCodeSign and isFromManager can be changed after construction, and isFromManager
 * defaults to false.
 */
@Keep
internal data class StartAppletDecryptInfo(
    val apiServer: String?,
    var appId: String?,
    val codeId: String?,
    val sequence: Int?,
    val type: String?,
    val uuid: String?,
    val startParams: StartParams?,
    var mopQrCodeSign: String?,
    var isFromManager: Boolean = false
) {

    /**
     * Converts the start params to [FinAppInfo.StartParams], or null when both path and query are blank.
     */
    fun getStartParams(): FinAppInfo.StartParams? {
        // If there is no nested start params object, the result is also null.
        val startParams = startParams ?: return null
        val path = startParams.path
        val query = startParams.query
        // A single non-blank value is enough: a null path with the query "a=1" still gives params
        // that carry the null path.
        if ((path.isNullOrBlank()) && (query.isNullOrBlank())) {
            return null
        }
        return FinAppInfo.StartParams(path, query)
    }
}
