/*
 * Copies the server's applet fields onto the local FinApplet and persists it through the store.
 * AppStartTask calls it after a download, or when subpackages make a download unnecessary, so the
 * local record then carries the new version, sequence, path and framework version.
 */
package app.store.update

import com.syvonix.lib.applet.db.entity.FinApplet

/**
 * 将服务端返回的最新数据拷贝到本地 FinApplet 对象上并持久化
 */
internal class AppletFieldCopier(
    private val store: StoreImpl,
    private val local: FinApplet
) : (FinApplet) -> Unit {
    override fun invoke(result: FinApplet) {
                        // The same local instance is changed in place, so every holder of that
                        // reference sees the new values.
                        local.id = result.id
                        local.description = result.description
                        local.appletType = result.appletType
                        local.developer = result.developer
                        local.groupId = result.groupId
                        local.groupName = result.groupName
                        local.icon = result.icon
                        local.info = result.info
                        local.name = result.name
                        local.thumbnail = result.thumbnail
                        local.timeLastUsed = result.timeLastUsed
                        local.url = result.url
                        local.timeLastUsed = System.currentTimeMillis()
                        local.version = result.version
                        local.versionDescription = result.versionDescription
                        local.sequence = result.sequence
                        // A null server MD5 is stored as empty, matching the null-as-empty MD5
                        // comparison in AppStartTask.
                        local.fileMd5 = result.fileMd5 ?: ""
                        local.apiUrl = result.apiUrl
                        local.frameworkVersion = result.frameworkVersion
                        local.inGrayRelease = result.inGrayRelease
                        local.path = result.path
                        local.isNeedCrt = result.isNeedCrt
                        local.packages = result.packages
                        local.createdBy = result.createdBy
                        local.createdTime = result.createdTime
                        // A null or empty server hashcode keeps the previous local value.
                        if ((result.hashcode?.isNotEmpty() == true)) {
                            local.hashcode = result.hashcode
                        }
                store.saveReleaseApplet(local)
    }
}
