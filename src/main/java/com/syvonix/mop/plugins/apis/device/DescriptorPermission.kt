/*
 * Read and write flags for a descriptor, both nullable, unlike the flags in
 * CharacteristicPermission.
 */
package com.syvonix.mop.plugins.apis.device

import androidx.annotation.Keep

@Keep
data class DescriptorPermission (
    val write: Boolean?,
    val read: Boolean?
)
