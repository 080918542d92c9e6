package com.syvonix.lib.applet.main

import app.aidl.router.FinAppAidlServer

/**
 * Reads the four transition animation entries of the server and writes each back unchanged.
 */
object TransitionAnimMapper : (FinAppAidlServer) -> Any?  {

    override fun invoke(server: FinAppAidlServer): Any? {
        val anim = server.configs
        // Each cast throws if an entry is missing or not an Int, so every key must be present.
        server.configs["toFrontEnterAnim"] = anim["toFrontEnterAnim"] as Int
        server.configs["toFrontExitAnim"] = anim["toFrontExitAnim"] as Int
        server.configs["toBackEnterAnim"] = anim["toBackEnterAnim"] as Int
        server.configs["toBackExitAnim"] = anim["toBackExitAnim"] as Int
        return null
    }
}
