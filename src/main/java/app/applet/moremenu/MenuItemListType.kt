/*
 * Carries the generic List<MoreMenuItem> type to Gson despite type erasure.
 */
package app.applet.moremenu

import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem
import com.google.gson.reflect.TypeToken

class MenuItemListType : TypeToken<List<MoreMenuItem>>()
