/*
 * Name, ID and RSSI are required, while advertising data, advertised UUIDs, local name and service
 * data may be null.
 */
package com.syvonix.mop.plugins.apis.device

import androidx.annotation.Keep

@Keep
data class Device (
    val name: String,
    val deviceId: String,
    val RSSI: Int,
    val advertisData: String?,
    val advertisServiceUUIDs: List<String>?,
    val localName: String?,
    val serviceData: Map<String, Any>?
)
