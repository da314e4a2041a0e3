/*
 * Fetches the ad configuration with a Volley GET and saves it into SPUtil for AdConstants and page
 * code to read. The request goes on a lazily built queue made from BaseConstant.context, so that
 * context must be set before the first call. The response's data object is used two ways: its raw
 * JSON text for each page key, and a Gson AdData for splash settings and ad ids. All saving
 * happens in the response callback, so nothing is stored yet when askADConfig returns.
 */
package com.valrobex.adlibrary.util

import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.valrobex.adlibrary.bean.AdData
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.eLog

object AdUtil {
    /**
     * Built on the first askADConfig call and reused by later calls.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(BaseConstant.context) }

    /**
     * 获取广告配置
     */
    fun askADConfig(
        version: String = BaseConstant.context.packageManager.getPackageInfo(BaseConstant.context.packageName, 0).versionName,
        channel: String = BaseConstant.channel,
        name: String = BaseConstant.context.packageName
    ) {
        // Default arguments are evaluated on each call. For example, with name com.a.b, version
        // 1.0 and channel c, the query becomes ?name=com.a.b&version=1.0&channel=c.
        val url = "${BaseConstant.baseUrl}/ytkapplicaton/anSanrengouyufanyi?name=${name}&version=$version&channel=$channel"
        eLog(url, "广告url")
        // A null body makes this a plain GET; the first lambda gets the parsed JSONObject on
        // success.
        JsonObjectRequest(
            Request.Method.GET,
            url, null,
            { response ->
                try {
                    // If data is absent, getJSONObject throws and every write below is skipped.
                    val dataJSONObject = response.getJSONObject("data")
                    val jsonData = Gson().fromJson(dataJSONObject.toString(), AdData::class.java)
                    //保存各页面广告配置
                    SPUtil.getInstance().apply {
                        // Each page config is stored as its raw JSON text under the same key it
                        // has in the response. If a field is absent, getString throws, so pages
                        // written before it stay saved while all later writes, including the
                        // splash settings and ids, are skipped.
                        putString(AdConstants.START_PAGE, dataJSONObject.getString(AdConstants.START_PAGE))
                        putString(AdConstants.HOME_PAGE, dataJSONObject.getString(AdConstants.HOME_PAGE))
                        putString(AdConstants.cat_page, dataJSONObject.getString(AdConstants.cat_page))
                        putString(AdConstants.dog_page, dataJSONObject.getString(AdConstants.dog_page))
                        putString(AdConstants.zoo_page, dataJSONObject.getString(AdConstants.zoo_page))
                        putString(AdConstants.exit_page, dataJSONObject.getString(AdConstants.exit_page))
                        putString(AdConstants.setting_page, dataJSONObject.getString(AdConstants.setting_page))
                        // A missing start_page or spread_screen gives false.
                        putBoolean(
                            AdConstants.AD_SPLASH_STATUS,
                            jsonData.start_page?.spread_screen?.status ?: false
                        )
                        // Falls back to 5 when start_page, spread_screen or times is absent.
                        putInt(
                            AdConstants.AD_SPREAD_PERIOD,
                            jsonData.start_page?.spread_screen?.times ?: 5
                        )
                    }

                    jsonData.apply {
                        // Ids are saved only when advertisement is non-null. Inside this apply,
                        // the unqualified kTouTiaoAppKey and similar names refer to fields of the
                        // receivers, not to AdConstants. Each key is the matching AdConstants
                        // property name, so the lazy getters find these values on their first read
                        // in a later process.
                        advertisement?.apply {
                            SPUtil.getInstance().putString(
                                    AdConstants::kTouTiaoAppKey.name,
                                    kTouTiaoAppKey
                            )
                                .putString(
                                        AdConstants::kTouTiaoKaiPing.name,
                                        kTouTiaoKaiPing
                                )
                                .putString(
                                        AdConstants::kTouTiaoBannerKey.name,
                                        kTouTiaoBannerKey
                                )
                                .putString(
                                        AdConstants::kTouTiaoChaPingKey.name,
                                        kTouTiaoChaPingKey
                                )
                                .putString(
                                        AdConstants::kTouTiaoSeniorKey.name,
                                        kTouTiaoSeniorKey
                                )
                                .putString(
                                        AdConstants::kTouTiaoJiLiKey.name,
                                        kTouTiaoJiLiKey
                                )
                                .putString(
                                        AdConstants::kGDTMobSDKAppKey.name,
                                        kGDTMobSDKAppKey
                                )
                                .putString(
                                        AdConstants::kGDTMobSDKChaPingKey.name,
                                        kGDTMobSDKChaPingKey
                                )
                                .putString(
                                        AdConstants::kGDTMobSDKKaiPingKey.name,
                                        kGDTMobSDKKaiPingKey
                                )
                                .putString(
                                        AdConstants::kGDTMobSDKBannerKey.name,
                                        kGDTMobSDKBannerKey
                                )
                                .putString(
                                        AdConstants::kGDTMobSDKNativeKey.name,
                                        kGDTMobSDKNativeKey
                                )
                                .putString(
                                        AdConstants::kGDTMobSDKJiLiKey.name,
                                        kGDTMobSDKJiLiKey
                                )

                        }
                    }

                } catch (e: Exception) {

                }
            },
            { error ->
            }
        ).also {
            // Adding the request to the queue starts it asynchronously, so askADConfig returns at
            // once.
            requestQueue.add(it)
        }
    }
}
