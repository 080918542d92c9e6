/*
 * Pairs a decrypted payload of any type with its uuid.
 */
package com.syvonix.lib.applet.rest.model

data class DecryptInfo<T>(
    val data: T,
    val uuid: String
)
