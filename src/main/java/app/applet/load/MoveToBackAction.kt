/*
 * Moves the applet's task to the back, then after 500 ms asks the AIDL server to restart the
 * applet, passing the applet info serialized to JSON.
 */
package app.applet.load

import android.os.RemoteException
import app.aidl.router.FinAppAidlServer
import app.task.mainHandler
import com.syvonix.lib.applet.modules.common.gSon

internal class MoveToBackAction constructor(private val host: AppLoadManager) : (FinAppAidlServer) -> Unit {
    override fun invoke(server: FinAppAidlServer) {
        host.activity.moveTaskToBack(true)
        mainHandler.postDelayed(
            {
                try {
                    server.restartApplet(gSon.toJson(host.finAppInfo))
                } catch (e: RemoteException) {
                    // A RemoteException from the server is only printed.
                    e.printStackTrace()
                }
            },
            500L
        )
    }
}
