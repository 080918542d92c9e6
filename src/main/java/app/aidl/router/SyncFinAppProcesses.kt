/*
 * A no-argument function that asks the router's AIDL service, when present, to sync processes.
 */
package app.aidl.router

object SyncFinAppProcesses : Function0<Unit> {

    override fun invoke() {
        FinAppAidlRouter.aidlService?.syncFinAppProcesses()
    }
}
