/*
 * One key-value config; value is Any, so Gson serializes whatever type it holds.
 */
package com.syvonix.lib.applet.rest.model

data class GrayAppletVersionConfig(
    val key: String,
    val value: Any
)
