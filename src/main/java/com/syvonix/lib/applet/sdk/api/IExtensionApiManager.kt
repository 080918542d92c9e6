/*
 * Keeps a registry of extension IApi objects, read back as a String-keyed map and changed one at a
 * time or in lists.
 */
package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.interfaces.IApi

interface IExtensionApiManager {

    fun getRegisteredApis(): Map<String, IApi>

    fun registerApi(api: IApi)

    fun registerApis(apis: List<IApi>)

    fun unregisterApi(api: IApi)

    fun unregisterApis(apis: List<IApi>)
    
}
