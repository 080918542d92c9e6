/*
 * Holds one entry of a more menu. The secondary constructors set image to an empty string, and the
 * ones that take a type set icon to -1.
 */
package com.syvonix.lib.applet.page.view.moremenu

data class MoreMenuItem(
    val id: String,
    val title: String,
    val image: String,
    val icon: Int,
    val type: MoreMenuType = MoreMenuType.COMMON,
    val isEnable: Boolean = true
) {
    /**
     * A numeric id is stored as its decimal string, so 7 becomes "7".
     */
    constructor(numberId: Int, icon: Int, title: String, isEnable: Boolean = true) :
            this(numberId.toString(), title, "", icon, MoreMenuType.COMMON, isEnable)

    constructor(id: String, title: String, type: MoreMenuType) :
            this(id, title, "", -1, type)

    constructor(id: String, title: String, type: MoreMenuType, isEnable: Boolean = true) :
            this(id, title, "", -1, type, isEnable)
}
