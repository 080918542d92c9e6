/*
 * Turns a store listing of an applet into a FinApplet record. toFinApplet makes relative source,
 * package and logo paths absolute against apiUrl. It merges in usage data already stored for the
 * same appId and keeps the listing itself as JSON in the extra data map. The package path rewrite
 * changes the listing's own package objects in place.
 */
package com.syvonix.lib.applet.rest.model

import android.webkit.URLUtil

import app.store.StoreRegistry
import app.util.orZero

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.common.gSon

import com.google.gson.annotations.SerializedName

data class FinStoreApp constructor(
    /**
     * appId
     */
    @SerializedName("appId")
    val appId: String?,
    /**
     * 小程序id
     */
    @SerializedName("codeId")
    val codeId: String?,
    /**
     * 名称
     */
    @SerializedName("name")
    val name: String?,
    /**
     * 排序权重
     */
    @SerializedName("sequence")
    val sequence: Int?,
    /**
     * 开发者id
     */
    @SerializedName("developerId")
    val developerId: String?,
    /**
     * 创建时间
     */
    @SerializedName("created")
    val created: Long?,
    /**
     * 创建者
     */
    @SerializedName("createdBy")
    val createdBy: String?,
    @SerializedName("customData")
    val customData: CustomData?,
    /**
     * 版本编号
     */
    @SerializedName("version")
    val version: String?,
    /**
     * 版本描述
     */
    @SerializedName("coreDescription")
    val coreDescription: String?,
    /**
     * logoUrl
     */
    @SerializedName("logo")
    val logo: String?,
    /**
     *分组ID
     */
    @SerializedName("groupId")
    val groupId: String?,
    /**
     * 分组名称
     */
    @SerializedName("groupName")
    val groupName: String?,
    /**
     * 灰度发布
     */
    @SerializedName("inGrayRelease")
    val inGrayRelease: Boolean?,
    /**
     * 临时小程序
     */
    @SerializedName("isTemp")
    val isTemp: Boolean?,
    @SerializedName("needCrt")
    val needCrt: Boolean?
) {
    /**
     * A hashcode passed in wins over the stored one, while appType and apiUrl pass straight into
     * the record.
     */
    fun toFinApplet(appType: String, apiUrl: String, hashcode: String? = null): FinApplet {
        val mAppId = appId ?: ""
        val source = customData?.sourceFile
        // Only the first source file is used, and a null or empty list leaves url, md5, basic
        // version and packages null.
        val sourceFile = if (source.isNullOrEmpty()) null else source[0]
        var url = sourceFile?.url
        // Relative paths get apiUrl prepended: with apiUrl "base" and url "/a.zip" the result is
        // "base/a.zip", while network URLs stay as they are.
        if (url != null && !URLUtil.isNetworkUrl(url)) {
            url = "$apiUrl$url"
        }
        // Package paths are rewritten on the shared objects, so the JSON built below already holds
        // the absolute package paths.
        sourceFile?.packages?.forEach {
            if (it?.fileUrl != null && !URLUtil.isNetworkUrl(it.fileUrl)) {
                it?.fileUrl = "$apiUrl${it?.fileUrl}"
            }
        }

        val finStoreConfigManager = StoreRegistry.appletStore

        // With no stored entry, path becomes empty and last-used time and use count become zero.
        val finAppData = finStoreConfigManager.load(mAppId)
        val extraDataHashMap = hashMapOf<String, Any>()
        // The whole listing is kept as JSON under finStoreApp in the extra data.
        val finStoreAppStr = gSon.toJson(this)
        extraDataHashMap["finStoreApp"] = finStoreAppStr
        var logoUrl = logo
        val isUrl = URLUtil.isNetworkUrl(logoUrl)
        if (!isUrl) {
            logoUrl = "$apiUrl$logoUrl"
        }
        // A null inGrayRelease or needCrt becomes false.
        return FinApplet(
            mAppId,
            codeId,
            name,
            appType,
            logoUrl,
            customData?.detailDescription,
            url,
            developerId,
            groupId,
            groupName,
            finAppData?.path.orEmpty(),
            version,
            customData?.versionDescription.orEmpty(),
            sequence.orZero(),
            inGrayRelease == true,
            sourceFile?.fileMd5,
            apiUrl,
            sourceFile?.basicPackVer,
            sourceFile?.packages,
            extraDataHashMap,
            finAppData?.timeLastUsed.orZero(),
            finAppData?.numberUsed.orZero(),
            hashcode ?: finAppData?.hashcode,
            needCrt == true,
            createdBy,
            created.orZero()
        )
    }
}
