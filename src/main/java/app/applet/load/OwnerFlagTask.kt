package app.applet.load

/**
 * 更新管理
 */
class OwnerFlagTask(private val owner: AppLoadManager,
                private val flag: Boolean) : Runnable {

    /**
     * Passes the flag through, with the second recordNewVersion argument fixed to false.
     */
    override fun run() {
        owner.appletUpdateManager.recordNewVersion(flag, false)
    }
}
