/*
 * Response wrapper whose succDataList is nullable, so readers must handle null.
 */
package com.syvonix.lib.applet.rest.model

data class GrayAppletVersionBatchResp(
    val succDataList: List<FinStoreApp>?
)
