/*
 * Runs the applet store side of launching applets. The start entry points check the license, the
 * domain and the id, then either launch a release applet straight from its stored copy or ask the
 * store server for applet info, fetch the matching framework and package, save release applets and
 * report each result through FinAppAidlRouter. Requests go out signed, in plain or encrypted form
 * as storeConfig.encryptServerData chooses, and encrypted answers are only used when the uuid
 * inside them matches the request. A Wi-Fi-only batch check, throttled by a persisted timestamp,
 * downloads newer gray-release versions of used applets in the background. Domain certificates are
 * fetched and stored per applet group, then pushed decoded to the applet process, and callback
 * classes share Ref objects so an id or URL written in one step is seen by the next.
 */
package app.store.update

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import app.store.AppletStore
import app.store.DomainCrtStore
import app.store.StoreRegistry
import app.device.imei.DeviceInfo2
import app.device.imei.LicenseChecker
import app.callback.FrameworkManager
import app.gray.GrayVersionManager
import app.report.privatereport.CommonReporter
import app.report.privatereport.PrivateReporter
import app.download.AppletDownloader
import app.task.PersistentCache
import app.task.mainHandler
import app.util.computeSign
import app.util.deleteFileAndEmptyParents
import app.util.getAppDirByName
import app.util.getFileMd5
import app.util.getNetworkType
import app.util.getSecondaryService
import app.util.isNetworkAvailable
import app.util.isNullOrLessThan
import app.util.orDefault
import app.util.replaceAppletName
import app.util.toastOnUiThread
import app.util.valueOrDefault
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.store.FinAppletTypeInfoActivity
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppletInfoReq
import com.syvonix.lib.applet.rest.model.AppletInfoReqExt
import com.syvonix.lib.applet.rest.model.AppletInfoVersionReq
import com.syvonix.lib.applet.rest.model.DomainCrtListResp
import com.syvonix.lib.applet.rest.model.DomainCrtReq
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.Exp
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchReq
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchReqListItem
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchResp
import com.syvonix.lib.applet.rest.model.GrayAppletVersionReq
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.ValidateDomainCrtValue
import com.syvonix.lib.applet.rest.model.getResponseError
import app.task.MD5Utils
import app.aidl.router.FinAppAidlRouter
import app.aidl.router.FinAppProcessPool
import retrofit2.Call as ApiCall
import retrofit2.Callback as ApiCallback
import retrofit2.Response as HttpResponse
import java.io.File
import java.io.FileFilter
import java.io.FilenameFilter
import java.net.SocketTimeoutException
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.reflect.KFunction1

private const val TAG = "FinStoreImpl"

/**
 * Minimum gap, in milliseconds, between two silent update checks: 86,400,000 ms is 24 hours, so a
 * check 23 hours after the last stamp returns early while one 25 hours after it goes ahead.
 */
private const val COMPARE_INTERVAL_UPDATE_TIME_PERIOD = 86400000L

/**
 * 商店的实现
 */
internal class StoreImpl(
    private val application: Application,
    internal val appConfig: FinAppConfig,
    internal val storeConfig: FinStoreConfig
) : AppStore {

    /**
     * Created lazily but forced during construction by the init block, which registers it; it is
     * given this store instance.
     */
    private val privateReporter by lazy { PrivateReporter(application, appConfig, this) }

    override val commonReporter: CommonReporter by lazy { CommonReporter(application, appConfig, this) }

    override val finAppDownloader: AppletDownloader by lazy { AppletDownloader(application, appConfig, storeConfig) }

    override val frameworkManager: FrameworkManager by lazy { FrameworkManager(application, appConfig, storeConfig) }

    /**
     * Also forced in init, where checkLicense runs once per store instance; validateStartRequest
     * later asks it whether the domain is allowed.
     */
    override val licenseConfigManager: LicenseChecker by lazy { LicenseChecker(application, storeConfig) }

    /**
     * Read only by the gray-version requests in requestAppletInfo, so the device id is looked up
     * or created on the first such request rather than at construction.
     */
    private val deviceId by lazy { DeviceInfo2(application).getOrCreateDeviceId() }

    // 按apiServer持久化的上次静默检查更新时间
    private var lastIntervalCheckForUpdatesTime: Long by PersistentCache(
        application, storeConfig.apiServer + "_lastIntervalCheckForUpdatesTime", 0L
    )

    /**
     * Taken from StoreRegistry once, when the store is built; every save and load of downloaded
     * applets in this class goes through this one instance.
     */
    private val appletStore: AppletStore = StoreRegistry.appletStore

    /**
     * Unlike appletStore this is a function reference, so StoreRegistry is asked for a certificate
     * store on every call; inside this class the key passed is an applet's groupId, so
     * certificates are kept per group.
     */
    private val domainCrtStoreProvider: KFunction1<String, DomainCrtStore> =
        StoreRegistry::getDomainCrtStore

    /**
     * Built on first use by MainHandlerProvider as a Handler on the main looper; in this class
     * only the offline-failure posts in the start methods use it, while startApplet posts through
     * the separate mainHandler.
     */
    override val handler: Handler by lazy(MainHandlerProvider)

    /**
     * Runs after the property initializers; touching licenseConfigManager and privateReporter here
     * forces both lazy values, so the license is checked before the reporter is registered.
     */
    init {
        licenseConfigManager.checkLicense()
        privateReporter.registerReporter()
    }

    /**
     * True only when getNetworkType returns exactly "wifi"; any other type, including an unknown
     * one, counts as not Wi-Fi.
     */
    private fun isWifi(context: Context): Boolean {
        return getNetworkType(context) == "wifi"
    }

    /**
     * 内置小程序静默更新入口
     */
    @SuppressLint("StaticFieldLeak")
    override fun intervalCheckForUpdates() {
        // Leaves without touching the timestamp, so the next call on Wi-Fi tries again.
        if (!isWifi(application)) {
            FinAppTrace.d(TAG, "intervalCheckForUpdates current network is not WiFi")
            return
        }
        // A stored time of 0 means no batch has been converted yet, so the first check goes ahead.
        // In this class the timestamp is only written in ConvertTask.onPostExecute, so failed or
        // rejected requests leave it unchanged and the next call retries.
        if (lastIntervalCheckForUpdatesTime > 0L) {
            val timeSpace = System.currentTimeMillis() - lastIntervalCheckForUpdatesTime
            if (timeSpace < COMPARE_INTERVAL_UPDATE_TIME_PERIOD) {
                FinAppTrace.d(TAG, "intervalCheckForUpdates : $timeSpace")
                return
            }
        }
        val apiServer = storeConfig.apiServer
        // Only applets whose apiUrl equals this store's server are checked, capped at
        // appletIntervalUpdateLimit; with a limit of 5 and 8 matching applets, the first 5 in the
        // order getUsedApplets returns are sent.
        val usedApplets = FinAppClient.appletApiManager.getUsedApplets()
            .filter { it.apiUrl == apiServer }
            .take(appConfig.appletIntervalUpdateLimit)
        if (usedApplets.isEmpty()) {
            FinAppTrace.d(TAG, "intervalCheckForUpdates usedApplets is empty")
            return
        }

        // One handler serves both branches; its apiServer is given to every applet the batch
        // converts.
        val grayVersionHandler = GrayVersionHandler(apiServer)
        // Only the encrypted branch sends this uuid; the decrypted answer must carry the same
        // value before its data is used.
        val uuid = UUID.randomUUID().toString()

        if (storeConfig.encryptServerData) {
            val apiService = getSecondaryService()
            val finStoreConfigJson = gSon.toJson(storeConfig)
            // Each entry pairs an applet id with the gray-version configs GrayVersionManager holds
            // for it.
            val grayAppletVersionBatchReqListItems = usedApplets.map { applet ->
                GrayAppletVersionBatchReqListItem(
                    applet.id, GrayVersionManager.getGrayVersionConfigs(applet.id)
                )
            }
            val confuseInfo = Exp()
            val grayAppletVersionBatchReq = GrayAppletVersionBatchReq(
                grayAppletVersionBatchReqListItems, confuseInfo
            )
            grayAppletVersionBatchReq.uuid = uuid
            // Signed only after the uuid is assigned; the plain branch below uses generateSign and
            // sets no uuid.
            grayAppletVersionBatchReq.generateSignV2(storeConfig.sdkSecret, storeConfig.cryptType)
            apiService.getGrayAppletVersionBatchEncrypted(
                finStoreConfigJson, grayAppletVersionBatchReq
            ).enqueue(object : ApiCallback<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>> {

                // Failures are only logged; the throttle timestamp stays as it was.
                override fun onFailure(
                    call: ApiCall<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>, t: Throwable
                ) {
                    FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")
                    FinAppTrace.e(TAG, t.localizedMessage)
                }

                override fun onResponse(
                    call: ApiCall<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>,
                    response: HttpResponse<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>
                ) {
                    if (response.isSuccessful) {
                        val body = response.body() as ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>
                        // Decrypted with sdkSecret; the result is checked for the request uuid
                        // before its data reaches the handler.
                        val decryptInfo = body.data!!.decryptInfo(
                            storeConfig.sdkSecret, GrayAppletVersionBatchResp::class.java
                        )
                        // A uuid mismatch drops the whole batch with a log entry only, so nothing
                        // is downloaded and the throttle timestamp is not updated.
                        if (decryptInfo.uuid == uuid) {
                            grayVersionHandler.startConversion(decryptInfo.data as GrayAppletVersionBatchResp)
                        } else {
                            FinAppTrace.e(TAG, "intervalCheckForUpdates，uuid校验失败")
                        }
                    } else {
                        FinAppTrace.d("RestUtil", "response is not successful:$response")
                        val errorBody = response.errorBody()?.string()
                        val error = errorBody.getResponseError()
                        var errorMsg = error?.error
                        // Uses the parsed error message when there is one, otherwise the raw error
                        // body text.
                        if (errorMsg.isNullOrBlank()) {
                            errorMsg = errorBody
                        }
                        FinAppTrace.e(TAG, Throwable(errorMsg).localizedMessage)
                    }
                }
            })
        } else {
            val apiService = getSecondaryService()
            val finStoreConfigJson = gSon.toJson(storeConfig)
            val grayAppletVersionBatchReqListItems = usedApplets.map { applet ->
                GrayAppletVersionBatchReqListItem(
                    applet.id, GrayVersionManager.getGrayVersionConfigs(applet.id)
                )
            }
            val confuseInfo = Exp()
            val grayAppletVersionBatchReq = GrayAppletVersionBatchReq(
                grayAppletVersionBatchReqListItems, confuseInfo
            )
            grayAppletVersionBatchReq.generateSign(storeConfig.sdkSecret, storeConfig.cryptType)
            // Plain answers go through GrayVersionCallback, which passes the data to the same
            // handler without any uuid check.
            apiService.getGrayAppletVersionBatch(finStoreConfigJson, grayAppletVersionBatchReq)
                .enqueue(GrayVersionCallback(grayVersionHandler))
        }
    }

    /**
     * Entry for release and review starts: after validation, a release applet with a usable stored
     * copy launches at once from that copy, and every other case goes to startAppletWithInfo for a
     * store fetch; the common report runs after either path but not after a failed check.
     */
    override fun startApplet(
        context: Context,
        appId: String,
        appType: String,
        lastAppletSequence: Int?,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String?,
        cryptInfo: String?
    ) {
        FinAppTrace.trace(appId, "start")
        // appId is also passed as the codeId, so the third check rejects a blank appId with the
        // app-id-invalid message; on any failed check nothing is started and nothing is reported.
        if (!validateStartRequest(
                context,
                appId,
                appId,
                lastAppletSequence.orDefault(-1),
                appType,
                R.string.fin_applet_app_id_is_invalid
            )
        ) return
        // Only release applets may start from local storage; every other type is fetched from the
        // server first.
        if (appType == "release") {
            // Null when nothing usable is stored, as decided by the path, file and
            // framework-version tests in findDownloadedApplet.
            val applet = findDownloadedApplet(appId, appType)
            if (applet == null) {
                FinAppTrace.d(TAG, "Downloaded applet : null")
                startAppletWithInfo(
                    context,
                    appId,
                    appType,
                    lastAppletSequence,
                    startParams,
                    fromAppId,
                    cryptInfo
                )
            } else {
                val packages = applet.packages
                // Only the log line differs: without packages the archive is logged as the zip
                // named after the applet id.
                if (packages.isNullOrEmpty()) {
                    FinAppTrace.d(
                        TAG,
                        "Downloaded applet : ${applet.id}/${applet.appletType}/${applet.version}/${applet.fileMd5}/${applet.id}.zip"
                    )
                } else {
                    FinAppTrace.d(
                        TAG,
                        "Downloaded applet : ${applet.id}/${applet.appletType}/${applet.version}/${applet.fileMd5}/$packages"
                    )
                }
                // Built before the launch and handed to the delayed task together with the stored
                // applet.
                val updateCallback = AppletFieldCopier(this, applet)
                // All launch data comes from the stored record; only startParams, fromAppId and
                // cryptInfo come from the caller, plus this store's config.
                val finAppInfo = FinAppInfo().apply {
                    this.appId = applet.id
                    this.codeId = applet.codeId
                    this.appType = applet.appletType
                    this.userId = applet.developer
                    this.appPath = applet.path
                    this.appAvatar = applet.icon
                    this.appDescription = applet.description
                    this.appTitle = applet.name
                    this.appThumbnail = applet.thumbnail
                    this.appVersion = applet.version
                    this.appVersionDescription = applet.versionDescription
                    this.sequence = applet.sequence
                    this.isGrayVersion = applet.inGrayRelease
                    this.groupId = applet.groupId
                    this.groupName = applet.groupName
                    this.startParams = startParams
                    this.info = applet.info
                    this.fromAppId = fromAppId
                    this.finStoreConfig = storeConfig
                    this.frameworkVersion = applet.frameworkVersion
                    this.createdBy = applet.createdBy
                    this.createdTime = applet.createdTime
                    this.md5 = applet.fileMd5
                    this.packages = applet.packages
                    this.cryptInfo = cryptInfo
                }
                FinAppTrace.trace(appId, "launch")
                // The applet is started before any cleanup and before its info is sent, with the
                // flag pair (true, false), while the fetch path in startAppletWithInfo uses
                // (false, true).
                FinAppAidlRouter.startApplet(context, finAppInfo, true, false)
                // Removes stored archive files that do not belong to this applet's current version
                // and md5; when listOldArchiveFiles returns null nothing is deleted.
                deleteFiles(listOldArchiveFiles(applet))
                // isDownload is true here, the only place in this class that sends applet info
                // with true; the fetch callbacks send false.
                sendAppletInfo(appId, finAppInfo, true, false)
                // Runs AppStartTask 500 ms later on mainHandler, after the launch, the cleanup and
                // the info message have been issued.
                mainHandler.postDelayed(
                    AppStartTask(this, appId, finAppInfo, lastAppletSequence, applet, updateCallback, context),
                    500L
                )
            }
        } else {
            startAppletWithInfo(
                context, appId, appType, lastAppletSequence, startParams, fromAppId, cryptInfo
            )
        }
        // 上报通用信息
        commonReporter.reportCommonInfo()
    }

    /**
     * Saves and records usage only for release applets; for any other appletType, including null,
     * it returns without touching either store.
     */
    internal fun saveReleaseApplet(applet: FinApplet) {
        if (applet.appletType != "release") {
            return
        }
        appletStore.save(applet)
        StoreRegistry.usedAppletStore.recordUsage(applet)
    }

    /**
     * Sends nothing when the group already has no certificates; otherwise it clears the store and
     * then syncs, so the applet process is told about the emptied store.
     */
    internal fun clearDomainCrts(appId: String) {
        val domainCrts = domainCrtStoreProvider(appId).loadAll()
        FinAppTrace.d(TAG, "clearDomainCrts $domainCrts")
        if (!domainCrts.isNullOrEmpty()) {
            domainCrtStoreProvider(appId).clear()
            syncDomainCrts(appId)
        }
    }

    /**
     * A null or empty list does nothing; each file is removed with deleteFileAndEmptyParents.
     */
    private fun deleteFiles(deleteFiles: List<File>?) {
        if (!deleteFiles.isNullOrEmpty()) {
            deleteFiles.forEach {
                it.deleteFileAndEmptyParents()
            }
        }
    }

    internal fun getDomainCrts(appId: String) {
        // Sends the server a digest of what is stored: each domain, with null taken as "", maps to
        // the MD5 of its certificate text and its expired flag. Two rows with the same domain
        // collapse into one entry, the later one winning, and a null loadAll sends a null map.
        val domainCrts = domainCrtStoreProvider(appId).loadAll()?.associate { crt ->
            (crt.domain ?: "") to ValidateDomainCrtValue(MD5Utils.getMD5String(crt.crt ?: ""), crt.expired)
        }
        FinAppTrace.d(TAG, "getDomainCrts \r\n $domainCrts")
        val apiService = getSecondaryService()
        val finStoreConfigJson = gSon.toJson(storeConfig)
        val domainCrtReq = DomainCrtReq(appId, domainCrts)
        // Signed after the digest map is in the request.
        domainCrtReq.generateSign(storeConfig.sdkSecret, storeConfig.cryptType)
        apiService.getDomainCrts(finStoreConfigJson, domainCrtReq).enqueue(object : ApiCallback<ApiResponse<String>> {

            override fun onFailure(call: ApiCall<ApiResponse<String>>, t: Throwable) {
                FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")
                FinAppTrace.e(TAG, "getDomainCrts ${t.localizedMessage}")
            }

            override fun onResponse(call: ApiCall<ApiResponse<String>>, response: HttpResponse<ApiResponse<String>>) {
                if (response.isSuccessful) {
                    val body = response.body() as ApiResponse<String>
                    FinAppTrace.d(TAG, "getDomainCrts \r\n $body")
                    // A null or blank data string means there is nothing to change, so stored
                    // certificates are kept and nothing is synced.
                    val data = body.data ?: ""
                    if (data.isBlank()) {
                        return
                    }
                    val length = data.length
                    val licenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
                    // Tries the SMx decoder first and falls back to decodeKey when that gives null
                    // or blank; if both fail the answer is dropped.
                    var decoded = licenseService.decodeKeyBySMx(data, length)
                    if (decoded.isNullOrBlank()) {
                        decoded = licenseService.decodeKey(data, length)
                    }
                    if (decoded.isNullOrBlank()) {
                        return
                    }
                    // Unparseable JSON is printed and treated as no answer, leaving the store
                    // unchanged.
                    val domainCrtListResp = try {
                        gSon.fromJson(decoded, DomainCrtListResp::class.java)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                    if (domainCrtListResp != null) {
                        // Null fields become "" and false; a null crt therefore becomes "" and
                        // takes the removal branch below.
                        val newDomainCrts = domainCrtListResp.domains?.map { resp ->
                            DomainCrt(appId, resp.domain ?: "", resp.crt ?: "", resp.expired ?: false)
                        }
                        // Each returned domain is handled in turn: a blank certificate removes
                        // that domain's row and any other value is upserted. Domains the server
                        // does not list are left in place.
                        newDomainCrts?.forEach { domainCrt ->
                            if (domainCrt.crt.isNullOrBlank()) {
                                // 证书为空时删除该域名的证书
                                domainCrtStoreProvider(appId).removeById(domainCrt.domain)
                                // Skips to the next domain; it does not end the loop.
                                return@forEach
                            }
                            domainCrtStoreProvider(appId).upsert(domainCrt)
                        }
                        // Runs after all changes, and also when the list is null or empty, so the
                        // applet process gets the current store after every parsed answer.
                        syncDomainCrts(appId)
                    }
                } else {
                    FinAppTrace.d("RestUtil", "response is not successful:$response")
                    val errorBody = response.errorBody()?.string()
                    val error = errorBody.getResponseError()
                    var errorMsg = error?.error
                    if (errorMsg.isNullOrBlank()) {
                        errorMsg = errorBody
                    }
                    FinAppTrace.e(TAG, "getDomainCrts ${Throwable(errorMsg).localizedMessage}")
                }
            }
        })
    }

    /**
     * Dispatches a decoded start link by its type; review and release go through startApplet with
     * the link's sign as cryptInfo, and the code-based types go through startAppletByCode or the
     * trial flow, each after its own validation.
     */
    override fun startAppletFromDecryptInfo(
        context: Context, startInfo: StartAppletDecryptInfo, fromAppId: String?
    ) {
        // Missing fields default to "", -1 and "", so a link without a type falls to the
        // invalid-type branch.
        val appId = startInfo.appId ?: ""
        val lastAppletSequence = startInfo.sequence ?: -1
        val type = startInfo.type ?: ""

        // review keeps the link's sequence, while release passes null, which makes startApplet
        // look for a stored copy and otherwise fetch through the gray-version request.
        when (type) {
            "review" ->
                startApplet(
                    context,
                    appId,
                    "review",
                    lastAppletSequence,
                    startInfo.getStartParams(),
                    null,
                    startInfo.mopQrCodeSign
                )

            "release" -> startApplet(
                context,
                appId,
                "release",
                null,
                startInfo.getStartParams(),
                null,
                startInfo.mopQrCodeSign
            )

            "development", "temporary" -> {
                val appId2 = startInfo.appId ?: ""
                val codeId = startInfo.codeId ?: ""
                FinAppTrace.trace(appId2, "start")
                // Validated against codeId, so a blank codeId shows the code-id-invalid message.
                if (!validateStartRequest(
                        context, appId2, codeId,
                        startInfo.sequence.orDefault(-1), type, R.string.fin_applet_code_id_is_invalid
                    )
                ) return
                // Starts under the id built by buildCodeAppId; an empty string is sent when the
                // link has no QR-code sign.
                startAppletByCode(
                    context, appId2, codeId, type, startInfo.mopQrCodeSign ?: "",
                    startInfo.getStartParams(), fromAppId
                )
                // 上报通用信息
                commonReporter.reportCommonInfo()
            }

            "trial" -> if (!startInfo.isFromManager) {
                // Boxed in a Ref so AppInfoFillCallback can change the id after the store answers;
                // unlike startAppletByCode, this branch keeps startInfo.appId as it is instead of
                // joining it with the codeId.
                val appIdRef = Ref.ObjectRef<String>()
                appIdRef.element = startInfo.appId ?: ""
                val codeId = startInfo.codeId ?: ""
                val sequence = startInfo.sequence ?: -1
                FinAppTrace.trace(appIdRef.element, "start")
                if (!validateStartRequest(
                        context, appIdRef.element, codeId,
                        sequence, "trial", R.string.fin_applet_code_id_is_invalid
                    )
                ) return
                // The type info screen is opened before the network check, so it appears even when
                // the dialog below reports no network.
                FinAppletTypeInfoActivity.startWithAppType(context, "trial")
                val appInfo = FinAppInfo().apply {
                    this.appId = appIdRef.element
                    this.codeId = codeId
                    this.fromAppId = fromAppId
                    this.finStoreConfig = storeConfig
                    this.appType = "trial"
                    this.startParams = startInfo.getStartParams()
                    this.cryptInfo = startInfo.mopQrCodeSign
                }
                FinAppTrace.trace(appIdRef.element, "get_info")
                // This branch does not call FinAppAidlRouter.startApplet itself; without a network
                // it shows a dialog through ErrorDialogShower, sends no request and skips the
                // common report.
                val errorDialogShower = ErrorDialogShower(context)
                if (!isNetworkAvailable(context)) {
                    // 没有网络
                    val networkNotConnected = context.getString(R.string.fin_applet_network_is_not_connected)
                    val checkNetworkThenStartApplet = context.getString(R.string.fin_applet_check_network_then_start_applet)
                    errorDialogShower(networkNotConnected, checkNetworkThenStartApplet, true)
                } else {
                    // 请求app版本信息
                    requestAppletVersion(
                        codeId, "trial", startInfo.mopQrCodeSign ?: "", null,
                        AppInfoFillCallback(this, appIdRef, appInfo, codeId, context, errorDialogShower)
                    )
                    // 上报通用信息
                    commonReporter.reportCommonInfo()
                }
            } else {
                // Trial links coming from the manager start the same way as development ones,
                // under the code-based id.
                val appId2 = startInfo.appId ?: ""
                val codeId = startInfo.codeId ?: ""
                FinAppTrace.trace(appId2, "start")
                if (!validateStartRequest(
                        context, appId2, codeId,
                        startInfo.sequence.orDefault(-1), "trial", R.string.fin_applet_code_id_is_invalid
                    )
                ) return
                startAppletByCode(
                    context, appId2, codeId, "trial", startInfo.mopQrCodeSign ?: "",
                    startInfo.getStartParams(), fromAppId
                )

                // 上报通用信息
                commonReporter.reportCommonInfo()
            }
            else -> {
                // The type is never "release" here, so recordStartEvent inside showStartError
                // records nothing and the user only sees the toast.
                showStartError(
                    context,
                    appId,
                    lastAppletSequence,
                    type,
                    R.string.fin_applet_app_type_is_invalid
                )
            }
        }
    }

    /**
     * A null or blank id, appletType, version or fileMd5, or a missing type folder, returns null,
     * which the callers treat as nothing to delete.
     */
    private fun listOldArchiveFiles(applet: FinApplet?): List<File>? {
        if (applet == null) {
            return null
        }
        val appId = applet.id
        if (appId.isNullOrBlank()) {
            return null
        }
        // Creates the applet's archive folder when it is missing, as a side effect of this lookup;
        // if a plain file holds that name the method returns null.
        val appArchiveDir = File(getAppDirByName(application, storeConfig.storeName), appId)
        if (!appArchiveDir.exists()) {
            appArchiveDir.mkdirs()
        }
        if (!appArchiveDir.exists() || !appArchiveDir.isDirectory) {
            return null
        }
        val appletType = applet.appletType
        if (appletType.isNullOrBlank()) {
            return null
        }
        // Picks the children whose name equals appletType exactly, for example only the "release"
        // folder for a release applet.
        val appletTypeDirs = appArchiveDir.listFiles(NameMatchFilter(appletType))
        if (appletTypeDirs == null || appletTypeDirs.isEmpty()) {
            return null
        }
        val version = applet.version
        if (version.isNullOrBlank()) {
            return null
        }
        val fileMd5 = applet.fileMd5
        if (fileMd5.isNullOrBlank()) {
            return null
        }
        val packages = applet.packages
        // Walks every file below the type folder and keeps those PackageZipFilter marks as old.
        // With version "2.0", md5 "ab12" and no packages for applet "x",
        // ".../x/release/2.0/ab12/x.zip" stays off the list while ".../x/release/1.9/cd34/x.zip"
        // is returned.
        val oldFiles = appletTypeDirs.map { file ->
            file.listAllFiles(PackageZipFilter(packages, version, fileMd5, appId))
        }.flatten()
        FinAppTrace.d(TAG, "getOldAppletArchiveFiles ${oldFiles.map { f -> f.absolutePath }}")
        return oldFiles
    }

    internal fun syncDomainCrts(appId: String) {
        val licenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
        val domainCrts = domainCrtStoreProvider(appId).loadAll()?.map { crt ->
            val domainCrt = crt.deepCopy()
            // 只保留域名部分
            domainCrt.domain = (domainCrt.domain ?: "")
                .removePrefix("http://")
                .removePrefix("https://")
                .substringBefore("/")
                .substringBefore(":")
                .substringBefore("：")
            // Stored certificates are decoded as the server data is in getDomainCrts, SMx first
            // and decodeKey when that gives null or blank; a row that decodes to nothing is still
            // sent, with that result as its crt.
            val encodedCrt = domainCrt.crt ?: ""
            val length = encodedCrt.length
            var decodedCrt = licenseService.decodeKeyBySMx(encodedCrt, length)
            if (decodedCrt.isNullOrBlank()) {
                decodedCrt = licenseService.decodeKey(encodedCrt, length)
            }
            domainCrt.crt = decodedCrt
            domainCrt
        } ?: emptyList()
        FinAppTrace.d(TAG, "syncDomainCrts \r\n $domainCrts")
        // Called on every path, so the applet process receives the list even when it is empty.
        FinAppAidlRouter.syncDomainCrts(appId, domainCrts)
    }

    /**
     * Runs three checks in order and stops at the first failure, which is toasted and passed to
     * recordStartEvent; the license check comes first, so an invalid license hides any later
     * problem.
     */
    internal fun validateStartRequest(
        context: Context,
        appId: String,
        codeId: String,
        lastAppletSequence: Int,
        type: String,
        errorResId: Int
    ): Boolean {
        // 检测点1:检测license是否有效
        if (!FinAppClient.checkLicense()) {
            showStartError(
                context, appId, lastAppletSequence, type, R.string.fin_applet_app_key_is_invalid
            )
            return false
        }
        // 检测点2:域名是否合法
        if (!licenseConfigManager.isDomainAllowed()) {
            showStartError(
                context, appId, lastAppletSequence, type, R.string.fin_applet_api_url_is_invalid
            )
            return false
        }
        // 检测点3:appId/codeId是否为空
        if (codeId.isBlank()) {
            // Only codeId is tested; release and review starts pass the appId as codeId, so for
            // them this is the app id check.
            showStartError(
                context, appId, lastAppletSequence.orDefault(-1), type, errorResId
            )
            return false
        }
        return true
    }

    /**
     * Used for starts that need store data: the applet process is started with an info object
     * holding only ids and caller data, and AppletInfoCallback fills in the rest once the store
     * answers.
     */
    internal fun startAppletWithInfo(
        context: Context,
        appId: String,
        appType: String,
        lastAppletSequence: Int?,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String?,
        cryptInfo: String?
    ) {
        val appInfo = FinAppInfo().apply {
            this.appId = appId
            this.appType = appType
            this.fromAppId = fromAppId
            this.finStoreConfig = storeConfig
            this.startParams = startParams
            this.cryptInfo = cryptInfo
        }
        // Started with the flag pair (false, true) before the network check, so the offline
        // failure below is always sent after this start call.
        FinAppAidlRouter.startApplet(context, appInfo, false, true)
        FinAppTrace.trace(appId, "get_info")
        if (!isNetworkAvailable(context)) {
            // Without a network the failure is posted 300 ms later on the main-looper handler,
            // with the applet wording replaced by appConfig.appletText, and no request is made.
            handler.postDelayed({
                val networkNotConnected = context.getString(R.string.fin_applet_network_is_not_connected)
                val checkNetworkThenStartApplet = context.getString(R.string.fin_applet_check_network_then_start_applet)
                FinAppAidlRouter.notifyAppletInfoFailureById(
                    appId,
                    false,
                    networkNotConnected,
                    replaceAppletName(checkNetworkThenStartApplet, appConfig.appletText)
                )
            }, 300L)
            return
        }
        // AppletInfoCallback takes over from here; the type and sequence decide between the
        // review-version and gray-version requests.
        requestAppletInfo(
            appId, appType, lastAppletSequence, null,
            AppletInfoCallback(appInfo, appId, context, lastAppletSequence, appType)
        )
    }

    /**
     * The started applet is keyed by buildCodeAppId, so appId "a1" with codeId "c9" gives "a1_c9";
     * the Ref lets CodeAppletFetchCallback replace that key with the id the store returns.
     */
    internal fun startAppletByCode(
        context: Context,
        appId: String,
        codeId: String,
        appType: String,
        cryptInfo: String,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String?
    ) {
        val appInfo = FinAppInfo()
        val codeAppId = Ref.ObjectRef<String>()
        codeAppId.element = buildCodeAppId(appId, codeId)
        appInfo.apply {
            this.appId = codeAppId.element
            this.codeId = codeId
            this.fromAppId = fromAppId
            this.finStoreConfig = storeConfig
            this.appType = appType
            this.startParams = startParams
            this.cryptInfo = cryptInfo
        }
        FinAppAidlRouter.startApplet(context, appInfo, false, true)
        // The trace uses the plain appId, while the start call and the offline failure use the
        // joined id.
        FinAppTrace.trace(appId, "get_info")
        if (!isNetworkAvailable(context)) {
            handler.postDelayed({
                val networkNotConnected = context.getString(R.string.fin_applet_network_is_not_connected)
                val checkNetworkThenStartApplet = context.getString(R.string.fin_applet_check_network_then_start_applet)
                FinAppAidlRouter.notifyAppletInfoFailureById(
                    codeAppId.element,
                    false,
                    networkNotConnected,
                    replaceAppletName(checkNetworkThenStartApplet, appConfig.appletText)
                )
            }, 300L)
            return
        }
        // Passes "" as traceId, so on success CodeAppletFetchCallback re-keys the process pool in
        // every start made here, and its later traces run under an empty id.
        requestAppletVersion(
            codeId,
            appType,
            cryptInfo,
            null,
            CodeAppletFetchCallback(codeAppId, appInfo, codeAppId.element, "", appType, context)
        )
    }

    /**
     * 删除小程序的旧版本文件
     */
    fun deleteOldArchives(applet: FinApplet?) {
        // Same lookup as in startApplet, with the files logged before deletion; a null applet
        // deletes nothing.
        val oldAppletArchiveFiles = listOldArchiveFiles(applet)
        FinAppTrace.d(TAG, "oldAppletArchiveFile : ${oldAppletArchiveFiles?.map { it.absolutePath }}")
        deleteFiles(oldAppletArchiveFiles)
    }

    /**
     * Returns the stored applet only when it passes these tests. Without packages it needs a
     * non-empty path, a framework version, a path containing "appId/appType" and ending in
     * "appId.zip", and that file on disk: for "x" and "release", ".../x/release/1.0/ab/x.zip"
     * passes if it exists. With packages only the framework version is checked.
     */
    internal fun findDownloadedApplet(appId: String?, appType: String?): FinApplet? {
        if (appId.isNullOrBlank()) {
            return null
        }
        if (appType.isNullOrBlank()) {
            return null
        }
        // The store is keyed by appId alone, so appType only enters through the path test.
        val applet = appletStore.load(appId) ?: return null
        if (applet.packages.isNullOrEmpty()) {
            val path = applet.path
            if (!path.isNullOrEmpty() && applet.frameworkVersion != null) {
                if (!path.contains("$appId/$appType") || !path.endsWith("$appId.zip")) {
                    return null
                }
                if (File(path).exists()) {
                    return applet
                }
            }
            return null
        }
        return if (applet.frameworkVersion == null) null else applet
    }

    /**
     * Asks the store for a code-based applet by codeId; the path string is not sent but joined to
     * apiServer only to report where a failed request went. Both calls in this class pass a null
     * downloadedApplet, so hashcode is null there.
     */
    private fun requestAppletVersion(
        codeId: String,
        appType: String,
        cryptInfo: String,
        downloadedApplet: FinApplet?,
        callback: FinCallback<FinApplet>
    ) {
        val uuid = UUID.randomUUID().toString()
        if (storeConfig.encryptServerData) {
            val apiService = getSecondaryService()
            val finStoreConfigJson = gSon.toJson(storeConfig)
            val hashcode = downloadedApplet?.hashcode
            // The request carries the codeId, an empty list and the user id as its only ext entry.
            val req = AppletInfoReq(
                storeConfig.apiServer,
                codeId,
                emptyList(),
                listOf(AppletInfoReqExt("userId", appConfig.userId)),
                appType
            )
            // Only the encrypted form sets a uuid, which EncryptedStoreAppCallback checks in the
            // decrypted answer.
            req.uuid = uuid
            req.generateSign(storeConfig.sdkSecret, storeConfig.cryptType)
            handleEncryptedAppletResponse(
                codeId, appType, null, downloadedApplet, "runtime/gray-release/app",
                apiService.getAppletInfoEncrypted(finStoreConfigJson, hashcode, cryptInfo, req), callback, uuid
            )
        } else {
            val apiService = getSecondaryService()
            val finStoreConfigJson = gSon.toJson(storeConfig)
            val hashcode = downloadedApplet?.hashcode
            val req = AppletInfoReq(
                storeConfig.apiServer,
                codeId,
                emptyList(),
                listOf(AppletInfoReqExt("userId", appConfig.userId)),
                appType
            )
            req.generateSign(storeConfig.sdkSecret, storeConfig.cryptType)
            handleAppletResponse(
                codeId, appType, null, downloadedApplet, "runtime/gray-release/app",
                apiService.getAppletInfo(finStoreConfigJson, hashcode, cryptInfo, req), callback
            )
        }
    }

    internal fun requestAppletInfo(
        appId: String,
        appType: String,
        lastAppletSequence: Int?,
        downloadedApplet: FinApplet?,
        callback: FinCallback<FinApplet>
    ) {
        val uuid = UUID.randomUUID().toString()
        // Takes the version-specific route only for review applets with a sequence of 1 or more,
        // so sequence 3 gives path "runtime/app/<appId>/3"; a review start with null or 0, and
        // every other type, uses the gray-version request.
        if (appType == "review" && !lastAppletSequence.isNullOrLessThan(1)) {
            if (storeConfig.encryptServerData) {
                val path = "runtime/app/$appId/$lastAppletSequence"
                val apiService = getSecondaryService()
                val finStoreConfigJson = gSon.toJson(storeConfig)
                val req = AppletInfoVersionReq(appId, lastAppletSequence!!, appConfig.userId)
                req.uuid = uuid
                req.generateSign(storeConfig.sdkSecret, storeConfig.cryptType)
                handleEncryptedAppletResponse(
                    appId, appType, lastAppletSequence, downloadedApplet, path,
                    apiService.getAppletInfoByVersionEncrypted(finStoreConfigJson, req), callback, uuid
                )
            } else {
                val path = "runtime/app/$appId/$lastAppletSequence"
                val apiService = getSecondaryService()
                val finStoreConfigJson = gSon.toJson(storeConfig)
                val sequence = lastAppletSequence!!
                // The plain version request has no signed body; a timestamp in seconds and a fresh
                // nonce go into the call instead, and computeSign is given both together with the
                // config JSON.
                val timestamp = System.currentTimeMillis() / 1000
                val nonce = UUID.randomUUID().toString()
                handleAppletResponse(
                    appId, appType, lastAppletSequence, downloadedApplet, path,
                    apiService.getAppletInfoByVersion(
                        finStoreConfigJson, appId, sequence, timestamp, nonce,
                        computeSign(finAppStoreConfigJson = finStoreConfigJson, "timestamp=$timestamp", "uuid=$nonce")
                    ),
                    callback
                )
            }
        } else {
            if (storeConfig.encryptServerData) {
                val apiService = getSecondaryService()
                val finStoreConfigJson = gSon.toJson(storeConfig)
                val hashcode = downloadedApplet?.hashcode
                // Both gray branches send the applet's stored gray-version configs along with the
                // device id and the hashcode of any downloaded copy.
                val grayVersionConfigs = GrayVersionManager.getGrayVersionConfigs(appId)
                val req = GrayAppletVersionReq(appId, grayVersionConfigs, Exp())
                req.uuid = uuid
                req.generateSignV2(storeConfig.sdkSecret, storeConfig.cryptType)
                handleEncryptedAppletResponse(
                    appId, appType, lastAppletSequence, downloadedApplet, "runtime/gray-release/app",
                    apiService.getGrayAppletVersionEncrypted(finStoreConfigJson, deviceId, hashcode, req),
                    callback, uuid
                )
            } else {
                val apiService = getSecondaryService()
                val finStoreConfigJson = gSon.toJson(storeConfig)
                val hashcode = downloadedApplet?.hashcode
                val grayVersionConfigs = GrayVersionManager.getGrayVersionConfigs(appId)
                val req = GrayAppletVersionReq(appId, grayVersionConfigs, Exp())
                req.generateSign(storeConfig.sdkSecret, storeConfig.cryptType)
                handleAppletResponse(
                    appId, appType, lastAppletSequence, downloadedApplet, "runtime/gray-release/app",
                    apiService.getGrayAppletVersion(finStoreConfigJson, deviceId, hashcode, req), callback
                )
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun handleEncryptedAppletResponse(
        appId: String,
        appType: String,
        lastAppletSequence: Int?,
        downloadedApplet: FinApplet?,
        path: String,
        call: ApiCall<ApiResponse<EncryptInfo<FinStoreApp>>>,
        callback: FinCallback<FinApplet>,
        uuid: String
    ) {
        // The URL ref starts as apiServer joined with path and is only replaced by the real
        // request URL after an HTTP error; the result ref starts without a value and holds the
        // error text after a failure.
        val url = Ref.ObjectRef<String>()
        url.element = storeConfig.apiServer + path
        val result = Ref.ObjectRef<String>()
        call.enqueue(
            EncryptedStoreAppCallback(
                uuid, appType, callback, downloadedApplet, url, result, appId, lastAppletSequence
            )
        )
    }

    private fun handleAppletResponse(
        appId: String,
        appType: String,
        lastAppletSequence: Int?,
        downloadedApplet: FinApplet?,
        path: String,
        call: ApiCall<ApiResponse<FinStoreApp>>,
        callback: FinCallback<FinApplet>
    ) {
        // Same setup as handleEncryptedAppletResponse, without the uuid.
        val url = Ref.ObjectRef<String>()
        url.element = storeConfig.apiServer + path
        val result = Ref.ObjectRef<String>()
        call.enqueue(
            StoreAppCallback(appType, downloadedApplet, callback, url, result, appId, lastAppletSequence)
        )
    }

    internal fun sendAppletInfo(
        appId: String,
        finAppInfo: FinAppInfo,
        isDownload: Boolean,
        isVersionExpire: Boolean
    ) {
        val finAppInfoJson = gSon.toJson(finAppInfo)
        FinAppAidlRouter.notifyAppletInfoSuccessById(appId, finAppInfoJson, isDownload, isVersionExpire)
    }

    /**
     * errorCode is the error string from a failed store call, turned by getStartError into a
     * localized title and message.
     */
    internal fun notifyStartError(context: Context, appId: String, hasDownloadedApplet: Boolean, errorCode: String) {
        val error = getStartError(context, errorCode)
        FinAppAidlRouter.notifyAppletInfoFailureById(appId, hasDownloadedApplet, error.title, error.message)
    }

    /**
     * Maps known server error codes to string resources, with the applet wording replaced by
     * appConfig.appletText in some texts. FS_ADMIN_AUTH_ERR and FC_DEV_USERID_NO_MATCH give the
     * same texts, and any code not listed gives the service-exception pair.
     */
    internal fun getStartError(context: Context, errorCode: String): Error {
        val title: String
        val message: String
        when (errorCode) {
            "FS_BIND_NOT_FOUND" -> {
                title = context.getString(R.string.fin_applet_bind_not_found_title)
                message = context.getString(R.string.fin_applet_bind_not_found_message)
            }
            "FC_TRIAL_USERID_NO_MATCH" -> {
                title = context.getString(R.string.fin_applet_trial_user_id_no_match_title)
                message = context.getString(R.string.fin_applet_trial_user_id_no_match_message)
            }
            "FS_ORGAN_STATUS_INVALID" -> {
                title = context.getString(R.string.fin_applet_organ_status_invalid_title)
                message = replaceAppletName(
                    context.getString(R.string.fin_applet_organ_status_invalid_message), appConfig.appletText
                )
            }
            "BASIC_NOT_EXIST" -> {
                title = context.getString(R.string.fin_applet_basic_not_exist_title)
                message = context.getString(R.string.fin_applet_basic_not_exist_message)
            }
            "FS_APP_NOT_ASS_BIND" -> {
                title = replaceAppletName(
                    context.getString(R.string.fin_applet_app_not_ass_bind_title), appConfig.appletText
                )
                message = replaceAppletName(
                    context.getString(R.string.fin_applet_app_not_ass_bind_message), appConfig.appletText
                )
            }
            "FS_NOT_TRIAL_INFO" -> {
                title = context.getString(R.string.fin_applet_not_trial_info_title)
                message = context.getString(R.string.fin_applet_not_trial_info_message)
            }
            "FS_ADMIN_AUTH_ERR" -> {
                title = context.getString(R.string.fin_applet_dev_userid_no_match_title)
                message = context.getString(R.string.fin_applet_dev_userid_no_match_message)
            }
            "FS_APP_ID_NOT_FOUND" -> {
                title = replaceAppletName(
                    context.getString(R.string.fin_applet_app_id_not_found_title), appConfig.appletText
                )
                message = replaceAppletName(
                    context.getString(R.string.fin_applet_app_id_not_found_message), appConfig.appletText
                )
            }
            "FS_QR_CODE_EXPIRED" -> {
                title = context.getString(R.string.fin_applet_qr_code_expired_title)
                message = context.getString(R.string.fin_applet_qr_code_expired_message)
            }
            "FS_COOPERATION_TERMINATED" -> {
                title = context.getString(R.string.fin_applet_cooperation_terminated_title)
                message = replaceAppletName(
                    context.getString(R.string.fin_applet_cooperation_terminated_message), appConfig.appletText
                )
            }
            "FC_DEV_USERID_NO_MATCH" -> {
                title = context.getString(R.string.fin_applet_dev_userid_no_match_title)
                message = context.getString(R.string.fin_applet_dev_userid_no_match_message)
            }
            "FS_APP_PAY_EXPIRE" -> {
                title = replaceAppletName(
                    context.getString(R.string.fin_applet_applet_pay_expire_title), appConfig.appletText
                )
                message = replaceAppletName(
                    context.getString(R.string.fin_applet_applet_pay_expire_message), appConfig.appletText
                )
            }
            "FS_SERVICE_UNAVAILABLE" -> {
                title = replaceAppletName(
                    context.getString(R.string.fin_applet_service_unavailable_title), appConfig.appletText
                )
                message = replaceAppletName(
                    context.getString(R.string.fin_applet_service_unavailable_message), appConfig.appletText
                )
            }
            "FS_BIND_PAY_EXPIRE" -> {
                title = context.getString(R.string.fin_applet_bind_pay_expire_title)
                message = context.getString(R.string.fin_applet_bind_pay_expire_message)
            }
            "MOP_SDK_FINGERPRINT_CHECK_FAIL" -> {
                title = context.getString(R.string.fin_applet_mop_sdk_fingerprint_check_fail_title)
                message = context.getString(R.string.fin_applet_mop_sdk_fingerprint_check_fail_message)
            }
            else -> {
                // For HTTP statuses other than 403 and 404 the store callbacks pass the error text
                // rather than an errcode, so such failures land here unless that text equals one
                // of the codes above.
                title = context.getString(R.string.fin_applet_service_exception_title)
                message = replaceAppletName(
                    context.getString(R.string.fin_applet_service_exception_message), appConfig.appletText
                )
            }
        }
        return Error(title, message)
    }

    /**
     * Download results are sent under the id the caller gives; success carries the info as JSON,
     * failure only the flag for a downloaded copy.
     */
    internal fun sendDownloadSuccess(appId: String, finAppInfo: FinAppInfo, isDownload: Boolean) {
        val finAppInfoJson = gSon.toJson(finAppInfo)
        FinAppAidlRouter.notifyDownloadSuccessById(appId, finAppInfoJson, isDownload)
    }

    internal fun sendDownloadFailure(appId: String, hasDownloadedApplet: Boolean) {
        FinAppAidlRouter.notifyDownloadFailureById(appId, hasDownloadedApplet)
    }

    /**
     * Called from FrameworkInfoCallback in place of a zip download when the applet has packages.
     */
    internal fun sendSubpackagesLoad(appId: String, finAppInfo: FinAppInfo) {
        val finAppInfoJson = gSon.toJson(finAppInfo)
        FinAppAidlRouter.routeSubpackagesLoadById(appId, finAppInfoJson)
    }

    /**
     * 提示启动错误并记录启动事件
     */
    private fun showStartError(
        context: Context,
        appId: String,
        lastAppletSequence: Int,
        type: String,
        descId: Int
    ) {
        // The text is toasted on the UI thread and reused as the event description; the version,
        // framework and organ fields are left empty.
        val desc = context.getString(descId)
        context.toastOnUiThread(desc)
        recordStartEvent(
            appId,
            "",
            lastAppletSequence,
            type,
            false,
            "",
            "",
            storeConfig.apiServer,
            desc
        )
    }

    /**
     * Drops the event unless appType is exactly "release"; the time recorded is when this call
     * runs.
     */
    fun recordStartEvent(
        appletId: String,
        appletVersion: String,
        lastAppletSequence: Int,
        appType: String,
        success: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String
    ) {
        if (appType != "release") {
            // 现在只处理正式版的小程序 的事件
            return
        }
        eventRecorder.recordStartFail(
            appletId, appletVersion, lastAppletSequence, success,
            frameworkVersion, organId, apiUrl, desc, System.currentTimeMillis()
        )
    }

    /**
     * Finishes an info-based start: success fills the shared FinAppInfo, sends it, starts the
     * framework fetch and settles certificates, while an error is reported under the requested id.
     */
    inner class AppletInfoCallback(
        val appInfo: FinAppInfo,
        val appletId: String,
        private val context: Context,
        private val lastAppletSequence: Int?,
        private val appType: String
    ) : FinCallback<FinApplet> {
        /**
         * Exposes the enclosing store to objects that are given this callback, such as the
         * framework actions.
         */
        val storeImpl: StoreImpl = this@StoreImpl

        override fun onError(errCode: Int, error: String) {
            // The error string doubles as the code for getStartError; false says no downloaded
            // copy exists.
            notifyStartError(context, appletId, false, error)
            recordStartEvent(
                appletId, "", lastAppletSequence.orDefault(-1), appType, false, "", "",
                storeConfig.apiServer, error
            )
        }

        override fun onSuccess(result: FinApplet) {
            val applet = result
            // Keeps the requested id when the store answer has none.
            appInfo.appId = applet.id.valueOrDefault(appletId)
            appInfo.codeId = applet.codeId
            appInfo.userId = applet.developer
            appInfo.appAvatar = applet.icon
            appInfo.appDescription = applet.description
            appInfo.appTitle = applet.name
            appInfo.appThumbnail = applet.thumbnail
            appInfo.appVersion = applet.version
            appInfo.appVersionDescription = applet.versionDescription
            appInfo.sequence = applet.sequence
            appInfo.isGrayVersion = applet.inGrayRelease
            appInfo.groupId = applet.groupId
            appInfo.groupName = applet.groupName
            appInfo.info = applet.info
            appInfo.frameworkVersion = applet.frameworkVersion
            appInfo.createdBy = applet.createdBy
            appInfo.createdTime = applet.createdTime
            appInfo.md5 = applet.fileMd5
            appInfo.packages = applet.packages
            // Sent under the requested appletId, not applet.id, even when the store returned a
            // different id, and before the framework fetch starts.
            sendAppletInfo(appletId, appInfo, false, false)
            FinAppTrace.trace(appletId, "get_info_done")
            FinAppTrace.trace(appletId, "download")
            frameworkManager.getFramework(
                applet.id ?: "", applet.appletType ?: "",
                applet.groupId ?: "",
                FrameworkDownloadAction(this, applet),
                DownloadFailureAction(this)
            )


            // Certificates are keyed by groupId: a true isNeedCrt fetches them from the server,
            // while false clears stored ones, which only syncs when some existed.
            if (applet.isNeedCrt) {
                getDomainCrts(applet.groupId)
            } else {
                clearDomainCrts(applet.groupId)
            }
        }

        override fun onProgress(progress: Int, error: String) {}
    }

    /**
     * Receives the framework that CodeAppletFetchCallback asked for; it copies the version into
     * both the info and the store result, then either downloads the zip or treats the packages as
     * ready.
     */
    inner class FrameworkInfoCallback(
        private val outerCallback: CodeAppletFetchCallback,
        private val result: FinApplet
    ) :(FrameworkInfo) -> Unit {
        override fun invoke(frameworkInfo: FrameworkInfo) {
            // Set on result too, because result is the object saveReleaseApplet stores.
            outerCallback.appInfo.frameworkVersion = frameworkInfo.version
            result.frameworkVersion = frameworkInfo.version

            val packages = outerCallback.appInfo.packages
            // With no package list the applet zip is downloaded first and the applet is saved in
            // the download callback. With packages the applet is saved and announced straight away.
            if (packages.isNullOrEmpty()) {
                finAppDownloader.downloadApplet(result, FrameworkPackageCallback(this))
            } else {
                // Saved without a path being set here, then announced under the resolved id and
                // followed by old-archive cleanup.
                saveReleaseApplet(result)
                sendSubpackagesLoad(outerCallback.appIdRef.element, outerCallback.appInfo)
                deleteOldArchives(result)
            }
        }

        inner class FrameworkPackageCallback(
            private val frameworkCallback: FrameworkInfoCallback
        ) : FinCallback<Map<String, String>> {
            override fun onError(errCode: Int, error: String) {
                // Recorded under traceId, which startAppletByCode sets to "", and with a
                // code-based type that recordStartEvent drops; the process is then told no
                // downloaded copy exists.
                val fetchCallback = frameworkCallback.outerCallback
                recordStartEvent(
                    fetchCallback.traceId,
                    frameworkCallback.result.version ?: "",
                    frameworkCallback.result.sequence.orDefault(-1),
                    fetchCallback.appType,
                    frameworkCallback.result.inGrayRelease,
                    frameworkCallback.result.frameworkVersion ?: "",
                    frameworkCallback.result.groupId ?: "",
                    storeConfig.apiServer,
                    error
                )
                sendDownloadFailure(fetchCallback.appIdRef.element, false)
            }

            override fun onSuccess(map: Map<String, String>) {
                // The archive path comes from the "appPath" entry and is set before saving, so the
                // saved record and the info both carry it.
                frameworkCallback.result.path = map["appPath"]
                saveReleaseApplet(frameworkCallback.result)
                frameworkCallback.outerCallback.appInfo.appPath =
                    frameworkCallback.result.path
                FinAppTrace.trace(frameworkCallback.outerCallback.traceId, "download_done")
                FinAppTrace.trace(frameworkCallback.outerCallback.traceId, "launch")
                val fetchCallback = frameworkCallback.outerCallback
                // Info is sent before the download success, both under the resolved id.
                sendAppletInfo(fetchCallback.appIdRef.element, fetchCallback.appInfo, false, false)
                sendDownloadSuccess(fetchCallback.appIdRef.element, fetchCallback.appInfo, false)
                // Cleanup runs after the save and compares against the new version and md5, so the
                // fresh archive is kept.
                deleteOldArchives(frameworkCallback.result)
            }

            override fun onProgress(progress: Int, error: String) {}

        }
    }

    /**
     * A framework failure reports the same text as both title and message, under the id appIdRef
     * holds then, which onSuccess has already set to the resolved id.
     */
    inner class FailureCallback(private val outer: CodeAppletFetchCallback) : (String) -> Unit{
        override fun invoke(failureInfo: String) {
            FinAppAidlRouter.notifyAppletInfoFailureById(
                outer.appIdRef.element,
                false,
                failureInfo,
                failureInfo
            )
        }
    }

    /**
     * Receives the store answer for a code-based start: requestedId is the id the process was
     * started with, appIdRef ends up holding the store's id, and traceId names the trace and the
     * start event.
     */
    inner class CodeAppletFetchCallback(
        val appIdRef: Ref.ObjectRef<String>,
        val appInfo: FinAppInfo,
        val requestedId: String,
        val traceId: String,
        val appType: String,
        private val context: Context
    ) : FinCallback<FinApplet> {

        override fun onSuccess(result: FinApplet) {
            // An answer without an id keeps the current one, for example "a1_c9".
            if (result.id.isNullOrBlank()) {
                result.id = appIdRef.element
            }
            appIdRef.element = result.id
            appInfo.appId = appIdRef.element
            // A missing codeId is filled with requestedId.
            appInfo.codeId = result.codeId.valueOrDefault(requestedId)
            appInfo.userId = result.developer
            appInfo.appAvatar = result.icon
            appInfo.appDescription = result.description
            appInfo.appTitle = result.name
            appInfo.appThumbnail = result.thumbnail
            appInfo.appVersion = result.version
            appInfo.appVersionDescription = result.versionDescription
            appInfo.sequence = result.sequence
            appInfo.isGrayVersion = result.inGrayRelease
            appInfo.groupId = result.groupId
            appInfo.groupName = result.groupName
            appInfo.info = result.info
            appInfo.frameworkVersion = result.frameworkVersion
            appInfo.createdBy = result.createdBy
            appInfo.createdTime = result.createdTime
            appInfo.md5 = result.fileMd5
            appInfo.packages = result.packages
            // The screen knows itself by the requested id until this info reaches it, so the info
            // goes there before the process pool is re-keyed to the resolved id (only when no
            // traceId was given).
            sendAppletInfo(requestedId, appInfo, false, false)
            if (traceId.isBlank()) {
                FinAppProcessPool.changeAppId(requestedId, appIdRef.element)
            }
            FinAppTrace.trace(traceId, "get_info_done")
            FinAppTrace.trace(traceId, "download")
            // getFramework runs after the re-keying, so FrameworkInfoCallback and FailureCallback
            // address the resolved id.
            frameworkManager.getFramework(
                result.id ?: "", result.appletType ?: "",
                result.groupId ?: "",
                FrameworkInfoCallback(this, result),
                FailureCallback(this)
            )

            // Same certificate rule as AppletInfoCallback, keyed by the store's groupId.
            if (result.isNeedCrt) {
                getDomainCrts(result.groupId)
            } else {
                clearDomainCrts(result.groupId)
            }

        }

        override fun onError(errCode: Int, error: String) {
            // Reported under appIdRef, still the requested id when no success came first; the
            // event goes through recordStartEvent, which keeps release starts only.
            notifyStartError(context, appIdRef.element, false, error)
            recordStartEvent(
                traceId, "", -1, appType, false, "", "",
                storeConfig.apiServer, error
            )
        }

        override fun onProgress(progress: Int, error: String) {}
    }

    /**
     * Handles the plain store answer: a success is turned into a FinApplet on the thread pool, a
     * failure reaches callback.onError and, for release only, an access-exception event.
     */
    inner class StoreAppCallback(
        private val envVersion: String,
        private val applet: FinApplet?,
        private val callback: FinCallback<FinApplet>,
        private val requestUrl: Ref.ObjectRef<String>,
        private val errorText: Ref.ObjectRef<String>,
        private val appId: String,
        private val sequence: Int?
    ) : ApiCallback<ApiResponse<FinStoreApp>> {
        inner class StoreAppParseTask(
            private val response: HttpResponse<ApiResponse<FinStoreApp>>
        ) : AsyncTask<Any, Void, Any>() {
            /**
             * Runs off the main thread; when the answer has no data the cached applet is returned
             * instead, and either way its hashcode is replaced by the one in the body.
             */
            override fun doInBackground(vararg params: Any): Any {
                val body = response.body()!!
                val modeApplet = if (body.data != null) {
                    body.data!!.toFinApplet(envVersion, storeConfig.apiServer, body.hashcode)
                } else
                    applet!!
                modeApplet.hashcode = body.hashcode
                return modeApplet
            }

            override fun onPostExecute(result: Any) {
                // AsyncTask runs onPostExecute on the main thread, so the callback's onSuccess
                // runs there.
                this@StoreAppCallback.callback.onSuccess(result as FinApplet)
            }
        }

        override fun onFailure(
            call: ApiCall<ApiResponse<FinStoreApp>>,
            t: Throwable
        ) {
            // A timeout gives code 0, with "Socket timeout" when its message is blank; any other
            // failure gives -1 with its message or "".
            if (t is SocketTimeoutException) {
                errorText.element = t.localizedMessage.ifBlank { "Socket timeout" }
                callback.onError(0, errorText.element)
            } else {
                errorText.element = t.localizedMessage ?: ""
                callback.onError(-1, errorText.element)
            }
            // The start event is only recorded when envVersion equals "release"; for any other value
            // the failure is passed to the callback only.
            if (envVersion == "release") {
                eventRecorder.recordAccessException(
                    appId, "", sequence.orDefault(-1), false, "", "",
                    storeConfig.apiServer, requestUrl.element,
                    errorText.element,
                    System.currentTimeMillis()
                )
            }
        }

        @SuppressLint("StaticFieldLeak")
        override fun onResponse(
            call: ApiCall<ApiResponse<FinStoreApp>>,
            response: HttpResponse<ApiResponse<FinStoreApp>>
        ) {
            if (response.isSuccessful) {
                StoreAppParseTask(response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            } else {
                val errorCode = response.code()
                val errorBody = response.errorBody()?.string()
                val responseError = getResponseError(errorBody)
                // For 403 and 404 the server's errcode is passed so getStartError can map it; any
                // other status passes the error text, and a missing value becomes "".
                callback.onError(errorCode, (if (errorCode == 403 || errorCode == 404) {
                    responseError?.errcode
                } else {
                    responseError?.error
                }) ?: "")
                // requestUrl and errorText are only filled after callback.onError has run, so
                // the callback sees the values these refs held before this response.
                requestUrl.element = response.raw().request.url.toString()
                errorText.element = errorBody ?: ""
                if (envVersion == "release") {
                    eventRecorder.recordAccessException(
                        appId, "", sequence.orDefault(-1), false, "", "",
                        storeConfig.apiServer, requestUrl.element,
                        errorText.element,
                        System.currentTimeMillis()
                    )
                }
            }
        }
    }

    /**
     * Handles the store fetch for one applet. requestUrl and errorMessage are shared refs, so
     * whatever is written here stays visible to the code that created them after this returns.
     */
    inner class EncryptedStoreAppCallback(
        val uuid: String,
        val envVersion: String,
        val callback: FinCallback<FinApplet>,
        val applet: FinApplet?,
        val requestUrl: Ref.ObjectRef<String>,
        val errorMessage: Ref.ObjectRef<String>,
        val appId: String,
        val sequence: Int?,
    ) : ApiCallback<ApiResponse<EncryptInfo<FinStoreApp>>> {
        /**
         * Runs decryption and conversion off the main thread and hands the result to
         * onPostExecute.
         */
        inner class EncryptedAppParseTask(
                private val response: HttpResponse<ApiResponse<EncryptInfo<FinStoreApp>>>
        ) : AsyncTask<Any, Void, FinApplet?>() {
            /**
             * A decrypted payload is only accepted when its uuid matches this request. Otherwise
             * onError(500) is called from the pool thread and null is returned, so onPostExecute
             * then calls nothing more.
             */
            override fun doInBackground(vararg params: Any): FinApplet? {
                val body = response.body()!!
                val applet = if (body.data != null) {
                    // Decrypted with sdkSecret before the uuid check; only a match is converted
                    // with envVersion, apiServer and the body hashcode.
                    body.data!!.decryptInfo(storeConfig.sdkSecret, FinStoreApp::class.java)
                        .let {
                            if (it.uuid == uuid) {
                                it.data!!.toFinApplet(envVersion, storeConfig.apiServer, body.hashcode)
                            } else {
                                // Called from the pool thread, unlike onSuccess, which runs from
                                // onPostExecute.
                                callback.onError(500, "数据解密失败")
                                null
                            }
                        }
                } else
                    this@EncryptedStoreAppCallback.applet
                // Safe-call because the decrypt branch may yield null and the cached applet may be
                // null.
                applet?.hashcode = body.hashcode
                return applet
            }

            override fun onPostExecute(applet: FinApplet?) {
                if (applet != null) {
                    callback.onSuccess(applet)
                }
            }
        }

        override fun onFailure(call: ApiCall<ApiResponse<EncryptInfo<FinStoreApp>>>, t: Throwable) {
            // Same codes as StoreAppCallback: 0 for a timeout with a "Socket timeout" fallback
            // text, -1 otherwise.
            if (t is SocketTimeoutException) {
                errorMessage.element = t.localizedMessage.ifBlank { "Socket timeout" }
                callback.onError(0, errorMessage.element)
            } else {
                errorMessage.element = t.localizedMessage ?: ""
                callback.onError(-1, errorMessage.element)
            }
            if (envVersion == "release") {
                eventRecorder.recordAccessException(
                    appId,
                    "",
                    sequence ?: -1,
                    false,
                    "",
                    "",
                    storeConfig.apiServer,
                    requestUrl.element,
                    errorMessage.element,
                    System.currentTimeMillis()
                )
            }
        }

        @SuppressLint("StaticFieldLeak")
        override fun onResponse(
            call: ApiCall<ApiResponse<EncryptInfo<FinStoreApp>>>,
            response: HttpResponse<ApiResponse<EncryptInfo<FinStoreApp>>>
        ) {
            if (response.isSuccessful) {
                EncryptedAppParseTask(response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            } else {
                val httpCode = response.code()
                val resultString = response.errorBody()?.string()
                val respError = resultString.getResponseError()
                // Same status rule as the plain callback, with orEmpty giving "" when the parsed
                // error or its field is missing.
                if (httpCode != 403 && httpCode != 404) {
                    callback.onError(httpCode, respError?.error.orEmpty())
                } else {
                    callback.onError(httpCode, respError?.errcode.orEmpty())
                }
                // The recorded event gets the URL actually requested and the raw error body, not
                // the short text the callback received.
                requestUrl.element = response.raw().request.url.toString()
                errorMessage.element = resultString ?: ""
                if (envVersion == "release") {
                    eventRecorder.recordAccessException(
                        appId,
                        "",
                        sequence ?: -1,
                        false,
                        "",
                        "",
                        storeConfig.apiServer,
                        requestUrl.element,
                        errorMessage.element,
                        System.currentTimeMillis()
                    )
                }
            }
        }
    }

    /**
     * Serves as the lazy initializer of handler; each invoke builds a new Handler on the main
     * looper, but lazy calls it only once.
     */
    object MainHandlerProvider : () -> Handler {
        override fun invoke(): Handler {
            return Handler(Looper.getMainLooper())
        }
    }

    /**
     * Accepts a child only when its name equals targetName exactly; the parent folder is ignored.
     */
    class NameMatchFilter constructor(private val targetName: String) : FilenameFilter {
        override fun accept(file: File?, name: String): Boolean {
            return targetName == name
        }
    }

    class PackageZipFilter constructor(
        private val packages: List<Package>?,
        private val version: String,
        private val fileMd5: String,
        private val appId: String
    ) : FileFilter {
        /**
         * Returns false, meaning keep the file, for the current archives. That is each package zip
         * when packages is non-empty, otherwise the zip named after appId. Matching is a
         * substring test on the absolute path, for example "<version>/<fileMd5>/main.zip".
         */
        override fun accept(file: File?): Boolean {
            // With packages, a match on any package name keeps the file, and the appId zip is not
            // tested in that case.
            if (packages.isNullOrEmpty().not()) packages?.forEach {
                val absolutePath = file?.absolutePath
                if (absolutePath?.contains("$version/$fileMd5/${it.name}.zip") == true) {
                    return false
                }
            }
            else if (file?.absolutePath?.contains("$version/$fileMd5/$appId.zip") == true) {
                return false
            }
            // Anything matching none of the current archive names is reported as old.
            return true
        }
    }

    /**
     * Turns a gray-version batch into FinApplets on the thread pool and then, on the main thread,
     * downloads each applet whose stored copy is missing or differs in version, sequence or md5.
     * Being a function type, it can be passed wherever a batch consumer is expected.
     */
    inner class GrayVersionHandler(private val apiUrl: String) : (GrayAppletVersionBatchResp) -> Unit {
        inner class ConvertTask(
            private val resp: GrayAppletVersionBatchResp
        ) : AsyncTask<Any, Void, List<FinApplet>?>() {

            override fun onPostExecute(finApplets: List<FinApplet>?) {
                // Stamped first, before the list is checked, so any batch that reaches here, even
                // an empty one, pushes the next silent check back by
                // COMPARE_INTERVAL_UPDATE_TIME_PERIOD.
                lastIntervalCheckForUpdatesTime = System.currentTimeMillis()
                if (finApplets.isNullOrEmpty()) {
                    FinAppTrace.d("FinStoreImpl", "finApplets is $finApplets")
                    return
                } else {
                    for (finApplet in finApplets) {
                        // The framework is requested first for each applet, and all further checks
                        // run in its success lambda, which also supplies the framework version
                        // saved below.
                        frameworkManager.getFramework(
                            finApplet.id ?: "",
                            finApplet.appletType ?: "",
                            finApplet.groupId ?: "",
                            { frameworkInfo: FrameworkInfo ->
                                val existedApplet = findDownloadedApplet(finApplet.id, finApplet.appletType)
                                // the applet is already stored locally
                                if(existedApplet != null) {
                                    // Matching version, sequence and md5 means the stored copy is
                                    // current, so nothing is downloaded.
                                    if (existedApplet.version == finApplet.version
                                        && existedApplet.sequence == finApplet.sequence
                                        && (existedApplet.fileMd5 ?: "") == finApplet.fileMd5
                                    ) {
                                        FinAppTrace.d("FinStoreImpl", "The applet already exists, it does not need to be updated")
                                        return@getFramework
                                    } else {
                                        val existedPath = existedApplet.path
                                        // A stored file whose MD5 no longer equals the recorded
                                        // one also stops the update, for example recorded "ab12"
                                        // against a file now hashing to "ef56"; when they agree,
                                        // or the path is null, the download goes ahead.
                                        if (existedPath != null && existedApplet.fileMd5 != getFileMd5(File(existedPath))) {
                                            FinAppTrace.d("FinStoreImpl","The applet already exists, it does not need to be updated")
                                            return@getFramework
                                        }
                                    }
                                }
                                // Wi-Fi is checked again because this runs only after the batch
                                // request and the framework fetch have finished.
                                if (getNetworkType(application) != "wifi") {
                                    FinAppTrace.d("FinStoreImpl", "intervalCheckForUpdates current network is not WiFi")
                                    return@getFramework
                                }
                                finAppDownloader.downloadApplet(finApplet, object : FinCallback<Map<String, String>> {
                                    override fun onError(code: Int, error: String) {
                                        FinAppTrace.d("FinStoreImpl", "intervalCheckForUpdates downloadApplet $code & $error")
                                    }

                                    override fun onSuccess(result: Map<String, String>) {
                                        // A new applet gets the framework version, the current
                                        // time and the downloaded path, and saveReleaseApplet
                                        // keeps it only when its type is "release".
                                        if (existedApplet == null) {
                                            finApplet.frameworkVersion = frameworkInfo.version
                                            finApplet.timeLastUsed = System.currentTimeMillis()
                                            finApplet.path = result["appPath"]
                                            saveReleaseApplet(finApplet)
                                        } else {
                                            // An existing record takes the server's fields, the
                                            // new framework version and the new path onto its own
                                            // object; its timeLastUsed ends up as the current
                                            // time.
                                            existedApplet.id = finApplet.id
                                            existedApplet.description = finApplet.description
                                            existedApplet.appletType = finApplet.appletType
                                            existedApplet.developer = finApplet.developer
                                            existedApplet.icon = finApplet.icon
                                            existedApplet.info = finApplet.info
                                            existedApplet.name = finApplet.name
                                            existedApplet.thumbnail = finApplet.thumbnail
                                            existedApplet.timeLastUsed = finApplet.timeLastUsed
                                            existedApplet.url = finApplet.url
                                            existedApplet.timeLastUsed = System.currentTimeMillis()
                                            existedApplet.version = finApplet.version
                                            existedApplet.versionDescription = finApplet.versionDescription
                                            existedApplet.sequence = finApplet.sequence
                                            existedApplet.fileMd5 = finApplet.fileMd5 ?: ""
                                            existedApplet.apiUrl = finApplet.apiUrl
                                            existedApplet.frameworkVersion = frameworkInfo.version
                                            existedApplet.inGrayRelease = finApplet.inGrayRelease
                                            existedApplet.path = result["appPath"]
                                            existedApplet.isNeedCrt = finApplet.isNeedCrt
                                            existedApplet.packages = finApplet.packages
                                            existedApplet.createdBy = finApplet.createdBy
                                            existedApplet.createdTime = finApplet.createdTime
                                            saveReleaseApplet(existedApplet)
                                        }
                                    }

                                    override fun onProgress(code: Int, total: String) {
                                    }
                                })
                            }, LogFrameworkAction)
                    }
                }
            }

            /**
             * Builds the list off the main thread; each type comes from the used-applet record for
             * that id, "" when none is found, and a null succDataList returns null. The hashcode
             * is cleared on each applet.
             */
            override fun doInBackground(vararg params: Any?): List<FinApplet>? {
                var finApplets: ArrayList<FinApplet>? = null
                resp.succDataList?.run {
                    finApplets = ArrayList(10)
                    for (data in this) {
                        val usedApplet = FinAppClient.appletApiManager.getUsedApplet(data.appId.orEmpty())
                        val finApplet = data.toFinApplet(usedApplet?.appletType.orEmpty(), apiUrl)
                        finApplet.hashcode = null
                        finApplets?.add(finApplet)
                    }
                }
                return finApplets
            }
        }

        /**
         * Lets the handler be called as a plain function; it only starts the conversion.
         */
        override fun invoke(resp: GrayAppletVersionBatchResp) {
            startConversion(resp)
        }

        /**
         * Conversion runs on the AsyncTask thread pool, and onPostExecute then runs on the main
         * thread.
         */
        fun startConversion(resp: GrayAppletVersionBatchResp) {
            ConvertTask(resp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Plain-mode batch callback: success hands the data straight to the handler with no uuid
     * check, since the plain request carries none, and failures are only logged.
     */
    class GrayVersionCallback(private val handler: GrayVersionHandler) : ApiCallback<ApiResponse<GrayAppletVersionBatchResp>> {
        override fun onFailure(
            call: ApiCall<ApiResponse<GrayAppletVersionBatchResp>>,
            t: Throwable
        ) {
            FinAppTrace.d("RestUtil", "request onFailure:" + t.localizedMessage)
            FinAppTrace.e("FinStoreImpl", t.localizedMessage)
        }

        override fun onResponse(
            call: ApiCall<ApiResponse<GrayAppletVersionBatchResp>>,
            response: HttpResponse<ApiResponse<GrayAppletVersionBatchResp>>
        ) {
            if (response.isSuccessful) {
                val apiResponse = response.body() as ApiResponse<GrayAppletVersionBatchResp>
                handler.startConversion(apiResponse.data!!)
            } else {
                FinAppTrace.d("RestUtil", "response is not successful:$response")
                var error = response.errorBody()?.string()
                val respError = error.getResponseError()
                // The parsed error text replaces the raw body only when it is not blank.
                respError?.error?.let {
                    if (it.isNotBlank()) {
                        error = it
                    }
                }
                FinAppTrace.e("FinStoreImpl", Throwable(error).localizedMessage)
            }
        }
    }
}

private fun replaceAppletName(text: String, appletText: String?): String = replaceAppletName(text, appletText)

/**
 * 开发版/体验版小程序的启动 id
 */
private fun buildCodeAppId(appId: String, codeId: String): String = "${appId}_$codeId"

/**
 * Walks the whole tree from this folder downward, the starting folder included, and keeps only
 * regular files that the filter accepts.
 */
private fun File.listAllFiles(filter: FileFilter): List<File> =
    walkTopDown().filter { it.isFile && filter.accept(it) }.toList()
