/*
 * A mutable pair of a Uri and a path, both nullable.
 */
package com.syvonix.lib.applet.model

import android.net.Uri

data class FileInfo(var uri: Uri?, var path: String?)
