package com.syvonix.lib.applet.main

import app.aidl.router.FinAppAidlServer

internal class AppIdConfigurer(private val appId: String) : (FinAppAidlServer) -> Unit {

    /**
     * Passing this object where a server callback is expected clears that server's entry for the
     * captured appId.
     */
    override fun invoke(server: FinAppAidlServer) {
        server.recordAppletUsage(appId)
    }
}
