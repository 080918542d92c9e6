/*
 * One app id with configs, which the batch request sorts by key.
 */
package com.syvonix.lib.applet.rest.model

data class GrayAppletVersionBatchReqListItem(
    val appId: String,
    val confList: List<GrayAppletVersionConfig>
)
