package app.applet.load

/**
 * 异步的管理器更新
 */
class OwnerRefreshTask(private val owner: AppLoadManager,
                       private val flag: Boolean) : Runnable {

    /**
     * Passes the flag through, with the second recordUpdateResult argument fixed to false.
     */
    override fun run() {
        owner.appletUpdateManager.recordUpdateResult(flag, false)
    }
}
