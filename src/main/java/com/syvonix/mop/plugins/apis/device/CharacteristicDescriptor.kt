/*
 * One descriptor under a characteristic: a UUID, an optional permission and an optional string
 * value.
 */
package com.syvonix.mop.plugins.apis.device

import androidx.annotation.Keep

@Keep
data class CharacteristicDescriptor(
    val uuid: String,
    val permission: DescriptorPermission?,
    val value: String?
)
