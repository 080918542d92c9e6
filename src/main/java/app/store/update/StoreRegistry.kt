/*
 * Builds one StoreImpl per store config, in config order, and looks them up by API server.
 */
package app.store.update

import android.app.Application
import com.syvonix.lib.applet.client.FinAppConfig

/**
 * Store 注册表：根据 FinAppConfig 中的配置创建并管理所有 StoreImpl 实例
 */
internal class StoreRegistry(application: Application, finAppConfig: FinAppConfig) {

    val stores: List<AppStore> = finAppConfig.finStoreConfigs.map { storeConfig ->
        StoreImpl(application, finAppConfig, storeConfig)
    }

    /**
     * The first config's store is the default; with no configs this throws.
     */
    fun getDefaultStore(): AppStore = stores[0]

    fun findStore(apiServer: String): AppStore? {
        // When API servers repeat, the earliest config wins.
        return stores.firstOrNull { (it as StoreImpl).storeConfig.apiServer == apiServer }
    }
}
