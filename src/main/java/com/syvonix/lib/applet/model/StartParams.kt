/*
 * Holds an optional path and query that are passed when an applet starts.
 */
package com.syvonix.lib.applet.model

import androidx.annotation.Keep

@Keep
internal data class StartParams(
    val path: String?,
    val query: String?
)
