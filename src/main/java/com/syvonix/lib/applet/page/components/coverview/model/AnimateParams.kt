/*
 * Immutable parameters describing one animation: duration, easing, target style and target view
 * id.
 */
package com.syvonix.lib.applet.page.components.coverview.model

data class AnimateParams(val duration: Long,
                         val easing: String,
                         val finalStyle: FinalStyle?,
                         val viewId: String)
