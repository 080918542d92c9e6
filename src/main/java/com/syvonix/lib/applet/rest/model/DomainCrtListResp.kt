/*
 * Response wrapper holding a nullable list of per-domain certificate entries.
 */
package com.syvonix.lib.applet.rest.model

data class DomainCrtListResp(
    val domains: List<DomainCrtResp>?
)
