/*
 * Carries the id of the view a remove request targets.
 */
package com.syvonix.lib.applet.page.components.coverview.model

data class RemoveParams(
    val viewId: String
)
