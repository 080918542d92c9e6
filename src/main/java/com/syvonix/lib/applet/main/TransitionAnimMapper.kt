/*
 * Reads the four transition-animation entries from the server's map and writes each back under the
 * same key after casting it to Int, always returning null.
 */
package com.syvonix.lib.applet.main

import app.aidl.router.FinAppAidlServer

object TransitionAnimMapper : (FinAppAidlServer) -> Any?  {

    override fun invoke(server: FinAppAidlServer): Any? {
        val anim = server.activityTransitionAnim
        // A missing or non-Int entry makes the cast throw before the remaining keys are written.
        server.activityTransitionAnim["toFrontEnterAnim"] = anim["toFrontEnterAnim"] as Int
        server.activityTransitionAnim["toFrontExitAnim"] = anim["toFrontExitAnim"] as Int
        server.activityTransitionAnim["toBackEnterAnim"] = anim["toBackEnterAnim"] as Int
        server.activityTransitionAnim["toBackExitAnim"] = anim["toBackExitAnim"] as Int
        return null
    }
}
