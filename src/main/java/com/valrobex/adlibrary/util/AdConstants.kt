/*
 * Holds the string keys shared by the ad code: per-slot counter keys for two ad networks (suffix
 * _toutiao or _gdt), per-page config keys, splash settings keys and a set of ad ids read back from
 * SPUtil. AdUtil.askADConfig writes the page configs, splash settings and ids that these keys
 * name. Each id property is lazy, so its first read fixes the value for the life of the process.
 * Ids saved later by askADConfig are only seen by a process that has not yet read that property.
 */
package com.valrobex.adlibrary.util

import com.renlalio.baselibrary.utils.SPUtil

object AdConstants {
    /**
     * 穿山甲每个广告位统计key
     */
    const val SPLASH_REQUEST_TT = "spreadRequest_toutiao"//开屏广告请求数
    /**
     * Each counter key has a matching request, fill, show and error variant; only the splash group
     * of this network has a timeout key.
     */
    const val SPLASH_REQUEST_SUCCESS_TT = "spreadRequestSuccess_toutiao"//开屏广告填充数
    const val SPLASH_TIME_OUT_TT = "spreadTimeOut_toutiao"//开屏广告超时等情况发放数量
    const val SPLASH_SHOW_TT = "spreadShow_toutiao"//开屏广告展示数
    const val SPLASH_ERROR_TT = "spreadRequestError_toutiao"//开屏广告填充错误请求数

    const val NATIVE_REQUEST_TT = "nativeRequest_toutiao"//原生和banner广告请求数
    const val NATIVE_REQUEST_SUCCESS_TT = "nativeRequestSuccess_toutiao"//原生和banner广告填充数
    const val NATIVE_SHOW_TT = "nativeShow_toutiao"//原生和banner广告展示数
    const val NATIVE_ERROR_TT = "nativeRequestError_toutiao"//原生和banner广告填充错误请求数
    /**
     * 广点通每个广告位统计key
     */
    const val SPLASH_REQUEST_GDT = "spreadRequest_gdt"//开屏广告请求数
    const val SPLASH_REQUEST_SUCCESS_GDT = "spreadRequestSuccess_gdt"//Splash广告填充数
    const val SPLASH_SHOW_GDT = "spreadShow_gdt" //展示数
    const val SPLASH_ERROR_GDT = "spreadRequestError_gdt"//开屏广告填充错误请求数

    /**
     * The native group of this network also has a render-failure key, which the other network's
     * native group lacks.
     */
    const val  NATIVE_REQUEST_GDT = "nativeRequest_gdt"//原生模板广告请求数
    const val  NATIVE_REQUEST_SUCCESS_GDT = "nativeRequestSuccess_gdt"//原生模板广告填充数
    const val  NATIVE_SHOW_GDT = "nativeShow_gdt" //展示数
    const val  NATIVE_ERROR_GDT = "nativeRequestError_gdt"//原生模板广告填充错误请求数
    const val  NATIVE_FAIL_GDT = "nativeonRenderFail_gdt"//原生模板广告渲染失败数
    /**
     * 各页面广告配置的key，由广告配置接口返回后保存
     */
    const val  START_PAGE = "start_page"
    /**
     * These names must equal the field names inside the config response's data object, because
     * AdUtil reads each field with getString using the constant itself; the mixed upper and lower
     * case names are the ones in use and must not be renamed.
     */
    const val  HOME_PAGE = "home_page"
    const val  cat_page = "cat_page"
    const val  dog_page = "dog_page"
    const val  zoo_page = "zoo_page"
    const val  exit_page = "exit_page"
    const val  setting_page = "setting_page"

    /**
     * The SPUtil key is the property's own name, which AdUtil gets through
     * AdConstants::kTouTiaoAppKey.name and similar, so renaming a property changes the stored key
     * and a saved id is no longer found. A null from getString falls back to the same default
     * string as the missing-key case.
     */
    val kTouTiaoAppKey by lazy { SPUtil.getInstance().getString("kTouTiaoAppKey", "YOUR_TOUTIAO_APP_ID") ?: "YOUR_TOUTIAO_APP_ID" }
    val kTouTiaoKaiPing by lazy { SPUtil.getInstance().getString("kTouTiaoKaiPing", "YOUR_TOUTIAO_SPLASH_ID") ?: "YOUR_TOUTIAO_SPLASH_ID" }
    val kTouTiaoBannerKey by lazy { SPUtil.getInstance().getString("kTouTiaoBannerKey", "YOUR_TOUTIAO_BANNER_ID") ?: "YOUR_TOUTIAO_BANNER_ID" }
    val kTouTiaoChaPingKey by lazy { SPUtil.getInstance().getString("kTouTiaoChaPingKey", "YOUR_TOUTIAO_INTERSTITIAL_ID") ?: "YOUR_TOUTIAO_INTERSTITIAL_ID" }
    val kTouTiaoJiLiKey by lazy { SPUtil.getInstance().getString("kTouTiaoJiLiKey", "YOUR_TOUTIAO_REWARD_ID") ?: "YOUR_TOUTIAO_REWARD_ID" }
    val kTouTiaoSeniorKey by lazy { SPUtil.getInstance().getString("kTouTiaoSeniorKey", "YOUR_TOUTIAO_SENIOR_ID") ?: "YOUR_TOUTIAO_SENIOR_ID" }
    val kGDTMobSDKAppKey by lazy { SPUtil.getInstance().getString("kGDTMobSDKAppKey", "YOUR_GDT_APP_ID") ?: "YOUR_GDT_APP_ID" }
    val kGDTMobSDKChaPingKey by lazy { SPUtil.getInstance().getString("kGDTMobSDKChaPingKey", "YOUR_GDT_INTERSTITIAL_ID") ?: "YOUR_GDT_INTERSTITIAL_ID" }
    val kGDTMobSDKKaiPingKey by lazy { SPUtil.getInstance().getString("kGDTMobSDKKaiPingKey", "YOUR_GDT_SPLASH_ID") ?: "YOUR_GDT_SPLASH_ID" }
    val kGDTMobSDKBannerKey by lazy { SPUtil.getInstance().getString("kGDTMobSDKBannerKey", "YOUR_GDT_BANNER_ID") ?: "YOUR_GDT_BANNER_ID" }
    val kGDTMobSDKNativeKey by lazy { SPUtil.getInstance().getString("kGDTMobSDKNativeKey", "YOUR_GDT_NATIVE_ID") ?: "YOUR_GDT_NATIVE_ID" }
    val kGDTMobSDKJiLiKey by lazy { SPUtil.getInstance().getString("kGDTMobSDKJiLiKey", "YOUR_GDT_REWARD_ID") ?: "YOUR_GDT_REWARD_ID" }


    /**
     * AD_SPLASH_STATUS holds a Boolean and AD_SPREAD_PERIOD an Int, both written by askADConfig
     * from start_page.spread_screen, with false and 5 when absent.
     */
    const val AD_SPLASH_STATUS = "ad_splash_status"
    const val AD_SPREAD_PERIOD = "ad_spread_period"

    const val BANNER_TIME_KEY = "banner"
    const val SPLASH_TIME_KEY = "splash"
    const val NATIVE_TIME_KEY = "native"
    const val INSERT_TIME_KEY = "insert"
}
