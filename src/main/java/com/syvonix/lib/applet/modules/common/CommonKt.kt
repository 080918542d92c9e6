/*
 * Holds process-wide, lazily created singletons: a default Gson, an Android version label, and an
 * event recorder. It also builds a broadcast permission name scoped to the host package.
 */
@file:JvmName("CommonKt")

package com.syvonix.lib.applet.modules.common

import android.content.Context
import android.os.Build
import app.report.privatereport.EventRecorder
import com.google.gson.GsonBuilder

val gSon by lazy {
    GsonBuilder().create()
}

val androidSystemVersion by lazy {
    "Android ${Build.VERSION.RELEASE}"
}

internal val eventRecorder by lazy {
    EventRecorder()
}

fun Context.broadcastPermission(): String {
    // Prefixing the package name makes the permission different for each host app.
    return "${packageName}.permission.FIN_APPLET_RECEIVER"
}
