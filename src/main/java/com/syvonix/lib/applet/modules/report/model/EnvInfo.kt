/*
 * Environment details for a report record, holding only a domain string.
 */
package com.syvonix.lib.applet.modules.report.model

data class EnvInfo(
    val domain: String
)
