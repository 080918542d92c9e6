/*
 * Declares the store runtime endpoints as Retrofit calls resolved against the base URL of
 * whichever Retrofit instance creates the service. Every method sends the store config JSON in the
 * fin-applet-store-config-json header. Each GET also carries timestamp, uuid and sign query
 * parameters. Several paths are declared twice, once returning the payload wrapped in EncryptInfo
 * and once returning it plain. The caller chooses the variant that matches how the server answers.
 * Paths have no leading slash, so they are appended to the base URL's path instead of replacing it
 * from the host root.
 */
package app.network.api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppletInfoReq
import com.syvonix.lib.applet.rest.model.AppletInfoVersionReq
import com.syvonix.lib.applet.rest.model.DomainCrtReq
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchReq
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchResp
import com.syvonix.lib.applet.rest.model.GrayAppletVersionReq
import com.syvonix.lib.applet.rest.model.PrivateReportReq
import com.syvonix.lib.applet.rest.model.ReportConfig
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse

/**
 * Methods only build Call objects; nothing goes over the network until execute or enqueue is
 * called. Each Call runs once, so use clone to retry.
 */
interface ApiService {

    /**
     * No plain counterpart is declared here; the response is always expected inside EncryptInfo.
     */
    @POST("runtime/app/version/info")
    fun getAppletInfoByVersionEncrypted(
        @Header("fin-applet-store-config-json") finStoreConfig: String,
        @Body req: AppletInfoVersionReq
    ): Call<ApiResponse<EncryptInfo<FinStoreApp>>>

    /**
     * The response data is deserialized as a bare String, with no model wrapper.
     */
    @POST("runtime/domain/crt")
    fun getDomainCrts(
        @Header("fin-applet-store-config-json") finStoreConfig: String,
        @Body req: DomainCrtReq
    ): Call<ApiResponse<String>>

    /**
     * Same endpoint as getGrayAppletVersionBatch; only the expected response shape differs,
     * so pick the variant that matches whether the server encrypts the body.
     */
    @POST("runtime/gray-release/batch/app")
    fun getGrayAppletVersionBatchEncrypted(
        @Header("fin-applet-store-config-json") finStoreConfig: String,
        @Body req: GrayAppletVersionBatchReq
    ): Call<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>

    /**
     * The gzip argument is sent verbatim as the Content-Encoding header. This declaration does not
     * compress the body itself, so the header value must match what actually reaches the wire.
     */
    @POST("runtime/data-report/apm/private")
    fun postPrivateReport(
        @Header("fin-applet-store-config-json") finStoreConfig: String,
        @Body req: PrivateReportReq,
        @Header("Content-Encoding") gzip: String
    ): Call<ApiResponse<ReportConfig>>

    /**
     * appId and version are substituted into the path with URL encoding; for example, version 3
     * with appId "a b" gives "runtime/app/a%20b/3".
     */
    @GET("runtime/app/{appId}/{version}")
    fun getAppletInfoByVersion(
            @Header("fin-applet-store-config-json") finStoreConfig: String,
            @Path("appId") appId: String,
            @Path("version") version: Int,
            @Query("timestamp") timestamp: Long,
            @Query("uuid") uuid: String,
            @Query("sign") sign: String
    ): Call<ApiResponse<FinStoreApp>>

    /**
     * The qrcode text travels as an encoded query value, so any reserved characters in it are
     * escaped.
     */
    @GET("runtime/qrcode/app")
    fun getAppletByQrcode(
            @Header("fin-applet-store-config-json") finStoreConfig: String,
            @Query("qrcode") qrcode: String,
            @Query("timestamp") timestamp: Long,
            @Query("uuid") uuid: String,
            @Query("sign") sign: String
    ): Call<ApiResponse<ParsedAppletInfo>>

    /**
     * Same endpoint as getAppletInfo; this variant expects the payload wrapped in EncryptInfo.
     */
    @POST("runtime/build/app-info")
    fun getAppletInfoEncrypted(
            @Header("fin-applet-store-config-json") finStoreConfig: String,
            @Header("hashcode") hashcode: String?,
            @Header("mop-qrcode-sign") mopQrcodeSign: String,
            @Body req: AppletInfoReq
    ): Call<ApiResponse<EncryptInfo<FinStoreApp>>>

    /**
     * Same endpoint as getGrayAppletVersionEncrypted; this variant expects an unwrapped FinStoreApp.
     */
    @POST("runtime/gray-release/app")
    fun getGrayAppletVersion(
            @Header("fin-applet-store-config-json") finStoreConfig: String,
            @Header("mop-device-id") mopDeviceId: String,
            @Header("hashcode") hashcode: String?,
            @Body req: GrayAppletVersionReq
    ): Call<ApiResponse<FinStoreApp>>

    /**
     * Encrypted twin of getLatestBasicPackInfo, with the same headers and query parameters. The
     * version and organId go in headers, while the platform and SDK version go in the query.
     */
    @GET("runtime/latest-basic-pack")
    fun getLatestBasicPack(
            @Header("fin-applet-store-config-json") finStoreConfig: String,
            @Header("mop-basic-pack-version") mopBasicPackVersion: String,
            @Header("organId") organId: String,
            @Query("sdkPlat") sdkPlat: String,
            @Query("sdkVer") sdkVer: String,
            @Query("timestamp") timestamp: Long,
            @Query("uuid") uuid: String,
            @Query("sign") sign: String
    ): Call<ApiResponse<EncryptInfo<FrameworkInfo>>>

    /**
     * Plain counterpart of getGrayAppletVersionBatchEncrypted, returning the response without the
     * EncryptInfo wrapper.
     */
    @POST("runtime/gray-release/batch/app")
    fun getGrayAppletVersionBatch(
            @Header("fin-applet-store-config-json") finStoreConfig: String,
            @Body req: GrayAppletVersionBatchReq
    ): Call<ApiResponse<GrayAppletVersionBatchResp>>

    /**
     * deviceUUID is a separate query value from the uuid that accompanies timestamp and sign.
     */
    @GET("runtime/data-report/config")
    fun getReportConfig(
            @Header("fin-applet-store-config-json") finStoreConfig: String,
            @Query("deviceUuid") deviceUUID: String,
            @Query("timestamp") timestamp: Long,
            @Query("uuid") uuid: String,
            @Query("sign") sign: String
    ): Call<ApiResponse<ReportConfig>>

    /**
     * Plain counterpart of getAppletInfoEncrypted; the same headers and body are sent.
     */
    @POST("runtime/build/app-info")
    fun getAppletInfo(
            @Header("fin-applet-store-config-json") finStoreConfig: String,
            @Header("hashcode") hashcode: String?,
            @Header("mop-qrcode-sign") mopQrcodeSign: String,
            @Body req: AppletInfoReq
    ): Call<ApiResponse<FinStoreApp>>

    /**
     * Encrypted twin of getGrayAppletVersion. A null hashcode means Retrofit leaves that header
     * out, while mop-device-id is always sent.
     */
    @POST("runtime/gray-release/app")
    fun getGrayAppletVersionEncrypted(
            @Header("fin-applet-store-config-json") finStoreConfig: String,
            @Header("mop-device-id") mopDeviceId: String,
            @Header("hashcode") hashcode: String?,
            @Body req: GrayAppletVersionReq
    ): Call<ApiResponse<EncryptInfo<FinStoreApp>>>

    @GET("runtime/latest-basic-pack")
    fun getLatestBasicPackInfo(
            @Header("fin-applet-store-config-json") finStoreConfig: String,
            @Header("mop-basic-pack-version") mopBasicPackVersion: String,
            @Header("organId") organId: String,
            @Query("sdkPlat") sdkPlat: String,
            @Query("sdkVer") sdkVer: String,
            @Query("timestamp") timestamp: Long,
            @Query("uuid") uuid: String,
            @Query("sign") sign: String
    ): Call<ApiResponse<FrameworkInfo>>

    /**
     * searchText is URL-encoded into the query, so spaces and non-ASCII text are escaped before
     * sending.
     */
    @GET("runtime/search/app")
    fun searchApplet(
            @Header("fin-applet-store-config-json") finStoreConfig: String,
            @Query("searchText") searchText: String,
            @Query("timestamp") timestamp: Long,
            @Query("uuid") uuid: String,
            @Query("sign") sign: String
    ): Call<ApiResponse<SearchAppletResponse>>
}
