package com.syvonix.lib.applet.main

import app.aidl.router.FinAppAidlServer

/**
 * Each instance records one fixed appId, so make a new one per applet.
 */
internal class AppletUsageRecorder(private val appId: String) : (FinAppAidlServer) -> Unit {

    /**
     * Passing this object where a server callback is expected records a use of the captured appId
     * on that server.
     */
    override fun invoke(server: FinAppAidlServer) {
        server.recordAppletUsage(appId)
    }
}
