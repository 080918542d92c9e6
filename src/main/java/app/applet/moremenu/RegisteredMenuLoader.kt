/*
 * Asks the remote app server for the menu items registered under this menu's appId and hands them
 * to a single callback. Failure, cancellation, unparsable JSON and a throwing remote call all
 * yield an empty list. The callback therefore only ever receives the parsed items or an empty
 * list.
 */
package app.applet.moremenu

import app.aidl.router.ApiCallback
import app.aidl.router.FinAppAidlServer
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem

internal class RegisteredMenuLoader(
    private val moreMenu: MoreMenuView,
    private val onRegisteredMenuItemsLoaded: (List<MoreMenuItem>) -> Unit
) : (FinAppAidlServer) -> Unit {

    override fun invoke(receiver: FinAppAidlServer) {
        // A throw from the remote getRegisteredMoreMenuItems call itself is caught below and also yields an empty list.
        try {
            receiver.getRegisteredMoreMenuItems(moreMenu.appId, object : ApiCallback.AidlCallbackStub() {
                override fun onFailure(code: Int, message: String) {
                    onRegisteredMenuItemsLoaded(emptyList())
                }

                override fun onCancel() {
                    onRegisteredMenuItemsLoaded(emptyList())
                }

                override fun onSuccess(data: String?) {
                    try {
                        // Gson returns null for null or empty input, hence the fallback on the
                        // next line. Malformed JSON throws JsonSyntaxException and lands in the
                        // catch.
                        val moreMenuItems = gSon.fromJson<List<MoreMenuItem>>(data, MenuItemListType().type)
                        FinAppTrace.d("MoreMenu", "registeredMenuItems : $moreMenuItems")
                        // If onRegisteredMenuItemsLoaded itself throws here, the catch runs it a
                        // second time with an empty list.
                        onRegisteredMenuItemsLoaded(moreMenuItems ?: emptyList())
                    } catch (e: Exception) {
                        e.printStackTrace()
                        onRegisteredMenuItemsLoaded(emptyList())
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            onRegisteredMenuItemsLoaded(emptyList())
        }
    }
}
