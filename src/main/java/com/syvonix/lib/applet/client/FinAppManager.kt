/*
 * Manages applets for the host app: it launches them through several entry points, looks up and
 * deletes locally stored applets, and asks the server about applets by QR code or search text. A
 * launch first resolves an AppStore from an apiServer, the default store or decrypted launch info.
 * Depending on the entry point, it then runs the SDK and license pre-check and a two-second per-id
 * debounce kept in loadingApplets, and hands off to the store or the AIDL router. Failures go
 * through doOnAppletStartFail, which opens the applet page and then posts a failure notice to it.
 * Local state spans the applet and used-applet stores, per-applet directories and cookie
 * preference files, and the clear and remove methods must keep these in step.
 */
package com.syvonix.lib.applet.client

import android.app.Application
import android.content.Context
import android.os.Build
import app.aidl.router.FinAppAidlRouter
import app.task.MD5Utils
import app.task.mainHandler
import app.store.AppletStore
import app.store.StoreRegistry
import app.store.UsedAppletStore
import app.store.update.AppCloseAction
import app.store.update.AppLaunchAction
import app.store.update.AppStore
import app.store.update.StoreRegistry as FinStores
import app.store.update.NetworkErrorNotifier
import app.store.update.StoreImpl
import app.util.*
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.store.FinAppletTypeInfoActivity
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.getResponseError
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest
import retrofit2.Call as ApiCall
import retrofit2.Callback as ApiCallback
import retrofit2.Response as HttpResponse
import java.io.File
import java.util.Comparator
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet

/**
 * FinApplet Manager
 */
class FinAppManager(
    val application: Application,
    val finAppConfig: FinAppConfig
) {

    companion object {
        const val TAG = "FinAppManager"
    }

    /**
     * Ids currently inside their two-second launch window. A CopyOnWriteArraySet lets the delayed
     * main-handler removal and the trace log that prints the whole set run alongside additions
     * without a concurrent-modification failure.
     */
    var loadingApplets = CopyOnWriteArraySet<String>()

    /**
     * The store registry is built on first use, not in the constructor, so finAppConfig is read
     * only when a store is first needed. initialize() is the usual first caller.
     */
    private val finStores: FinStores by lazy {
        FinStores(
            application,
            finAppConfig
        )
    }
    /**
     * These two fields are read from StoreRegistry once, at construction. clearApplets goes to
     * StoreRegistry directly instead of using them.
     */
    val appletStore: AppletStore = StoreRegistry.appletStore
    val usedAppletStore: UsedAppletStore = StoreRegistry.usedAppletStore

    /**
     * Sorts by the most recently used first and breaks ties by the highest use count. For example,
     * A(time 100, count 2), B(time 100, count 5) and C(time 200, count 1) sort as C, B, A.
     */
    private val finAppletComparator: Comparator<FinApplet> by lazy {
        compareByDescending<FinApplet> { it.timeLastUsed }.thenByDescending { it.numberUsed }
    }

    /**
     * Shared pre-launch gate that returns false to stop the launch. On an SDK below 19 it only
     * shows a toast and records no event. On a failed license check it uses the full failure path,
     * which opens the page, notifies the failure and records an event. Missing id, type and store
     * values are replaced with "", -1 and "" for that report.
     */
    private fun checkBeforeStartApp(
        context: Context,
        appId: String?,
        sequence: Int?,
        appType: String?,
        fStore: AppStore?
    ): Boolean {
        if (Build.VERSION.SDK_INT < 19) {
            context.toastOnUiThread(R.string.fin_applet_min_sdk_version_error)
            return false
        }
        if (!FinAppClient.checkLicense()) {
            doOnAppletStartFail(
                context,
                appId ?: "",
                sequence.orDefault(-1),
                appType ?: "",
                (fStore as StoreImpl?)?.storeConfig?.apiServer ?: "",
                R.string.fin_applet_app_key_is_invalid
            )
            return false
        }
        return true
    }

    /**
     * Debounce for repeated launches. The first call for an id returns true and schedules its
     * removal 2000 ms later, and any call for the same id inside that window returns false. For
     * example, a launch of "a" at 0 s passes, a launch at 1.5 s is dropped, and a launch at 2.1 s
     * passes again.
     */
    private fun checkStartAppInterval(appId: String): Boolean {
        if (!loadingApplets.contains(appId)) {
            loadingApplets.add(appId)

            mainHandler.postDelayed({
                loadingApplets.remove(appId)

                FinAppTrace.d(TAG, "loadingApplets : $loadingApplets")
            }, 2000)

            return true
        } else {
            return false
        }
    }

    /**
     * Reports a failed launch to the user by starting the applet page without a downloaded
     * package. It then sends the failure text to that page by id. The text is the string resource
     * with the applet name substituted from finAppConfig.appletText.
     */
    private fun doOnAppletStartFail(
        context: Context,
        appId: String,
        sequence: Int,
        appType: String,
        apiServer: String,
        descRes: Int
    ) {
        var desc = context.getString(descRes)
        desc = replaceAppletName(desc, finAppConfig.appletText)
        // The router gets "undefined" in place of a blank id so the page start and the later
        // failure notice share a usable key. The recorded event still receives the original appId.
        val startAppId = if (appId.isBlank()) {
            "undefined"
        } else {
            appId
        }
        val appInfo = FinAppInfo().also {
            it.appId = startAppId
            it.appType = appType
            it.sequence = sequence
        }
        FinAppAidlRouter.startApplet(context, appInfo, hasDownloadedApplet = false, isOpenNewVersionApp = false)
        // The failure notice is posted 300 ms after the start request, so on the main handler it
        // always follows the page start issued just above.
        mainHandler.postDelayed({
            FinAppAidlRouter.notifyAppletInfoFailureById(startAppId, false, "", desc)
        }, 300)
        recordAppletStartFailEvent(appId, sequence.orDefault(-1), appType, apiServer, desc)
    }

    /**
     * Trial launches report errors on the applet-type info screen instead of the applet page. That
     * screen is started first with type "trial" and then with the resolved title and message.
     */
    private fun doOnTrailAppletStartFail(
        context: Context,
        title: Int,
        message: Int
    ) {
        val titleText = replaceAppletName(context.getString(title), finAppConfig.appletText)
        val messageText = replaceAppletName(context.getString(message), finAppConfig.appletText)
        FinAppletTypeInfoActivity.startWithAppType(context, "trial")
        FinAppletTypeInfoActivity.startWithError(context, Error(titleText, messageText))
    }

    /**
     * Only release launches produce a start-fail event. The event carries an empty value in each
     * slot this class has no data for and takes the current wall-clock time in milliseconds.
     */
    private fun recordAppletStartFailEvent(
        appId: String,
        sequence: Int,
        appType: String,
        apiServer: String,
        errorMessage: String
    ) {
        if (appType != "release") {
            return // 非正式版小程序不上报
        }
        eventRecorder.recordStartFail(
            appId,
            "",
            sequence,
            false,
            "",
            "",
            apiServer,
            errorMessage,
            System.currentTimeMillis()
        )
    }

    /**
     * Asks every registered store to start its own periodic update check. The cast assumes each
     * registered store is a StoreImpl.
     */
    private fun intervalCheckForUpdates() {
        finStores.stores.forEach {
            (it as StoreImpl).intervalCheckForUpdates()
        }
    }

    /**
     * 下载子包
     */
    fun downloadSubpackage(
        finAppInfo: FinAppInfo,
        pack: Package,
        callback: FinCallback<File>
    ) {
        // The subpackage must come from the same server as its applet, so the store is looked up
        // by the applet's own apiServer. When no store matches, the callback gets -1 with the
        // mismatch message and nothing is downloaded.
        val fApiServer = finAppInfo.finStoreConfig.apiServer // 当前小程序的信息
        val fStore = finStores.findStore(fApiServer)
            ?: run {
                callback.onError(
                    -1, replaceAppletName(
                        application.getString(R.string.fin_applet_applet_api_server_mismatched_message),
                        finAppConfig.appletText
                    )
                )
                return
            }

        (fStore as StoreImpl).finAppDownloader.downloadPackage(finAppInfo, pack, callback)
    }

    /**
     * Builds a FinAppInfo from the locally stored applet record, or returns null when the id is
     * not stored. The store config is the first configured entry whose apiServer equals the stored
     * apiUrl. Because find yields null when no entry matches, finStoreConfig gets whatever null
     * handling its setter has.
     */
    fun getAppInfo(appId: String): FinAppInfo? {
        val applet = appletStore.load(appId)
        if (applet != null) {
            return FinAppInfo().also {
                it.appId = applet.id
                it.codeId = applet.codeId
                it.appType = applet.appletType
                it.userId = applet.developer
                it.appPath = applet.path
                it.appAvatar = applet.icon
                it.appDescription = applet.description
                it.appTitle = applet.name
                it.appThumbnail = applet.thumbnail
                it.appVersion = applet.version
                it.appVersionDescription = applet.versionDescription
                it.sequence = applet.sequence
                it.isGrayVersion = applet.inGrayRelease
                it.groupId = applet.groupId
                it.groupName = applet.groupName
                it.info = applet.info
                it.finStoreConfig = finAppConfig.finStoreConfigs.find { c ->
                    c.apiServer == applet.apiUrl
                }
                it.frameworkVersion = applet.frameworkVersion
                it.md5 = applet.fileMd5
                it.packages = applet.packages
            }
        }
        return null
    }

    /**
     * Returns the applet's source directory with a trailing separator. The temp-path method
     * follows the same pattern, while the user-data path is returned without the separator.
     */
    fun getAppletSourcePath(context: Context, appId: String): String? {
        val applet = appletStore.load(appId)
        if (applet != null) {
            // The store name is the one downloads use (FinStoreConfig.storeName, the MD5 of the
            // apiServer); a missing framework version falls back to "" when the directory is built.
            val fStoreName = MD5Utils.getMD5String(applet.apiUrl.orEmpty())
            val frameworkVersion = applet.frameworkVersion ?: ""
            return "${getSourceDir(context, fStoreName, frameworkVersion, appId).absolutePath}${File.separator}"
        }
        return null
    }

    fun getAppletTempPath(context: Context, appId: String): String? {
        val applet = appletStore.load(appId)
        if (applet != null) {
            val fStoreName = MD5Utils.getMD5String(applet.apiUrl.orEmpty())
            val frameworkVersion = applet.frameworkVersion ?: ""
            return "${getTempDir(context, fStoreName, frameworkVersion, appId).absolutePath}${File.separator}"
        }
        return null
    }

    /**
     * Uses the same store-name and framework-version derivation as the source path. The result is
     * the absolute path with no trailing separator.
     */
    fun getAppletUserDataPath(context: Context, appId: String): String? {
        val applet = appletStore.load(appId)
        if (applet != null) {
            val fStoreName = MD5Utils.getMD5String(applet.apiUrl.orEmpty())
            val frameworkVersion = applet.frameworkVersion ?: ""
            return getUserDataDir(context, fStoreName, frameworkVersion, appId).absolutePath
        }
        return null
    }

    /**
     * Wipes all local applet state in this order: the whole applet directory, every applet record,
     * every used-applet record, and then the cookie files.
     */
    fun clearApplets() {
        val finAppletDir = getFinAppletDir(application)
        deleteRecursively(finAppletDir)
        StoreRegistry.appletStore.clear()
        val usedAppletStore = StoreRegistry.usedAppletStore
        usedAppletStore.removeAll(usedAppletStore.loadAll() ?: emptyList())
        application.applicationContext.apply {
            // "names" in CookiePersistenceNames holds space-separated ids. Each id owns a
            // CookiePersistence_<id> file, which is cleared, and then the names file itself is
            // cleared. For example, "a b " splits into "a" and "b", because Pattern.split drops
            // trailing empty strings.
            getSharedPreferences("CookiePersistenceNames", Context.MODE_PRIVATE).apply {
                " ".toPattern().split(getString("names", "")!!).forEach {
                    getSharedPreferences("CookiePersistence_${it}", Context.MODE_PRIVATE)
                        .edit()
                        .clear()
                        .commit()
                }
            }.edit().clear().commit()
        }
    }

    /**
     * An applet counts as used only when its stored record has numberUsed above zero. A missing
     * record is treated as zero uses and gives null.
     */
    fun getUsedApplet(appId: String): FinApplet? {
        val applet = appletStore.load(appId)
        if ((applet?.numberUsed ?: 0) > 0) {
            return applet
        }
        return null
    }

    /**
     * Starts from the used-applet records and keeps those with a positive use count. It then
     * reloads each one from appletStore, silently dropping ids that store no longer has, and sorts
     * them with finAppletComparator. A null list from the used store gives an empty list.
     */
    fun getUsedApplets(): List<FinApplet> {
        return usedAppletStore.loadAll()?.filter { it.numberUsed > 0 }?.mapNotNull {
            appletStore.load(it.id)
        }?.sortedWith(finAppletComparator) ?: emptyList()
    }

    /**
     * Intended as the start-up hook. It only starts the per-store update checks, which also
     * creates the lazy store registry.
     */
    fun initialize() {
        intervalCheckForUpdates()
    }

    fun isUsedApplet(appId: String): Boolean {
        return getUsedApplet(appId) != null
    }

    /**
     * Resolves applet details from a QR code on the given server. Errors reach the callback as -1
     * when no store matches the server, -2 on a transport failure, 404 with the unsupported-API
     * message, or any other HTTP code with the error field parsed from the error body (or "" when
     * none parses).
     */
    fun parseAppletInfoFromWXQrCode(
        qrCode: String,
        apiServer: String,
        callback: FinSimpleCallback<ParsedAppletInfo>
    ) {
        val fStore = finStores.findStore(apiServer)
        if (fStore == null) {
            callback.onError(
                -1, replaceAppletName(
                    application.getString(R.string.fin_applet_applet_api_server_mismatched_message),
                    finAppConfig.appletText
                )
            )
            return
        }

        // Each request carries the store config as JSON, a timestamp in seconds and a random UUID.
        // The signature is computed over these values together with the query value, so the server
        // can check them.
        val api = getSecondaryService()
        val config = (fStore as StoreImpl).storeConfig
        val json = gSon.toJson(config)
        val timestamp = System.currentTimeMillis() / 1000
        val uuid = UUID.randomUUID().toString()
        val signature = computeSign(
            finAppStoreConfigJson = json, "qrcode=$qrCode", "timestamp=$timestamp", "uuid=$uuid"
        )

        api.getAppletByQrcode(json, qrCode, timestamp, uuid, signature)
            .enqueue(object : ApiCallback<ApiResponse<ParsedAppletInfo>> {
                override fun onFailure(
                    call: ApiCall<ApiResponse<ParsedAppletInfo>>, t: Throwable
                ) {
                    callback.onError(-2, t.localizedMessage)
                }

                override fun onResponse(
                    call: ApiCall<ApiResponse<ParsedAppletInfo>>, response: HttpResponse<ApiResponse<ParsedAppletInfo>>
                ) {
                    if (response.isSuccessful()) {
                        val data = response.body()?.data
                        callback.onSuccess(data)
                    } else {
                        val statusCode = response.code()
                        val json2 = response.errorBody()?.string()
                        if (statusCode == 404) {
                            callback.onError(
                                statusCode,
                                application.getString(R.string.fin_applet_the_server_does_not_support_the_API)
                            )
                        } else {
                            val error = getResponseError(json2)?.error ?: ""
                            callback.onError(statusCode, error)
                        }
                    }
                }
            })
    }

    /**
     * Does nothing unless the applet is currently used. For a used applet it removes the version
     * directory under the framework version, both store records and the applet's cookie file, and
     * drops the id from the cookie names list.
     */
    fun removeUsedApplet(appId: String) {
        var usedApplet = getUsedApplet(appId)
        if (usedApplet != null) {
            val fStoreName = MD5Utils.getMD5String(usedApplet?.apiUrl.orEmpty())
            val rootDir = File(getAppDirByName(application, fStoreName), appId)
            if (!rootDir.exists()) {
                rootDir.mkdirs()
            }
            rootDir.delete()
            val appDir = getAppDir(application, fStoreName, usedApplet?.frameworkVersion ?: "", appId)
            deleteRecursively(appDir.absolutePath)
            appletStore.remove(appId)
            usedAppletStore.removeById(appId)
            application.applicationContext.apply {
                getSharedPreferences("CookiePersistence_${appId}", Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .commit()
                getSharedPreferences("CookiePersistenceNames", Context.MODE_PRIVATE).apply {
                    val s = getString("names", "")!!
                    // Entries in the names list end with a space. For example, removing "a" from
                    // "a b " leaves "b ". The names list is rewritten only when the entry is
                    // found.
                    if (s.contains("$appId ")) {
                        edit()
                            .putString("names", s.replace("$appId ", ""))
                            .commit()
                    }
                }
            }
        }
    }

    /**
     * Signs and sends the search text the same way the QR lookup does and maps errors to the same
     * codes: -1 for no store, -2 for transport failure, 404, or the HTTP code with the parsed
     * error.
     */
    fun searchApplets(searchAppletRequest: SearchAppletRequest, callback: FinCallback<SearchAppletResponse>) {
        val fStore = finStores.findStore(searchAppletRequest.apiServer)
        if (fStore == null) {
            callback.onError(
                -1, replaceAppletName(
                    application.getString(R.string.fin_applet_applet_api_server_mismatched_message),
                    finAppConfig.appletText
                )
            )
            return
        }

        val api = getSecondaryService()
        val config = (fStore as StoreImpl).storeConfig
        val json = gSon.toJson(config)
        val searchText = searchAppletRequest.text
        val timestamp = System.currentTimeMillis() / 1000
        val uuid = UUID.randomUUID().toString()
        val signature = computeSign(
            finAppStoreConfigJson = json, "searchText=$searchText", "timestamp=$timestamp", "uuid=$uuid"
        )

        api.searchApplet(json, searchText, timestamp, uuid, signature)
            .enqueue(object : ApiCallback<ApiResponse<SearchAppletResponse>> {
                override fun onFailure(call: ApiCall<ApiResponse<SearchAppletResponse>>, t: Throwable) {
                    callback.onError(-2, t.localizedMessage)
                }

                override fun onResponse(call: ApiCall<ApiResponse<SearchAppletResponse>>, response: HttpResponse<ApiResponse<SearchAppletResponse>>) {
                    if (response.isSuccessful()) {
                        val data = response.body()!!.data
                        callback.onSuccess(data)
                    } else {
                        val statusCode = response.code()
                        val json2 = response.errorBody()?.string()
                        if (statusCode == 404) {
                            callback.onError(statusCode, application.getString(R.string.fin_applet_the_server_does_not_support_the_API))
                        } else {
                            val error = getResponseError(json2)?.error ?: ""
                            callback.onError(statusCode, error)
                        }
                    }
                }
            })
    }

    /**
     * The convenience overloads all end at the private startApp. Those without an apiServer use
     * the default store.
     */
    fun startApp(
        context: Context,
        appId: String,
        sequence: Int? = null
    ) {
        startApp(context, appId, sequence, null as Map<String, String>?)
    }

    fun startApp(
        context: Context,
        appId: String,
        sequence: Int? = null,
        extra: Map<String, String>?
    ) {
        // The launch type comes only from the sequence. When the sequence check holds, the launch
        // is treated as release, otherwise as review, and the type goes with the request into the
        // store.
        val appType = if (sequence.isNullOrLessThan(0)) "release" else "review"
        // A null and an empty extra map behave the same. Otherwise only the "path", "query" and
        // "scene" keys are read into StartParams, and missing keys become nulls.
        if (extra == null || extra.isEmpty()) {
            startApp(context, finStores.getDefaultStore(), appId, sequence, appType, null, null, null)
        } else {
            startApp(
                context,
                finStores.getDefaultStore(),
                appId,
                sequence,
                appType,
                FinAppInfo.StartParams(
                    extra["path"],
                    extra["query"],
                    extra["scene"]
                ),
                null,
                null
            )
        }
    }

    fun startApp(
        context: Context,
        appId: String,
        sequence: Int? = null,
        startParams: FinAppInfo.StartParams?,
        referrerInfo: String? = null
    ) {
        val appType = if (sequence.isNullOrLessThan(0)) "release" else "review"
        startApp(context, finStores.getDefaultStore(), appId, sequence, appType, startParams, referrerInfo, null)
    }

    fun startApp(
        context: Context,
        apiServer: String,
        appId: String,
        sequence: Int? = null,
        startParams: FinAppInfo.StartParams?,
        referrerInfo: String? = null
    ) {
        val appType = if (sequence.isNullOrLessThan(0)) "release" else "review"
        startApp(context, apiServer, appId, sequence, appType, startParams, referrerInfo, null)
    }

    /**
     * Explicit-server entry point. When no store matches apiServer, it reports the mismatch
     * through the full failure path, with sequence -1 when none was given.
     */
    fun startApp(
        context: Context,
        apiServer: String,
        appId: String,
        sequence: Int?,
        appType: String,
        startParams: FinAppInfo.StartParams?,
        referrerInfo: String?,
        runtimeServer: String?
    ) {
        val fStore = finStores.findStore(apiServer)
        if (fStore == null) {
            doOnAppletStartFail(
                context, appId, sequence.orDefault(-1), appType,
                apiServer, R.string.fin_applet_applet_api_server_mismatched_message
            )
            return
        }
        startApp(
            context,
            fStore,
            appId,
            sequence,
            appType,
            startParams,
            referrerInfo,
            runtimeServer
        )
    }

    /**
     * The order of these steps matters. The pre-check runs before the debounce, so a launch
     * rejected for SDK level or license does not hold the two-second slot. A debounced call
     * returns silently, with no failure shown.
     */
    private fun startApp(
        context: Context,
        fStore: AppStore,
        appId: String,
        sequence: Int?,
        appType: String,
        startParams: FinAppInfo.StartParams?,
        referrerInfo: String?,
        runtimeServer: String?
    ) {
        FinAppTrace.trace(appId, "start")
        if (!checkBeforeStartApp(context, appId, sequence, appType, fStore)) {
            return
        }
        if (!checkStartAppInterval(appId)) {
            return
        }

        (fStore as StoreImpl).startApplet(
            context, appId, appType, sequence, startParams, referrerInfo, runtimeServer
        )
    }

    /**
     * Launches from an encrypted info string. The string is checked, decrypted, parsed into
     * StartAppletDecryptInfo and type-checked before any store is used. Each step that fails
     * reports a distinct message with an empty id and sequence -1.
     */
    fun startApplet(
        context: Context,
        startAppletDecryptRequest: StartAppletDecryptRequest,
        fromManager: Boolean = false,
        targetAppId: String = ""
    ) {
        FinAppTrace.d(TAG, "startApplet startAppletDecryptRequest : $startAppletDecryptRequest")

        if (!checkBeforeStartApp(context, "", null, null, null)) {
            return
        }

        if (startAppletDecryptRequest.info.length < 1) {
            doOnAppletStartFail(context, "", -1, "", "", R.string.fin_applet_app_info_is_empty)
            return
        }

        // The license service of the SDK core decrypts the content, taking the encrypted string
        // and its length. A null or blank result is treated as a decryption failure just below.
        val decryptInfo : String? =
            FinoChatSDKCoreClient.getInstance().finoLicenseService().decodeAESContent(
                startAppletDecryptRequest.info,
                startAppletDecryptRequest.info.length
            )
        FinAppTrace.d(TAG, "startApplet decryptInfo : $decryptInfo")
        if (decryptInfo.isNullOrBlank()) {
            doOnAppletStartFail(
                context,
                "",
                -1,
                "",
                "",
                R.string.fin_applet_decrypt_app_info_is_empty
            )
            return
        }

        val info: StartAppletDecryptInfo? = try {
            gSon.fromJson<StartAppletDecryptInfo>(decryptInfo, StartAppletDecryptInfo::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (info == null) {
            doOnAppletStartFail(context, "", -1, "", "", R.string.fin_applet_app_data_error)
            return
        }

        val startType = info.type
        if (startType.isNullOrBlank()) {
            doOnAppletStartFail(context,  "", -1, "", "", R.string.fin_applet_app_type_is_missing)
            return
        }

        // Only these five launch types are accepted. Any other value stops the launch with the
        // invalid-type message before a store is looked up.
        if (startType != "trial" && startType != "temporary" && startType != "review" &&
            startType != "release" && startType != "development") {
            doOnAppletStartFail(context,  "", -1, "", "", R.string.fin_applet_app_type_is_invalid)
            return
        }

        val apiServer = info.apiServer ?: ""

        // The store is resolved before the branch, but a null store is checked only inside each
        // branch, after the id checks, so each type reports its own error.
        val fStore = finStores.findStore(apiServer)
        // A launch from the manager always marks the info. targetAppId fills in the id only when
        // the decrypted info has none, so a decrypted appId takes precedence.
        if (fromManager) {
            info.isFromManager = fromManager
            if (targetAppId.isNotEmpty() && info.appId.isNullOrEmpty()) {
                info.appId = targetAppId
            }
        }

        val appId = info.appId ?: ""

        // Each type is debounced by a different key: trial, development and temporary launches by
        // codeId, review and release launches by appId. Every branch passes the original encrypted
        // string as mopQrCodeSign before handing off to the store.
        when (startType) {
            "trial" -> {
                val tInfo = info
                val codeId = info.codeId ?: ""
                if (!checkStartAppInterval(codeId)) {
                    return
                }
                if (codeId.isBlank()) {
                    doOnTrailAppletStartFail(
                        context,
                        R.string.fin_applet_loading_failed_tip_without_message,
                        R.string.fin_applet_code_id_is_invalid
                    )
                    return
                }
                if (fStore == null) {
                    doOnTrailAppletStartFail(
                        context,
                        R.string.fin_applet_applet_api_server_mismatched_title,
                        R.string.fin_applet_applet_api_server_mismatched_message
                    )
                    return
                }
                tInfo.mopQrCodeSign = startAppletDecryptRequest.info
                fStore.startAppletFromDecryptInfo(context, info, null)
            }
            "development", "temporary" -> {
                val codeId = info.codeId ?: ""
                if (!checkStartAppInterval(codeId)) {
                    return
                }
                if (codeId.isBlank()) {
                    doOnAppletStartFail(
                        context,
                        appId,
                        -1,
                        startType,
                        apiServer,
                        R.string.fin_applet_code_id_is_invalid
                    )
                    return
                }
                if (fStore == null) {
                    doOnAppletStartFail(
                        context,
                        appId,
                        -1,
                        startType,
                        apiServer,
                        R.string.fin_applet_applet_api_server_mismatched_message
                    )
                    return
                }
                info.mopQrCodeSign = startAppletDecryptRequest.info
                fStore.startAppletFromDecryptInfo(context, info, null)
            }
            "review", "release" -> {
                if (!checkStartAppInterval(appId)) {
                    return
                }
                if (appId.isBlank()) {
                    doOnAppletStartFail(
                        context,
                        appId,
                        -1,
                        startType,
                        apiServer,
                        R.string.fin_applet_app_id_is_invalid
                    )
                    return
                }
                if (fStore == null) {
                    doOnAppletStartFail(
                        context,
                        appId,
                        -1,
                        startType,
                        apiServer,
                        R.string.fin_applet_applet_api_server_mismatched_message
                    )
                    return
                }
                info.mopQrCodeSign = startAppletDecryptRequest.info
                fStore.startAppletFromDecryptInfo(context, info, null)
            }
        }
    }

    /**
     * Launches a package bundled in assets without contacting a store. It runs only the pre-check,
     * with no debounce. The info is forced to temporary type with version "0.0.0", and a store
     * config built from finAppConfig replaces any existing one. The router is told the package is
     * already downloaded and is sent success at once, with the info as JSON.
     */
    fun startAppletInAssets(context: Context, appInfo: FinAppInfo) {
        if (!checkBeforeStartApp(context, appInfo.appId, appInfo.sequence, "temporary", null)) {
            return
        }

        appInfo.also {
            it.appType = "temporary"
            it.appPath = ""
            it.appVersion = "0.0.0"
            it.frameworkVersion = "0.0.0"
            it.md5 = "localAssetsApplets"
            it.finStoreConfig = FinStoreConfig(
                finAppConfig.sdkKey,
                finAppConfig.sdkSecret,
                "localAssetsApplets",
                "localAssetsApplets",
                finAppConfig.apiPrefix,
                finAppConfig.sdkFingerprint,
                "MD5"
            )
        }

        FinAppAidlRouter.startApplet(context, appInfo, hasDownloadedApplet = true, isOpenNewVersionApp = true)
        FinAppAidlRouter.notifyAppletInfoSuccessById(
            appInfo.appId, gSon.toJson(appInfo), hasDownloadedApplet = true, hasNewVersion = false
        )
    }

    /**
     * Launches a trial applet from an already-resolved FinAppInfo. It skips the license pre-check
     * and debounce and relies on the store's validateStartRequest, which reports a blank codeId
     * with the invalid-code message.
     */
    fun startTrialAppDirectly(context: Context, finAppInfo: FinAppInfo) {
        val apiServer = finAppInfo.finStoreConfig.apiServer
        val fStore = finStores.findStore(apiServer)
        if (fStore == null) {
            doOnAppletStartFail(
                context,
                finAppInfo.appId ?: "",
                finAppInfo.sequence.orDefault(-1),
                "trial",
                apiServer,
                R.string.fin_applet_applet_api_server_mismatched_message
            )
            return
        }

        val fStoreImpl = fStore as StoreImpl
        val appId = finAppInfo.appId ?: ""
        val codeId = finAppInfo.codeId ?: ""
        val sequence = finAppInfo.sequence.orDefault(-1)

        FinAppTrace.trace(appId, "start")
        if (!fStoreImpl.validateStartRequest(context, appId, codeId, sequence, "trial", R.string.fin_applet_code_id_is_invalid)) {
            return
        }

        FinAppTrace.trace(appId, "launch")
        // The applet page is started before the network check, so the offline case has a page to
        // report to. The store handler posts the network error 300 ms later.
        FinAppAidlRouter.startApplet(context, finAppInfo, hasDownloadedApplet = false, isOpenNewVersionApp = false)

        // 未连接网络
        if (!isNetworkAvailable(context)) {
            fStoreImpl.handler.postDelayed(NetworkErrorNotifier(fStoreImpl, appId, context), 300)
            return
        }

        // Copies the launch info into a FinApplet so the framework fetch and the launch action
        // work from the stored-record shape. Null id, type and group are passed to getFramework as
        // "".
        val appletInfo = FinApplet().also {
            it.id = finAppInfo.appId
            it.codeId = finAppInfo.codeId
            it.name = finAppInfo.appTitle
            it.appletType = finAppInfo.appType
            it.developer = finAppInfo.userId
            it.icon = finAppInfo.appAvatar
            it.description = finAppInfo.appDescription
            it.thumbnail = finAppInfo.appThumbnail
            it.version = finAppInfo.appVersion
            it.versionDescription = finAppInfo.appVersionDescription
            it.sequence = finAppInfo.sequence
            it.inGrayRelease = finAppInfo.isGrayVersion
            it.groupId = finAppInfo.groupId
            it.groupName = finAppInfo.groupName
            it.info = finAppInfo.info
            it.frameworkVersion = finAppInfo.frameworkVersion
            it.url = finAppInfo.url
            it.createdBy = finAppInfo.createdBy
            it.createdTime = finAppInfo.createdTime
            it.fileMd5 = finAppInfo.md5
            it.packages = finAppInfo.packages
        }
        FinAppTrace.trace(appId, "download")
        fStoreImpl.frameworkManager.getFramework(
            appletInfo.id ?: "",
            appletInfo.appletType ?: "",
            appletInfo.groupId ?: "",
            AppLaunchAction(fStoreImpl, finAppInfo, appletInfo, appId),
            AppCloseAction(fStoreImpl, appId)
        )
        // The common report is sent right after the framework request is issued, without waiting
        // for the launch or close action to run.
        fStoreImpl.commonReporter.reportCommonInfo()
    }

}
