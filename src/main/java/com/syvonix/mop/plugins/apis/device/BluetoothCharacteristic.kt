/*
 * One characteristic: a required UUID plus nullable properties, permissions, value and
 * descriptors.
 */
package com.syvonix.mop.plugins.apis.device

import androidx.annotation.Keep

@Keep
data class BluetoothCharacteristic(
    val uuid: String,
    val properties: CharacteristicProperties?,
    val permission: CharacteristicPermission?,
    val value: String?,
    val descriptors: List<CharacteristicDescriptor>?
)
