/*
 * Wraps search results, a nullable AppletInfo list plus a non-null total kept apart from the list.
 */
package com.syvonix.lib.applet.sdk.model

data class SearchAppletResponse(
    val list: List<AppletInfo>?,
    val total: Int
)
