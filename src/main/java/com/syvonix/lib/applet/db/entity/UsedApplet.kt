/*
 * Pairs an applet id with when it was last used and how many times.
 */
package com.syvonix.lib.applet.db.entity

data class UsedApplet(
    val id: String,
    val timeLastUsed: Long,
    val numberUsed: Int
)
