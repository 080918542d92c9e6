/*
 * Pairs an md5 string with an expired flag.
 */
package com.syvonix.lib.applet.rest.model

/**
 * Both values are non-null.
 */
data class ValidateDomainCrtValue (val md5: String, val expired: Boolean)
