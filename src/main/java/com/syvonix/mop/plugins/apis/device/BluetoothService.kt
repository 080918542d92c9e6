/*
 * Pairs a service UUID with its characteristic list, which cannot be null.
 */
package com.syvonix.mop.plugins.apis.device

import androidx.annotation.Keep

@Keep
data class BluetoothService(
    val uuid: String,
    val characteristics: List<BluetoothCharacteristic>
)
