/*
 * Maps each web extension API name to the IApi serving it, using the names that IApi returns from
 * apis(). All registrations share one lazily created map, where the last IApi to claim a name wins
 * and blank or null names are skipped. Removal works by name alone, so it can delete an entry that
 * a different IApi registered later.
 */
package applet.api.impl

import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.sdk.api.IExtensionWebApiManager

/**
 * Applet中原生扩展WebApi
 */
class ExtensionWebApiManager : IExtensionWebApiManager {

    /**
     * The same instance is returned by getRegisteredApis, so callers observe every later change.
     */
    val apiMap: MutableMap<String, IApi> by lazy { mutableMapOf<String, IApi>() }

    /**
     * 获取所有注册的API
     * @return 返回所有注册的API
     */
    override fun getRegisteredApis(): Map<String, IApi> {
        return apiMap
    }

    /**
     * 注册原生扩展Api接口
     *
     * @param api Api接口
     */
    override fun registerApi(api: IApi) {
        val apis = api.apis() ?: return
        if (apis.isEmpty()) {
            return
        }
        apis.forEach {
            if (!it.isNullOrBlank()) {
                // An existing entry for the name is overwritten, so registering A and then B for
                // "y" maps "y" to B.
                apiMap[it] = api
            }
        }
    }

    /**
     * 批量注册原生扩展API接口
     *
     * @param apiList API接口列表
     */
    override fun registerApis(apiList: List<IApi>) {
        if (apiList.isEmpty()) {
            return
        }
        apiList.forEach {
            registerApi(it)
        }
    }

    /**
     * 移除注册的原生扩展API接口
     *
     * @param api Api接口
     */
    override fun unregisterApi(api: IApi) {
        if (apiMap.isEmpty()) {
            return
        }
        val apis = api.apis() ?: return
        if (apis.isEmpty()) {
            return
        }
        apis.forEach {
            // Deletes by key regardless of owner, so after B re-registered "y", unregistering A
            // still removes "y".
            apiMap.remove(it)
        }
    }

    /**
     * 批量移除注册的原生扩展API接口
     *
     * @param apiList Api接口列表
     */
    override fun unregisterApis(apiList: List<IApi>) {
        if (apiMap.isEmpty()) {
            return
        }
        apiList.forEach {
            if (apiMap.isEmpty()) {
                // Leaves the whole method as soon as the map empties, whereas return@forEach only
                // skips an IApi whose apis() is null or empty.
                return
            }
            val apis = it.apis() ?: return@forEach
            if (apis.isEmpty()) {
                return@forEach
            }
            apis.forEach { apiKey ->
                apiMap.remove(apiKey)
            }
        }
    }

}
