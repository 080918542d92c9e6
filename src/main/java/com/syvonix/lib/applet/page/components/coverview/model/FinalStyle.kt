/*
 * Nullable target values for an animation's end position, opacity, rotation and scale, so any may
 * be omitted.
 */
package com.syvonix.lib.applet.page.components.coverview.model

data class FinalStyle(val left: Float?,
                      val opacity: Float?,
                      val rotate: Float?,
                      val scaleX: Float?,
                      val scaleY: Float?,
                      val top: Float?)
