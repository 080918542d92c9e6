/*
 * Records an update result with the given force flag. If the app service is not available, it
 * initializes the applet and then repeats the foreground and resume steps the activity has already
 * reached.
 */
package app.applet.load

import app.lifecycle.LifecycleState

class OwnerLifecycleTask(private val owner: AppLoadManager,
                         private val force: Boolean) : Runnable {

    override fun run() {
        owner.appletUpdateManager.recordUpdateResult(force, true)
        if (!owner.isAppServiceAvailable) {
            owner.initApplet()

            // The two states are checked separately. A resumed activity is also at least started,
            // so it gets both calls, foreground first.
            if (owner.activity.lifecycleRegistry.currentState.isAtLeast(LifecycleState.STARTED)) {
                owner.enterForegroundEmpty()
            }
            if (owner.activity.lifecycleRegistry.currentState.isAtLeast(LifecycleState.RESUMED)) {
                owner.refreshApis()
            }
        }
    }
}
