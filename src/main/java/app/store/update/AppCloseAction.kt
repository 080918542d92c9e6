/*
 * Ignores its key argument and reports a download failure for the bound appId.
 */
package app.store.update

/**
 * 收到失败信息时以 false 通知该小程序的加载结果
 */
internal class AppCloseAction(
    private val store: StoreImpl,
    private val appId: String
) : (String) -> Unit {
    override fun invoke(key: String) {
        store.sendDownloadFailure(appId, false)
    }
}
