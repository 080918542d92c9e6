package app.applet.load

class OwnerDualFlagTask(private val owner: AppLoadManager,
                    private val flag: Boolean,
                    private val flag2: Boolean) : Runnable {

    /**
     * Passes both flags through to recordNewVersion, unchanged and in order.
     */
    override fun run() {
        owner.appletUpdateManager.recordNewVersion(flag, flag2)
    }
}
