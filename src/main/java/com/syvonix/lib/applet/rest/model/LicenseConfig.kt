/*
 * Holds the license settings nested under a single config field.
 */
package com.syvonix.lib.applet.rest.model

data class LicenseConfig(val config: LicenseConfigInfo)
