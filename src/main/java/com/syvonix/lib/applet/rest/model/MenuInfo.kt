/*
 * Menu entries read from JSON key list; the list may be null.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

data class MenuInfo(
    @SerializedName("list")
    val list: List<MenuInfoItem>?
)
