/*
 * Keeps a separate registry of web extension IApi objects, read back as a String-keyed map and
 * changed singly or in bulk.
 */
package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.interfaces.IApi

interface IExtensionWebApiManager {

    fun getRegisteredApis(): Map<String, IApi>

    fun registerApi(api: IApi)

    fun registerApis(apis: List<IApi>)

    fun unregisterApi(api: IApi)

    fun unregisterApis(apis: List<IApi>)
    
}
