/*
 * Four required flags for read and write access, and whether each of them needs encryption.
 */
package com.syvonix.mop.plugins.apis.device

import androidx.annotation.Keep

@Keep
data class CharacteristicPermission(
    val readable: Boolean,
    val writeable: Boolean,
    val readEncryptionRequired: Boolean,
    val writeEncryptionRequired: Boolean
)
