package com.syvonix.lib.applet.rest.model

import f.e.c.x.c

/**
 * domains is null when the key is missing, which is not the same as an empty list.
 */
data class Domain(@c("domains") val domains: List<String>?)
