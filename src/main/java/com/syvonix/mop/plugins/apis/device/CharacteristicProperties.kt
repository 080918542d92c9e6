/*
 * Five non-null flags naming which operations a characteristic supports, from write to indicate.
 */
package com.syvonix.mop.plugins.apis.device

import androidx.annotation.Keep

@Keep
data class CharacteristicProperties(
    val write: Boolean,
    val writeNoResponse: Boolean,
    val read: Boolean,
    val notify: Boolean,
    val indicate: Boolean
)
