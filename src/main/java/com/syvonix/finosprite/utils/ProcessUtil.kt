/*
 * Looks up this app's running processes through ActivityManager, either to turn a pid into its
 * process name or to check whether that pid is running.
 */
package com.syvonix.finosprite.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Process

/**
 * 获取当前进程名
 */
fun getCurrentProcessName(context: Context): String? {
    return getProcessName(context, Process.myPid())
}

/**
 * 获取指定进程ID的进程名
 */
fun getProcessName(context: Context, pid: Int): String? {
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    // Returns null when the service is unavailable, the process list is null or no entry has this
    // pid.
    return am?.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
}

/**
 * 该进程ID是否存在
 */
fun isProcessExist(context: Context, pid: Int): Boolean {
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    // A missing service or process list counts as absent and gives false.
    return am?.runningAppProcesses?.firstOrNull { it.pid == pid } != null
}
