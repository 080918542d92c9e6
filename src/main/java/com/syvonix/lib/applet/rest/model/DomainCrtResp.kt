/*
 * One domain's certificate entry, with every field nullable as deserialized.
 */
package com.syvonix.lib.applet.rest.model

data class DomainCrtResp(
    val domain: String?,
    val crt: String?,
    val expired: Boolean?
)
